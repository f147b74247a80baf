/*
 * Builds output frames from image files. Each source is decoded, rotated, mirrored and shifted by
 * its own warp offset as the params say, then cropped to the output size using the shared center
 * and scale, with an optional scaled watermark. With the buffer on, transformed sources are kept
 * per index and reused. Changing rotation, flip or warp offsets recycles them so they are rebuilt,
 * while center, scale and output size apply at crop time. Without the buffer, each render decodes
 * its source afresh. setOutputSize must come before rendering, since width and height start at
 * zero.
 */
package com.dradetia.wigglegram.renderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class FrameRenderer {

    private static final String TAG = FrameRenderer.class.getName();

    private final FrameRendererParams _params;
    private Bitmap _sourceWatermark;
    /**
     * Watermark scaled for the current output size; cleared when the size or the source watermark
     * changes, and rebuilt lazily by getWatermark.
     */
    private Bitmap _watermarkBuffer;
    /**
     * Allocated only when buffering; null slots are loaded on demand by getSourceFrame.
     */
    private Bitmap[] _sourceFrameBuffer;
    private final String[] _sourceFramePaths;
    private final boolean _withBuffer;
    private final int _frameCount;
    private int _outputWidth;
    private int _outputHeight;

    public FrameRenderer(String[] sourceFramePaths, boolean withBuffer) {
        this(sourceFramePaths, null, withBuffer);
    }

    public FrameRenderer(String[] sourceFramePaths, FrameRendererParams params, boolean withBuffer) {
        _sourceFramePaths = sourceFramePaths;
        // A fresh params object starts with zero centers, scale and rotation, no flip and no warp
        // offsets.
        _params = params == null ? new FrameRendererParams() : params;
        // sourceFramePaths must be non-null; the frame count is fixed here.
        _frameCount = _sourceFramePaths.length;

        _withBuffer = withBuffer;

        if (withBuffer) {
            _sourceFrameBuffer = new Bitmap[_frameCount];
        }
    }

    public void setOutputSize(int width, int height) {
        _outputWidth = width;
        _outputHeight = height;
        // Dropping the scaled watermark makes the next render resize it for the new output.
        _watermarkBuffer = null;
    }

    public int getOutputWidth() {
        return _outputWidth;
    }

    public int getOutputHeight() {
        return _outputHeight;
    }

    /**
     * Scale multiplies the cover ratio in crop, so values above 1 zoom in; values below 1 are
     * rejected.
     */
    public void setScale(float scale) {
        if (scale < 1) {
            throw new IllegalStateException("Scale must be greater than 1.");
        }

        _params.scale = scale;
    }

    public float getScale() {
        return _params.scale;
    }

    /**
     * Position of the crop window along the spare width: 0 is the left edge and 1 the right edge.
     */
    public void setCenterX(float x) {
        if (x < 0 || x > 1) {
            throw new IllegalStateException("X value must be between <0; 1>.");
        }

        _params.centerX = x;
    }

    public float getCenterX() {
        return _params.centerX;
    }

    public void setCenterY(float y) {
        if (y < 0 || y > 1) {
            throw new IllegalStateException("Y value must be between <0; 1>.");
        }

        _params.centerY = y;
    }

    public float getCenterY() {
        return _params.centerY;
    }

    /**
     * Rotation is applied when a source is decoded, so buffered sources must be rebuilt with it.
     */
    public void setRotation(int degree) {
        _params.rotation = degree;

        if (_withBuffer) {
            clearSourceFrames();
        }
    }

    public void setHorizontalFlip(boolean value) {
        _params.horizontalFlip = value;

        if (_withBuffer) {
            clearSourceFrames();
        }
    }

    public int getFrameCount() {
        return _frameCount;
    }

    /**
     * offsets[i] holds the x and y shift for frame i as fractions of its size, so it needs a row
     * for every frame.
     */
    public void setWarpOffsets(float[][] offsets) {
        _params.warpOffsets = offsets;

        if (_withBuffer) {
            clearSourceFrames();
        }
    }

    public float[][] getWarpOffsets() {
        return _params.warpOffsets;
    }

    public void setSourceWatermark(Bitmap watermark) {
        // Only the scaled copy is cached here; the source watermark stays the caller's.
        _sourceWatermark = watermark;
        _watermarkBuffer = null;
    }

    /**
     * Each call returns a new cropped bitmap owned by the caller. Without the buffer, the source
     * frame decoded for it is recycled.
     */
    public Bitmap renderFrame(int frameIndex) {
        final Bitmap frame = getSourceFrame(frameIndex);

        final Bitmap outFrame = BitmapUtils.crop(
                frame,
                _params.centerX,
                _params.centerY,
                _params.scale,
                _outputWidth,
                _outputHeight
        );

        // crop may hand back the source itself when no scaling or cropping is needed.
        if (!_withBuffer && outFrame != frame) {
            frame.recycle();
        }

        if (_sourceWatermark != null) {
            // A twentieth of the shorter output side: 1080x800 gives a 40-pixel margin.
            final int margin = Math.min(_outputWidth, _outputHeight) / 20;
            BitmapUtils.drawWatermark(outFrame, getWatermark(), margin);
        }

        return outFrame;
    }

    // Load all source frames to buffer.
    public void forceLoad() {
        if (!_withBuffer) {
            throw new IllegalStateException("Buffer is disabled.");
        }

        for (int i = 0; i < _frameCount; i++) {
            getSourceFrame(i);
        }
    }

    /**
     * Returns the buffered bitmaps themselves, loading any missing ones, so a later rotation, flip
     * or offset change recycles what the caller holds.
     */
    public Bitmap[] getSourceFrames() {
        if (!_withBuffer) {
            throw new IllegalStateException("Buffer is disabled.");
        }

        final Bitmap[] images = new Bitmap[_frameCount];
        for (int i = 0; i < _frameCount; i++) {
            images[i] = getSourceFrame(i);
        }

        return images;
    }

    public FrameRendererParams getParams() {
        return _params;
    }

    /**
     * Each step builds a new bitmap and recycles the previous one, so only the final frame
     * survives. Steps run in the order rotate, flip, offset, so offsets act in the rotated and
     * mirrored frame.
     */
    private Bitmap readSourceFrame(int frameIndex) {
        final String filePath = _sourceFramePaths[frameIndex];
        Bitmap frame = BitmapFactory.decodeFile(filePath);
        // decodeFile returns null for a missing or undecodable file; that becomes an exception
        // naming the path.
        if (frame == null) {
            throw new RuntimeException(String.format("Can not read file: %s.", filePath));
        }

        Bitmap transform;

        if (_params.rotation != 0) {
            transform = BitmapUtils.rotate(frame, _params.rotation);
            frame.recycle();
            frame = transform;
        }

        if (_params.horizontalFlip) {
            transform = BitmapUtils.horizontalFlip(frame);
            frame.recycle();
            frame = transform;
        }

        if (_params.warpOffsets != null) {
            transform = BitmapUtils.offset(frame, _params.warpOffsets[frameIndex][0], _params.warpOffsets[frameIndex][1]);
            frame.recycle();
            frame = transform;
        }

        Log.d(TAG, String.format("Source frame loaded: %s.", filePath));

        return frame;
    }

    /**
     * Serves a buffered frame when present; otherwise it decodes one and stores it only when
     * buffering.
     */
    private Bitmap getSourceFrame(int i) {
        if (_withBuffer &&
                _sourceFrameBuffer[i] != null) {
            return _sourceFrameBuffer[i];
        }

        final Bitmap frame = readSourceFrame(i);

        if (_withBuffer) {
            _sourceFrameBuffer[i] = frame;
        }

        return frame;
    }

    private Bitmap getWatermark() {
        if (_watermarkBuffer == null) {
            // A third of the shorter output side: 1080x800 gives width 266, with height following
            // the watermark's aspect ratio.
            final int w = Math.min(_outputWidth, _outputHeight) / 3;
            _watermarkBuffer = BitmapUtils.resizeToWidth(_sourceWatermark, w);
        }

        return _watermarkBuffer;
    }

    /**
     * Called only when buffering. It recycles each loaded source and empties its slot so the next
     * access reloads it.
     */
    private void clearSourceFrames() {
        int c = 0;

        for (int i = 0; i < _frameCount; i++) {
            if (_sourceFrameBuffer[i] != null) {
                _sourceFrameBuffer[i].recycle();
                _sourceFrameBuffer[i] = null;
                c++;
            }
        }

        Log.d(TAG, String.format("Recycled %d source frames.", c));
    }

}
