/*
 * Writes an animated WebP through WebpBitmapEncoder, showing each frame for the same interval and
 * passing 80 with every frame write.
 */
package com.dradetia.wigglegram.renderer.encoders;

import android.graphics.Bitmap;

import com.dradetia.webpencoder.graphics.WebpBitmapEncoder;

import java.io.File;

public class WebpEncoder implements Encoder {
    private WebpBitmapEncoder _encoder;

    @Override
    public void begin(File outputFile, int width, int height, int interval) throws Exception {
        _encoder = new WebpBitmapEncoder(outputFile);
        _encoder.setLoops(0);
        // The interval given to begin becomes the duration of every frame.
        _encoder.setDuration(interval);
    }

    @Override
    public void addFrame(Bitmap bitmap) throws Exception {
        _encoder.writeFrame(bitmap, 80);
    }

    @Override
    public void end() throws Exception {
        _encoder.close();
    }
}
