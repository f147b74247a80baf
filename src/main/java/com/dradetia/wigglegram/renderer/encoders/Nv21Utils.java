package com.dradetia.wigglegram.renderer.encoders;

import android.graphics.Bitmap;

public class Nv21Utils {
    /**
     * Returns width*height*3/2 bytes. For example, 4x2 gives 8 Y bytes plus 4 chroma bytes, 12 in
     * total.
     */
    public static byte[] getNV21_YUV420SP(int inputWidth, int inputHeight, Bitmap scaled) {
        int argb[] = new int[inputWidth * inputHeight];
        scaled.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);
        byte[] yuv420sp = new byte[inputWidth * inputHeight * 3 / 2];
        encodeYUV420SemiPlanar(yuv420sp, argb, inputWidth, inputHeight);
        return yuv420sp;
    }

    private static void encodeYUV420SemiPlanar(byte[] nv21, int[] argb, int width, int height) {
        int frameSize = width * height;
        int yIndex = 0;
        // Chroma pairs start right after the Y plane.
        int uvIndex = frameSize;
        int Y, U, V;
        int index = 0;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int r = (argb[index] & 0xff0000) >> 16;
                int g = (argb[index] & 0xff00) >> 8;
                int b = (argb[index] & 0xff) >> 0;

                // well known RGB to YUV algorithm
                Y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                // For 8-bit input, Y stays in 16..235 and U, V in 16..240. For example, pure blue
                // gives U = 240.
                U = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                V = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                // a plane of Y followed by interleaved UV values each sampled by a factor of 2
                //    meaning for every 4 Y pixels there are 1 U and 1 V. Note the sampling is every other
                //    pixel AND every other scanline.
                nv21[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // One pair per 2x2 block, taken from even rows and even indices. U is written
                // before V.
                if (j % 2 == 0 && index % 2 == 0) {
                    nv21[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    nv21[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                }

                index++;
            }
        }
    }
}
