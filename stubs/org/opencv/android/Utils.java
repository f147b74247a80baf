package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Stand-in for OpenCV's Android bridge, which the desktop OpenCV package served here lacks: just
 * bitmapToMat, an ARGB_8888 bitmap into a 4-channel 8-bit Mat in RGBA order.
 */
public class Utils {
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        final int width = bitmap.getWidth(), height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        final byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            final int argb = pixels[i];
            rgba[i * 4] = (byte) (argb >> 16);
            rgba[i * 4 + 1] = (byte) (argb >> 8);
            rgba[i * 4 + 2] = (byte) argb;
            rgba[i * 4 + 3] = (byte) (argb >>> 24);
        }

        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }
}
