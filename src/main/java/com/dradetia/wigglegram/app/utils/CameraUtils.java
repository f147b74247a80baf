/*
 * Small static helpers for the legacy android.hardware.Camera API. They match the preview
 * orientation to the current screen rotation, pick continuous autofocus and the largest preview
 * size, and check and toggle the torch. The orientation math in getCameraOrientation is shared by
 * the display and the preview rotation calls.
 */
package com.dradetia.wigglegram.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

public class CameraUtils {

    /**
     * Turns the Surface rotation constant into degrees; an unknown value counts as 0.
     */
    private static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    private static Camera.CameraInfo getCameraInfo(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }

    /**
     * Combines the sensor mounting angle with the screen rotation. For example, a back camera at
     * 90 on a screen at 90 gives (90 - 90 + 360) % 360 = 0, and a front camera at 270 on a screen
     * at 0 gives 270, mirrored to 90.
     */
    private static int getCameraOrientation(Camera.CameraInfo info, int displayRotation) {
        int result;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + displayRotation) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {
            result = (info.orientation - displayRotation + 360) % 360;
        }

        return result;
    }

    /**
     * Applies the computed angle to the preview and returns it to the caller.
     */
    public static int setCameraDisplayOrientation(Context context, int cameraId, Camera camera) {
        Camera.CameraInfo info = getCameraInfo(cameraId);
        int rotation = getDisplayRotation(context);
        int orientation = getCameraOrientation(info, rotation);
        camera.setDisplayOrientation(orientation);
        return orientation;
    }

    public static int getCameraPreviewRotation(Context context, int cameraId, Camera camera) {
        Camera.CameraInfo info = getCameraInfo(cameraId);
        int rotation = getDisplayRotation(context);
        int orientation = getCameraOrientation(info, rotation);

        // Same angle as the display orientation, except that a front camera at 90 is reported as
        // 270, the opposite quarter turn, because its preview is mirrored.
        if (orientation == 90 && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            orientation = 270;

        return orientation;
    }

    public static void setAutoFocus(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();

        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous picture focus is set only when supported; otherwise the current mode is
        // written back unchanged.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.setParameters(parameters);
    }

    public static Camera.Size setBiggestPreviewSize(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // Starts from the first supported size and keeps a later one only if its pixel area is
        // strictly larger, so the earlier of two equal sizes wins.
        Camera.Size biggest = sizes.get(0);
        for (Camera.Size s : sizes) {
            if (s.width * s.height > biggest.width * biggest.height)
                biggest = s;
        }

        parameters.setPreviewSize(biggest.width, biggest.height);
        camera.setParameters(parameters);

        return biggest;
    }

    public static boolean hasFlash(Context context, Camera camera) {

        boolean hasSystemFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (!hasSystemFeature)
            return false;

        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        // The torch counts only when both torch and off modes exist, since toggleFlash switches
        // between exactly those two.
        if (flashModes == null
                || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)
                || !flashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
            return false;

        return true;
    }

    public static boolean toggleFlash(Camera camera) {
        Camera.Parameters params = camera.getParameters();

        boolean state;
        String flashMode = params.getFlashMode();
        // Any mode other than torch, null included, counts as off, so that call turns the torch
        // on; the return value is the new state.
        if (flashMode != null && flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            state = false;
        } else {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            state = true;
        }

        camera.setParameters(params);

        return state;
    }
}
