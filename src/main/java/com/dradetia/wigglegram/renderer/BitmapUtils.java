/*
 * Bitmap transforms for building output frames. All methods except drawWatermark return a bitmap
 * made by Bitmap factory calls or a fresh canvas; drawWatermark paints onto its target in place.
 * crop scales an image to cover the requested output and cuts a window placed by fractional
 * centers. rotate, horizontalFlip and offset reshape a source frame, while resizeToWidth and
 * drawWatermark size and place a corner overlay.
 */
package com.dradetia.wigglegram.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getName();

    /**
     * Scales by s, the larger output-to-source ratio times scale, so the image covers the output
     * in both directions, then cuts outWidth/s by outHeight/s source pixels placed by centerX and
     * centerY along the spare room. Example: 4000x3000 to 1000x1000 at scale 1 gives s = max(0.25,
     * 0.333) = 0.333 and a 3000x3000 region; centerX 0.5 gives xStart = floor(1000 * 0.5) = 500.
     */
    public static Bitmap crop(Bitmap image, float centerX, float centerY, float scale, int outWidth, int outHeight) {
        if (image == null) {
            throw new NullPointerException("image");
        }

        final int w = image.getWidth();
        final int h = image.getHeight();
        final float s = Math.max(
                (float) outWidth / w,
                (float) outHeight / h
        ) * scale;

        final Matrix matrix = new Matrix();
        matrix.setScale(s, s);

        // Size of the source region to crop.
        final int cropW = Math.min((int) Math.ceil(outWidth / s), w);
        final int cropH = Math.min((int) Math.ceil(outHeight / s), h);

        // Clamped to 0..w-cropW, so the region stays inside the image even when a center lies
        // outside 0..1.
        final int xStart = Math.max(Math.min((int) Math.floor((w - cropW) * centerX), w - cropW), 0);
        final int yStart = Math.max(Math.min((int) Math.floor((h - cropH) * centerY), h - cropH), 0);

        try {
            Bitmap outImage = Bitmap.createBitmap(image, xStart, yStart, cropW, cropH, matrix, true);
            // The ceil and float scaling can leave the result a pixel off. The mismatch is logged,
            // and the image is drawn onto a bitmap of the exact size, which drops any excess and
            // leaves any shortfall unpainted.
            if (outImage.getWidth() != outWidth ||
                    outImage.getHeight() != outHeight) {
                Log.w(TAG, String.format("Invalid crop: %dx%d, expected: %dx%d.",
                        outImage.getWidth(),
                        outImage.getHeight(),
                        outWidth,
                        outHeight));

                Bitmap fixedImage = Bitmap.createBitmap(outWidth, outHeight, outImage.getConfig());
                final Canvas c = new Canvas(fixedImage);
                c.drawBitmap(outImage, 0, 0, null);
                outImage.recycle();

                return fixedImage;
            }

            return outImage;
        } catch (Exception e) {
            Log.e(TAG, String.format("Crop fatal error, inImage = %dx%d, output = %dx%d, scale = %f, s = %f",
                    w,
                    h,
                    outWidth,
                    outHeight,
                    scale,
                    s
            ));
            // Logs the sizes and scales involved, then rethrows the same exception to the caller.
            throw e;
        }
    }

    /**
     * Rotates about the origin; createBitmap shifts the mapped bounds back into view, so 90 or 270
     * degrees swaps width and height.
     */
    public static Bitmap rotate(Bitmap image, int degree) {
        final Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(image,
                0,
                0,
                image.getWidth(),
                image.getHeight(),
                matrix,
                true
        );
    }

    public static Bitmap horizontalFlip(Bitmap image) {
        final int w = image.getWidth();
        final int h = image.getHeight();

        final Matrix matrix = new Matrix();
        // Scaling by -1 about the center mirrors left to right and keeps the same size.
        matrix.postScale(-1, 1, w / 2, h / 2);
        return Bitmap.createBitmap(image,
                0,
                0,
                w,
                h,
                matrix,
                true
        );
    }

    /**
     * Offsets are fractions of the size: offsetX 0.1 on a 1000-wide frame moves the image 100
     * pixels right. The canvas is filled black first, so the uncovered strip is black and the part
     * pushed past the edge is dropped. The output keeps the source size and config.
     */
    public static Bitmap offset(Bitmap source, float offsetX, float offsetY) {
        final int w = source.getWidth();
        final int h = source.getHeight();
        final int x = Math.round(offsetX * w);
        final int y = Math.round(offsetY * h);

        final Paint backPaint = new Paint();
        backPaint.setColor(Color.BLACK);
        backPaint.setStyle(Paint.Style.FILL);

        Bitmap outImage = Bitmap.createBitmap(w, h, source.getConfig());
        final Canvas c = new Canvas(outImage);
        c.drawPaint(backPaint);
        c.drawBitmap(source, x, y, null);

        return outImage;
    }

    /**
     * Keeps the aspect ratio: a 600x300 source at width 200 gives scale 3 and height 100.
     */
    public static Bitmap resizeToWidth(Bitmap source, int width) {
        float scale = source.getWidth() / (float) width;

        return Bitmap.createScaledBitmap(
                source,
                width,
                Math.round(source.getHeight() / scale),
                true
        );
    }

    /**
     * Places the watermark in the target's bottom-right corner, margin pixels from the right and
     * bottom edges; the target must be mutable for the canvas.
     */
    public static void drawWatermark(Bitmap target, Bitmap watermark, int margin) {
        final Canvas canvas = new Canvas(target);
        canvas.drawBitmap(
                watermark,
                target.getWidth() - watermark.getWidth() - margin,
                target.getHeight() - watermark.getHeight() - margin,
                null
        );
    }

}
