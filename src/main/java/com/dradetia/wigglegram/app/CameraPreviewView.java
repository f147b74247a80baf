/*
 * Shows a camera preview on a surface sized to fit inside its parent RelativeLayout, and captures
 * a burst of preview frames. Surface callbacks drive the state. surfaceCreated sets NV21 format
 * and attaches the display; surfaceChanged stops any running preview, then resizes and centers the
 * view before the preview starts again; surfaceDestroyed stops recording and preview.
 * startRecording installs this view as the preview callback. onPreviewFrame then passes at most
 * one frame per shutter interval to the listener until count frames are delivered, and finally
 * removes the callback.
 */
package com.dradetia.wigglegram.app;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.dradetia.wigglegram.app.utils.CameraUtils;

import java.io.IOException;

public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final String TAG = CameraPreviewView.class.getName();

    private final Context _context;
    private final int _cameraIndex;
    private final Camera _camera;
    private final SurfaceHolder _holder;
    private final RelativeLayout _layout;
    /**
     * _isReady means the preview display is attached. _isAdjusting is true from the start of a
     * resize until the preview restarts.
     */
    private boolean _isReady, _isPreviewEnabled, _isAdjusting, _isRecording;
    /**
     * _recShutterSpeed is the minimum gap, in milliseconds, between delivered frames.
     * _previewWidth and _previewHeight are the camera preview size read when recording starts.
     */
    private int _previewWidth, _previewHeight, _recCount, _recShutterSpeed, _recCurrentIndex;
    private long _recLastTime;
    private OnRecordingListener _recListener;

    public interface OnRecordingListener {
        void onRecordedFrame(int index, int width, int height, byte[] nv21Bytes);
    }

    public CameraPreviewView(Context context, Camera camera, int cameraIndex, RelativeLayout layout) {
        super(context);

        if (context == null)
            throw new NullPointerException("context");
        if (camera == null)
            throw new NullPointerException("camera");
        if (layout == null)
            throw new NullPointerException("layout");

        _context = context;
        _camera = camera;
        _cameraIndex = cameraIndex;
        _holder = getHolder();
        _holder.addCallback(this);
        _holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        _layout = layout;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            Camera.Parameters parameters = _camera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            _camera.setParameters(parameters);

            _camera.setPreviewDisplay(_holder);
            _isReady = true;
        }
        catch (IOException e) {
            Log.e(TAG, "Can not set preview display.", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Resizing the view in startAdjusting may report another surface change; this guard
        // ignores it until adjustment ends.
        if (_holder.getSurface() == null || !_isReady || _isAdjusting) {
            return;
        }

        if (_isPreviewEnabled) {
            stopPreview();
        }

        startAdjusting();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Recording is stopped first so the preview callback is cleared before the preview itself
        // stops.
        if (_isRecording) {
            stopRecording();
        }
        if (_isPreviewEnabled) {
            stopPreview();
        }

        _isReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        if (!_isRecording) {
            Log.w(TAG, "Received preview frame when not recording.");
            return;
        }

        // Frames closer than the shutter interval are dropped. With shutterSpeed 200, a frame 150
        // ms after the last delivered one is skipped and one at 210 ms is taken. The first frame
        // also needs the full interval, because startRecording sets _recLastTime.
        long now = System.currentTimeMillis();
        if (now - _recLastTime < _recShutterSpeed)
            return;

        _recLastTime = now;
        // The camera's byte array is passed directly, with the preview size captured at
        // startRecording rather than the view size.
        _recListener.onRecordedFrame(_recCurrentIndex, _previewWidth, _previewHeight, bytes);

        // After count frames the callback is removed, so later preview frames are no longer
        // delivered.
        if (++_recCurrentIndex >= _recCount) {
            stopRecording();
        }
    }

    public boolean isRecording() {
        return _isRecording;
    }

    private void startPreview() {
        if (_isPreviewEnabled) {
            throw new IllegalStateException("Preview is working.");
        }

        // A failure is only logged, leaving _isPreviewEnabled false, so a later startPreview may
        // try again.
        try {
            _camera.startPreview();
        }
        catch (Exception e) {
            Log.e(TAG, "Can not start preview.", e);
            return;
        }

        _isPreviewEnabled = true;
        Log.d(TAG, "Preview started.");
    }

    private void stopPreview() {
        if (!_isPreviewEnabled) {
            throw new IllegalStateException("Preview is not working.");
        }

        _camera.stopPreview();
        _isPreviewEnabled = false;

        Log.d(TAG, "Preview stopped.");
    }

    private void startAdjusting() {
        _isAdjusting = true;

        // Rotations of 90 or 270 degrees swap the camera's width and height relative to the
        // screen.
        final int orientation = CameraUtils.setCameraDisplayOrientation(_context, _cameraIndex, _camera);
        boolean horizontal = orientation == 90 || orientation == 270;

        int frameWidth = _layout.getWidth();
        int frameHeight = _layout.getHeight();

        Camera.Size previewSize = CameraUtils.setBiggestPreviewSize(_camera);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();

        int previewWidth = horizontal ? previewSize.height : previewSize.width;
        int previewHeight = horizontal ? previewSize.width : previewSize.height;

        // Dividing by the larger ratio makes the view fit inside the parent, letterboxed. For
        // example, parent 1080x1600 and a rotated preview of 1080x1920 give scaleX 1.0 and scaleY
        // 1.2. The view becomes 900x1600 with margins of 90 left and 0 top.
        float scaleX = previewWidth / (float)frameWidth;
        float scaleY = previewHeight / (float)frameHeight;
        float scale = Math.max(scaleX, scaleY);

        int width = (int)(previewWidth / scale);
        int height = (int)(previewHeight / scale);

        int marginLeft = (frameWidth - width) / 2;
        int marginTop = (frameHeight - height) / 2;

        Log.d(TAG, String.format("Adjusting: rotation = %d, frameSize = %dx%d, previewSize = %dx%d",
                orientation, frameWidth, frameHeight, previewSize.width, previewSize.height));

        // Parameters are only reapplied when something changed; otherwise the preview restarts at
        // once.
        if (params.width != width || params.height != height || params.leftMargin != marginLeft || params.topMargin != marginTop) {
            params.width = width;
            params.height = height;
            params.leftMargin = marginLeft;
            params.topMargin = marginTop;

            setLayoutParams(params);

            final CameraPreviewView view = this;
            // The parent update is posted to the view's queue. stopAdjusting runs even if
            // updateViewLayout throws, so the preview still restarts.
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        _layout.updateViewLayout(view, params);
                    }
                    catch (IllegalArgumentException e) {
                        Log.w(TAG, "Can not update parent layout.", e);
                    }

                    stopAdjusting();
                }
            });
        }
        else {
            stopAdjusting();
        }
    }

    private void stopAdjusting() {
        startPreview();
        _isAdjusting = false;
    }

    /**
     * Frames are delivered only while the preview is running. The frame size comes from the
     * camera's current preview size.
     */
    public void startRecording(int count, int shutterSpeed, OnRecordingListener listener) {
        if (listener == null)
            throw new NullPointerException("listener");
        if (_isRecording) {
            throw new IllegalStateException("Recording now.");
        }

        _isRecording = true;

        _recCount = count;
        _recShutterSpeed = shutterSpeed;
        _recCurrentIndex = 0;

        Camera.Size size = _camera.getParameters().getPreviewSize();
        _previewWidth = size.width;
        _previewHeight = size.height;

        _recListener = listener;
        _recLastTime = System.currentTimeMillis();

        _camera.setPreviewCallback(this);

        Log.d(TAG, "Recording started.");
    }

    private void stopRecording() {
        if (!_isRecording) {
            throw new IllegalStateException("Not recording now.");
        }

        // Clearing the callback stops onPreviewFrame calls before the flag drops.
        _camera.setPreviewCallback(null);
        _isRecording = false;

        Log.d(TAG, "Recording stopped.");
    }
}
