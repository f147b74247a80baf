/*
 * Writes MP4 video, choosing the encoder only when the first frame arrives. It first tries
 * AndroidEncoder with AVC. If that throws, it deletes any partial file and switches to
 * JcodecEncoder. begin only stores the settings, and end finishes whichever encoder was picked.
 */
package com.dradetia.wigglegram.renderer.encoders;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;

public class ForceMp4Encoder implements Encoder {
    private static final String TAG = ForceMp4Encoder.class.getName();
    private File _outputFile;
    private int _interval;
    private int _outputWidth;
    private int _outputHeight;
    private Encoder _encoder;

    @Override
    public void begin(File outputFile, int width, int height, int interval) throws Exception {
        _outputFile = outputFile;
        _outputWidth = width;
        _outputHeight = height;
        _interval = interval;
    }

    @Override
    public void addFrame(Bitmap bitmap) throws Exception {
        // first try using android renderer
        // if failed, use jcodec renderer
        if (_encoder == null) {
            // Only the first frame runs setup. A throw in the platform begin or in its first
            // addFrame triggers the fallback, but failures on later frames propagate to the
            // caller.
            try {
                _encoder = new AndroidEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
                _encoder.begin(_outputFile, _outputWidth, _outputHeight, _interval);
                _encoder.addFrame(bitmap);
            } catch (Throwable e) {
                Log.e(TAG, "Android renderer failed.", e);
                // clear output file
                if (_outputFile.exists()) {
                    // Drops whatever the platform muxer already created, so the fallback starts
                    // from an empty file.
                    _outputFile.delete();
                }
                // use jcodec encoder
                _encoder = new JcodecEncoder();
                _encoder.begin(_outputFile, _outputWidth, _outputHeight, _interval);
                _encoder.addFrame(bitmap);
            }
        } else {
            _encoder.addFrame(bitmap);
        }
    }

    @Override
    public void end() throws Exception {
        _encoder.end();
        // Cleared so the next run picks an encoder afresh on its first frame.
        _encoder = null;
    }
}
