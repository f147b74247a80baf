/*
 * Converts an Android Bitmap into an RGB JCodec Picture, reusing one pixel array across calls
 * while the frame size stays the same.
 */
package com.dradetia.wigglegram.renderer.encoders;

import android.graphics.Bitmap;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class JcodecUtils {
    private int[] buffer;
    public Picture fromBitmap(Bitmap src) {
        // A null bitmap gives back a null Picture instead of throwing.
        if(null == src) {
            return null;
        }

        Picture dst = Picture.create(src.getWidth(), src.getHeight(), ColorSpace.RGB);
        fromBitmapImpl(src, dst);
        return dst;
    }

    private void fromBitmapImpl(Bitmap src, Picture dst) {
        byte[] data = dst.getPlaneData(0);
        int[] ints = this.getBuffer(src.getWidth(), src.getHeight());

        // The stride equals the width, so pixel (x, y) sits at index y*width + x, which matches
        // the running counter i.
        src.getPixels(ints,0, src.getWidth(),0,0, src.getWidth(), src.getHeight());

        int i = 0, off = 0;

        for(int y = 0; y < src.getHeight(); ++y) {
            for(int x = 0; x < src.getWidth(); ++x, ++i) {
                int rgb = ints[i];
                // Writes the channels interleaved as R, G, B, each shifted from 0..255 down by
                // 128, so a red of 200 is stored as 72.
                data[off++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[off++] = (byte) (((rgb >> 8) & 0xFF) - 128);
                data[off++] = (byte) ((rgb & 0xFF) - 128);
            }
        }
    }

    private int[] getBuffer(int width,int height) {
        // The array is reallocated only when the pixel count changes.
        if(null == this.buffer || this.buffer.length != width * height) {
            this.buffer = new int[width * height];
        }
        return this.buffer;
    }
}
