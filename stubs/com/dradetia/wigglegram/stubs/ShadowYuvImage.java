package com.dradetia.wigglegram.stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for the device's NV21-to-JPEG encoder behind YuvImage.compressToJpeg, which writes
 * nothing under Robolectric. It converts the NV21 pixels to RGB (BT.601) and compresses them with
 * Bitmap.compress. Registered through shadows= in robolectric.properties.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage _image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Reads the data as NV21 with rows exactly width bytes long, whatever its format and
        // strides, unlike Android's YuvImage, which also encodes YUY2 and uses the strides given
        // to it.
        final byte[] nv21 = _image.getYuvData();
        final int width = _image.getWidth(), height = _image.getHeight();
        final int[] argb = new int[rectangle.width() * rectangle.height()];

        int index = 0;
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                final int vu = width * height + (y / 2) * width + (x & ~1);
                final int c = 298 * ((nv21[y * width + x] & 0xFF) - 16);
                final int d = (nv21[vu + 1] & 0xFF) - 128, e = (nv21[vu] & 0xFF) - 128;

                argb[index++] = 0xFF000000
                        | clamp((c + 409 * e + 128) >> 8) << 16
                        | clamp((c - 100 * d - 208 * e + 128) >> 8) << 8
                        | clamp((c + 516 * d + 128) >> 8);
            }
        }

        final Bitmap bitmap = Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
