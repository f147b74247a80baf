/*
 * Shows a burst as a looping back-and-forth animation. play posts a runnable on the view's
 * handler; each run renders the next index through the FrameRenderer, swaps the result in as the
 * drawn bitmap, and reposts itself after _interval ms until stop removes it. The view owns each
 * bitmap the renderer returns and recycles it when the next one arrives or on onDestroy. The
 * renderer-forwarding setters need setRenderer first. Drags change only the renderer's centre, so
 * the change appears on the next rendered frame.
 */
package com.dradetia.wigglegram.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dradetia.wigglegram.renderer.FrameRenderer;

/**
 * Plays the burst through its FrameRenderer in the back-and-forth order of the export, one frame
 * per interval on the main thread. A drag moves the picture with the finger by moving the
 * renderer's centre.
 */
public class BurstView extends View {
    /**
     * Reused on every draw, so onDraw allocates nothing.
     */
    private final RectF _frameRect = new RectF();
    private FrameRenderer _renderer;
    private Bitmap _frame;
    private int _interval;
    /**
     * Step within the back-and-forth period, from 0 to period - 1, mapped to a frame index by
     * showNextFrame.
     */
    private int _position;
    private boolean _isPlaying;
    private float _lastTouchX, _lastTouchY;

    private final Runnable _nextFrame = new Runnable() {
        @Override
        public void run() {
            showNextFrame();
            // Reposting from inside the runnable keeps one pending callback, which stop removes
            // with removeCallbacks.
            postDelayed(this, _interval);
        }
    };

    public BurstView(Context context) {
        super(context);
    }

    public BurstView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(FrameRenderer renderer) {
        _renderer = renderer;
    }

    public void setOutputSize(int width, int height) {
        _renderer.setOutputSize(width, height);
    }

    public void setRotation(int degrees) {
        _renderer.setRotation(degrees);
    }

    public void setHorizontalFlip(boolean value) {
        _renderer.setHorizontalFlip(value);
    }

    public void setInterval(int interval) {
        _interval = interval;
    }

    public void resetScaleAndCenter() {
        // Centres are fractions of the frame from 0 to 1, the same range the drag clamps to, so
        // 0.5 is the middle.
        _renderer.setScale(1);
        _renderer.setCenterX(0.5f);
        _renderer.setCenterY(0.5f);
    }

    public void setWarpOffsets(float[][] offsets, float scale, float centerX, float centerY) {
        _renderer.setWarpOffsets(offsets);
        _renderer.setScale(scale);
        _renderer.setCenterX(centerX);
        _renderer.setCenterY(centerY);
    }

    public boolean hasWarpOffsets() {
        // A null offsets array means no warp has been set.
        return _renderer.getWarpOffsets() != null;
    }

    public void clearWarpOffsets() {
        _renderer.setWarpOffsets(null);
    }

    public boolean canPlay() {
        return _renderer != null && !_isPlaying;
    }

    public boolean canStop() {
        return _isPlaying;
    }

    public void play() {
        _isPlaying = true;
        // Each play restarts from frame 0.
        _position = 0;
        post(_nextFrame);
    }

    public void stop() {
        _isPlaying = false;
        removeCallbacks(_nextFrame);
    }

    public void onDestroy() {
        stop();
        // Passing null recycles the last frame and leaves nothing to draw.
        setFrame(null);
        _renderer = null;
    }

    /**
     * Frames go 0, 1, ..., n-1, n-2, ..., 1 and repeat, as FileRenderer encodes them.
     */
    private void showNextFrame() {
        final int frameCount = _renderer.getFrameCount();
        // With 3 frames the period is 4 and indices go 0, 1, 2, 1. With 1 frame, 2 * 1 - 2 is 0,
        // so max keeps the modulo below from dividing by zero.
        final int period = Math.max(1, frameCount * 2 - 2);
        // Positions past the last frame count back down, e.g. position 3 of 3 frames gives 4 - 3 =
        // 1.
        final int index = _position < frameCount ? _position : period - _position;
        _position = (_position + 1) % period;

        setFrame(_renderer.renderFrame(index));
    }

    private void setFrame(Bitmap frame) {
        if (_frame != null) {
            // The old bitmap is no longer drawn after the swap, so it is recycled here.
            _frame.recycle();
        }

        _frame = frame;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (_frame == null) {
            return;
        }

        // The whole frame fits inside the view, centred, with its aspect ratio kept.
        final float scale = Math.min(getWidth() / (float) _frame.getWidth(), getHeight() / (float) _frame.getHeight());
        final float width = _frame.getWidth() * scale, height = _frame.getHeight() * scale;
        _frameRect.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
        canvas.drawBitmap(_frame, null, _frameRect, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view does not consume the touch, so it goes on to the parent.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _lastTouchX = event.getX();
                _lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The crop window moves against the finger, so the picture follows it.
                _renderer.setCenterX(clamp(_renderer.getCenterX() - (event.getX() - _lastTouchX) / getWidth()));
                _renderer.setCenterY(clamp(_renderer.getCenterY() - (event.getY() - _lastTouchY) / getHeight()));
                _lastTouchX = event.getX();
                _lastTouchY = event.getY();
                return true;
        }

        // Other actions, such as UP, get the default View handling.
        return super.onTouchEvent(event);
    }

    private static float clamp(float value) {
        return Math.min(1, Math.max(0, value));
    }
}
