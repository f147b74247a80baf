/*
 * Stabilizes a burst of bitmaps off the UI thread, then posts the result to a listener on the UI
 * thread. The frames are analysed, and the tracked point nearest the frame centre is used as the
 * anchor for per-frame pixel offsets. Those offsets are normalised for warping, and the largest
 * shifts in each direction give the zoom scale and window centre needed to hide the shifted edges.
 */
package com.dradetia.wigglegram.app;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetia.wigglegram.app.utils.PhotosStabilizer;
import com.dradetia.wigglegram.app.utils.ThreadUtils;

public class StabilizeAsyncTask extends AsyncTask<Bitmap[], Void, Void> {
    private final String TAG = StabilizeAsyncTask.class.getName();
    /**
     * Required, and called from the UI thread once per run.
     */
    private final StabilizeListener _listener;

    public StabilizeAsyncTask(StabilizeListener listener) {
        if(listener == null) {
            throw new NullPointerException("listener");
        }

        _listener = listener;
    }

    @Override
    protected Void doInBackground(Bitmap[]... bitmaps) {
        // Only the first array passed to execute is used, and it must hold at least one frame; the
        // first frame's size is used for every frame.
        final Bitmap[] frames = bitmaps[0];
        final int frameCount = frames.length;

        final Bitmap firstFrame = frames[0];

        final int frameWidth = firstFrame.getWidth(), frameHeight = firstFrame.getHeight();

        final PhotosStabilizer photosStabilizer = new PhotosStabilizer();

        photosStabilizer.analyze(frames);

        // Anchors stabilization on the tracked point nearest the centre of the frame.
        final int originPointIndex = photosStabilizer.findClosestPointIndex(frameWidth / 2, frameHeight / 2);
        final int[][] stabilizedOffsets = photosStabilizer.stabilize(originPointIndex);

        // Each offset is divided by the frame size, so 20 px on a 400 px wide frame becomes 0.05.
        final float[][] warpOffsets = toRelativeOffsets(stabilizedOffsets, frameCount, frameWidth, frameHeight);

        final Offset maxOffsets = getMaxPxOffsets(stabilizedOffsets, frameCount);

        final float scale = calculateScale(maxOffsets, frameWidth, frameHeight);
        final float centerX = calculateCenter(maxOffsets.left, maxOffsets.right, frameWidth, scale);
        final float centerY = calculateCenter(maxOffsets.top, maxOffsets.bottom, frameHeight, scale);

        // The result goes out through ThreadUtils rather than onPostExecute, so doInBackground
        // returns null.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final StabilizeResult result = new StabilizeResult();

                result.warpOffsets = warpOffsets;
                result.scale = scale;
                result.centerX = centerX;
                result.centerY = centerY;

                Log.d(TAG, String.format("stabilized, scale = %f, center = %f %f", scale, centerX, centerY));

                _listener.onImagesStabilized(result);
            }
        });
        return null;
    }

    private float[][] toRelativeOffsets(final int[][] offsets, final int frameCount, final int frameWidth, final int frameHeight) {
        final float[][] result = new float[frameCount][];

        for(int i = 0; i < frameCount; ++i) {
            result[i] = new float[] {offsets[i][0] / (float)frameWidth, offsets[i][1] / (float)frameHeight};
        }

        return result;
    }

    private Offset getMaxPxOffsets(final int[][] offsets, final int frameCount) {
        final Offset result = new Offset();

        for(int i = 0; i < frameCount; ++i) {
            final int[] currentOffsets = offsets[i];

            // A positive x offset counts toward left and a negative one toward right, as a
            // magnitude; y works the same with top and bottom. Directions that no frame moves in
            // stay 0.
            if(currentOffsets[0] > 0 && result.left < currentOffsets[0]) {
                result.left = currentOffsets[0];
            } else if(currentOffsets[0] < 0 && result.right < -currentOffsets[0]) {
                result.right = -currentOffsets[0];
            }

            if(currentOffsets[1] > 0 && result.top < currentOffsets[1]) {
                result.top = currentOffsets[1];
            } else if(currentOffsets[1] < 0 && result.bottom < -currentOffsets[1]) {
                result.bottom = -currentOffsets[1];
            }
        }

        Log.d(TAG, String.format("offsets = %d %d %d %d", result.left, result.top, result.right, result.bottom));

        return result;
    }

    private float calculateScale(final Offset maxOffsetsPx, final int frameWidth, final int frameHeight) {
        // Takes the larger zoom of the two axes so both axes hide their shifts. For example, a
        // 400x300 frame with left 20, right 12 and no vertical shift gives max(400 / 368, 1),
        // about 1.087.
        return Math.max(
                (float)frameWidth / (frameWidth - (maxOffsetsPx.left + maxOffsetsPx.right)),
                (float)frameHeight / (frameHeight - (maxOffsetsPx.top + maxOffsetsPx.bottom)));
    }

    /**
     * Returns the normalized centre of the zoomed window. shift is the size cropped away. The
     * centre stays at 0.5 when that keeps both offsets hidden, as it does when nothing is cropped
     * away; otherwise it moves to the nearer bound. For example, offsets 20 and 12 with shift 32
     * give a = b = 0.625.
     */
    private float calculateCenter(final float offsetA, final float offsetB, final int value, final float scale) {
        // With the scale 1.087 of the example above, a 300 px height with no vertical offsets
        // gives shift 24, a = 0 and b = 1, so the centre is 0.5.
        final float shift = value - (value / scale);
        final float a = offsetA / shift, b = (shift - offsetB) / shift;

        float result;
        if(shift == 0 || a <= 0.5f && b >= 0.5f) {
            result = 0.5f;
        } else {
            result = Math.abs(0.5f - a) < Math.abs(0.5f - b) ? a : b;
        }

        // Clamped to [0, 1] because the centre is normalised.
        return Math.min(1, Math.max(0, result));
    }

    private class Offset {
        /**
         * Largest pixel shift in each direction; all are 0 or positive.
         */
        int left, top, right, bottom;
    }

    public interface StabilizeListener {
        void onImagesStabilized(StabilizeResult result);
    }

    public class StabilizeResult {
        /**
         * One x,y pair per frame, as fractions of the frame width and height.
         */
        float[][] warpOffsets;
        float scale, centerX, centerY;
    }
}
