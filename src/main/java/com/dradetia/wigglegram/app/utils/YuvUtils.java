/*
 * Compresses an entire YUV image to JPEG at the given quality and returns the encoded bytes
 * collected in an in-memory stream.
 */
package com.dradetia.wigglegram.app.utils;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public class YuvUtils {

    public static byte[] ToJpeg(YuvImage yuv, int quality) {
        final Rect r = new Rect(0, 0, yuv.getWidth(), yuv.getHeight());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuv.compressToJpeg(r, quality, out);
        final byte[] data = out.toByteArray();
        out.reset();
        return data;
    }

}
