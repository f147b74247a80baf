package com.dradetia.wigglegram.renderer.encoders;

import android.graphics.Bitmap;

import com.squareup.gifencoder.FloydSteinbergDitherer;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.NearestColorDitherer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF that loops forever through com.squareup.gifencoder. Colours are reduced
 * to a palette per frame, with Floyd-Steinberg dithering when asked.
 */
public class AnimatedGIFWriter {
    private final boolean _dither;
    private com.squareup.gifencoder.GifEncoder _encoder;
    private int _width;
    private int _height;

    public AnimatedGIFWriter(boolean dither) {
        _dither = dither;
    }

    /**
     * A size of -1, -1 takes the size of the first frame.
     */
    public void prepareForWrite(OutputStream outputStream, int width, int height) {
        _encoder = null;
        _width = width;
        _height = height;
    }

    public void writeFrame(OutputStream outputStream, Bitmap frame, int delayMs) throws IOException {
        final int width = frame.getWidth(), height = frame.getHeight();

        if (_encoder == null) {
            // The screen size goes into the header, so the encoder starts with the first frame.
            _encoder = new com.squareup.gifencoder.GifEncoder(outputStream,
                    _width == -1 ? width : _width,
                    _height == -1 ? height : _height,
                    0);
        }

        final int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);

        final ImageOptions options = new ImageOptions()
                .setDitherer(_dither ? FloydSteinbergDitherer.INSTANCE : NearestColorDitherer.INSTANCE)
                .setDelay(delayMs, TimeUnit.MILLISECONDS);
        _encoder.addImage(pixels, width, options);
    }

    public void finishWrite(OutputStream outputStream) throws IOException {
        _encoder.finishEncoding();
    }
}
