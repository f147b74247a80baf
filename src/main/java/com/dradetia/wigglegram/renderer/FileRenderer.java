/*
 * Turns a FrameRenderer's frames into one output file through an encoder, playing them forward and
 * then backward for a back-and-forth loop. Every frame is rendered up front. The encoder is then
 * opened with the output size and interval, fed frames for the given number of loops, and closed.
 * The listener gets per-frame progress, then done or failed. On a failure during encoding, the
 * partly written file is deleted and render returns false.
 */
package com.dradetia.wigglegram.renderer;

import android.graphics.Bitmap;
import android.util.Log;

import com.dradetia.wigglegram.renderer.encoders.Encoder;
import com.dradetia.wigglegram.renderer.encoders.EncoderFactory;

import java.io.File;

public class FileRenderer {

    private final String TAG = FileRenderer.class.getName();

    private final EncoderFactory _encoderFactory = new EncoderFactory();
    private final RendererParams _params;
    private final FrameRenderer _renderer;
    private final int _loops;
    private final Encoder _encoder;
    private final OnRendererListener _listener;

    /**
     * loops is not checked; zero or less opens and closes the encoder with no frames.
     */
    public FileRenderer(RendererParams params, FrameRenderer renderer, int loops, Encoder encoder, OnRendererListener listener) {
        if (params == null) {
            throw new NullPointerException("params");
        }

        if (renderer == null) {
            throw new NullPointerException("renderer");
        }

        if (encoder == null) {
            throw new NullPointerException("encoder");
        }

        if (listener == null) {
            throw new NullPointerException("listener");
        }

        _renderer = renderer;
        _params = params;
        _loops = loops;
        _encoder = encoder;
        _listener = listener;
    }

    public boolean render(File outputFile) {
        if (outputFile == null) {
            throw new NullPointerException("outputFile");
        }

        final int frameCount = _renderer.getFrameCount();

        // Render all frames before encoding.
        final Bitmap[] images = new Bitmap[frameCount];
        for (int i = 0; i < frameCount; i++) {
            images[i] = _renderer.renderFrame(i);
        }

        try {
            _encoder.begin(outputFile, _params.outputWidth, _params.outputHeight, _params.interval);

            // Each loop sends frameCount frames forward and frameCount - 2 back, skipping both
            // ends so turnaround frames are not doubled. With 4 frames a loop is 0,1,2,3,2,1,
            // which is 6 frames, and 2 loops give 12.
            final int totalEncodedFrameCount = (frameCount * 2 - 2) * _loops;
            int encodedFrameCount = 0;

            for (int j = 0; j < _loops; j++) {
                // Stream ->
                for (int i = 0; i < frameCount; i++) {
                    addFrame(_encoder, encodedFrameCount++, totalEncodedFrameCount, images[i]);
                }

                // <- Stream
                for (int i = frameCount - 2; i > 0; i--) {
                    addFrame(_encoder, encodedFrameCount++, totalEncodedFrameCount, images[i]);
                }
            }

            _encoder.end();
            _listener.onRendererDone();

            return true;
        } catch (Throwable e) {
            Log.e(TAG, "Can not render file.", e);

            // The listener is told before the file is removed. Exceptions from rendering frames,
            // which happens before the try, propagate to the caller instead.
            _listener.onRendererFailed(e);

            if (outputFile.exists()) {
                outputFile.delete();
            }
        }

        return false;
    }

    /**
     * After the encoder accepts the image, it passes the zero-based position of that frame and the
     * total to the listener.
     */
    private void addFrame(Encoder encoder, int index, int total, Bitmap image) throws Throwable {
        encoder.addFrame(image);
        _listener.onRendererFrameEncoded(index, total);

        Log.d(TAG, String.format("Frame encoded: %d.", index));
    }

    public interface OnRendererListener {

        void onRendererFrameEncoded(int done, int total);

        void onRendererDone();

        void onRendererFailed(Throwable t);

    }

}
