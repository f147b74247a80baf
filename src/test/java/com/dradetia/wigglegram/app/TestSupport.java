package com.dradetia.wigglegram.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Burst frames as the recording screen leaves them (JPEG files in a folder), and what a screen shows.
 */
class TestSupport {
    static String[] write(File folder, Bitmap... frames) throws IOException {
        String[] paths = new String[frames.length];
        for (int i = 0; i < frames.length; i++) {
            File file = new File(folder, "frame-" + i + ".jpg");
            try (FileOutputStream output = new FileOutputStream(file)) {
                frames[i].compress(Bitmap.CompressFormat.JPEG, 95, output);
            }
            paths[i] = file.getPath();
        }
        return paths;
    }

    /**
     * A 64x48 frame, its left half in one colour and its right half in another.
     */
    static Bitmap halves(int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        Paint paint = new Paint();
        paint.setColor(right);
        new Canvas(bitmap).drawRect(32, 0, 64, 48, paint);
        return bitmap;
    }

    /**
     * A 160x120 window onto one picture of grey rectangles, moved by dx, dy pixels (up to 20).
     */
    static Bitmap textured(int dx, int dy) {
        Bitmap picture = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint();
        Random random = new Random(7);
        for (int i = 0; i < 80; i++) {
            int grey = random.nextInt(256), x = random.nextInt(200), y = random.nextInt(160);
            paint.setColor(Color.rgb(grey, grey, grey));
            canvas.drawRect(x, y, x + 6 + random.nextInt(30), y + 6 + random.nextInt(30), paint);
        }
        return Bitmap.createBitmap(picture, 20 + dx, 20 + dy, 160, 120);
    }

    static Bitmap solid(int color) {
        return halves(color, color);
    }

    /**
     * The colour the view shows at a point given as fractions of its size.
     */
    static int shown(View view, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) (x * view.getWidth()), (int) (y * view.getHeight()));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void assertColor(int expected, int actual) {
        int[] e = {Color.red(expected), Color.green(expected), Color.blue(expected)};
        int[] a = {Color.red(actual), Color.green(actual), Color.blue(actual)};
        for (int c = 0; c < 3; c++) {
            assertEquals("channel " + c + " of " + Integer.toHexString(actual), e[c], a[c], 40);
        }
    }

    /**
     * AsyncTasks wait in the returned queue until runQueued runs them.
     */
    static List<Runnable> queueBackgroundWork() {
        List<Runnable> queue = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queue::add);
        return queue;
    }

    static void runQueued(List<Runnable> queue) {
        while (!queue.isEmpty()) {
            queue.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
