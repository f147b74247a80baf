/*
 * Finds and follows features across a burst of frames with OpenCV, then turns the motion of one
 * chosen feature into per-frame offsets. analyze must run first: it picks corners in frame 0,
 * tracks them frame by frame with pyramidal Lucas-Kanade optical flow, and stores the positions in
 * _points. findClosestPointIndex and drawPoints read those positions, and stabilize sums the
 * frame-to-frame motion of one point.
 */
package com.dradetia.wigglegram.app.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;

public class PhotosStabilizer {

    private static final String TAG = PhotosStabilizer.class.getName();

    static {
        // OpenCV's native library must be loaded before the first Mat is made.
        if (!OpenCVLoader.initDebug())
            Log.e(TAG, "Can not load OpenCV.");
    }

    /**
     * One array of positions per frame; index k in every frame is the same tracked corner.
     */
    private Point[][] _points;
    private int _frameCount;
    private int _frameWidth;
    private int _frameHeight;

    public void analyze(Bitmap[] frames) {
        if (frames == null)
            throw new NullPointerException("frames");

        _points = new Point[frames.length][];

        MatOfByte status = new MatOfByte();
        MatOfFloat err = new MatOfFloat();

        Bitmap firstBitmap = frames[0];

        _frameCount = frames.length;
        _frameWidth = firstBitmap.getWidth();
        _frameHeight = firstBitmap.getHeight();

        Mat src0 = ToMat(firstBitmap);
        Mat src1 = null;

        Mat srcGray = new Mat();
        Mat srcGray2 = new Mat();

        MatOfPoint eigImageBuffer = new MatOfPoint();
        MatOfPoint2f cornersBuffer;
        MatOfPoint2f cornersBuffer2 = new MatOfPoint2f();

        Imgproc.cvtColor(src0, srcGray, Imgproc.COLOR_BGR2GRAY);
        // Finds up to 400 corners with quality level 0.1 that are at least 30 pixels apart.
        Imgproc.goodFeaturesToTrack(srcGray, eigImageBuffer, 400, 0.1, 30);
        cornersBuffer = To2f(eigImageBuffer);

        _points[0] = ToPoints(cornersBuffer);

        for (int i = 1; i < _frameCount; i++)
        {
            // Each frame is tracked from the previous frame's points, not from frame 0, so the
            // motion is followed link by link.
            src1 = ToMat(frames[i]);
            Imgproc.cvtColor(src1, srcGray2, Imgproc.COLOR_BGR2GRAY);

            // Output keeps the input order, so _points[i][k] is the same corner as _points[0][k].
            // The status flags are not consulted.
            // With no corners there is nothing to track, and every frame keeps an empty list.
            if (_points[0].length > 0)
                Video.calcOpticalFlowPyrLK(srcGray, srcGray2, cornersBuffer, cornersBuffer2, status, err);
            _points[i] = ToPoints(cornersBuffer2);

            // The previous frame's mats are released and the current ones become the base; new
            // buffers are made so that the stored point arrays are not overwritten.
            src0.release();
            srcGray.release();
            cornersBuffer.release();

            // Set last processed frame as base for next frame processing
            src0 = src1;
            srcGray = srcGray2;
            cornersBuffer = cornersBuffer2;
            srcGray2 = new Mat();
            cornersBuffer2 = new MatOfPoint2f();
        }

        // Releases the mats of the last frame, or of frame 0 when there is only one frame.
        src0.release();
        srcGray.release();
        cornersBuffer.release();
        eigImageBuffer.release();
        status.release();
        err.release();
    }

    private  Mat ToMat(Bitmap bitmap) {
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        return mat;
    }

    private MatOfPoint2f To2f(MatOfPoint points) {
        return new MatOfPoint2f(points.toArray());
    }

    private Point[] ToPoints(MatOfPoint2f points) {
        return points.toArray();
    }

    /**
     * Draws each tracked corner as a circle of radius 7 straight onto the given bitmaps: green for
     * pointIndex, red for the rest, and only when inside the first frame's bounds. The bitmaps
     * must be mutable and at least as many as the analyzed frames.
     */
    public void drawPoints(Bitmap[] frames, int pointIndex)
    {
        if (frames == null)
            throw new NullPointerException("frames");

        Paint p = new Paint();
        for (int frameIndex = 0; frameIndex < _frameCount; frameIndex++) {
            Bitmap bitmap = frames[frameIndex];
            Canvas canvas = new Canvas(bitmap);
            Point[] corners = _points[frameIndex];
            for (int j = 0; j < corners.length; j++) {
                Point pt = corners[j];
                if (j == pointIndex)
                    p.setColor(Color.GREEN);

                else
                    p.setColor(Color.RED);

                if (pt.x >= 0 && pt.x < _frameWidth && pt.y >= 0 && pt.y < _frameHeight)
                    canvas.drawCircle((int) pt.x, (int) pt.y, 7, p);
            }
        }
    }

    /**
     * Searches frame 0's corners by straight-line distance; with no corners it returns 0.
     */
    public int findClosestPointIndex(int x, int y) {
        Point[] points = _points[0];
        double min = Double.MAX_VALUE;
        int index = 0;

        for (int i = 0; i < points.length; i++) {
            Point p = points[i];
            double d = Math.hypot(x - p.x, y - p.y);
            if (min > d) {
                min = d;
                index = i;
            }
        }

        return index;
    }

    /**
     * Returns one {x, y} offset per frame that moves the chosen point back to where it was in
     * frame 0. For example, a point at (100, 50) in frame 0 and (103, 48) in frame 1 gives
     * floor(-3) = -3 and floor(2) = 2, so frame 1 gets {-3, 2}. Later frames add their own step to
     * that sum.
     */
    public int[][] stabilize(int pointIndex) {
        int[][] offsets = new int[_frameCount][];
        // Without corners there is no point to follow, and no frame moves.
        Point lastPoint = _points[0].length > 0 ? _points[0][pointIndex] : new Point();
        int offsetX = 0;
        int offsetY = 0;

        offsets[0] = new int[] { 0, 0 };
        for (int i = 1; i < _frameCount; i++) {
            // A frame with no points reuses the last point, which adds a step of zero.
            Point point = _points[i].length > 0 ? _points[i][pointIndex] : lastPoint;
            // Each step is floored before it is added, so rounding builds up over the frames.
            offsetX += (int) Math.floor(lastPoint.x - point.x);
            offsetY += (int) Math.floor(lastPoint.y - point.y);
            offsets[i] = new int[] { offsetX, offsetY };

            Log.d(TAG, String.format("frame %d, wrapX = %d, wrapY = %d", i, offsetX, offsetY));

            lastPoint = point;
        }

        return offsets;
    }
}
