package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader: initDebug loads the native library that the desktop
 * OpenCV package (org.openpnp:opencv) carries for this machine.
 */
public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
