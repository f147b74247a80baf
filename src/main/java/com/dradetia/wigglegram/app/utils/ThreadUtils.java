/*
 * Posts work to the main thread's looper.
 */
package com.dradetia.wigglegram.app.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    public static void runOnUiThread(Runnable ui_runnable) {
        // The runnable always runs later through the queue, even when called from the main thread.
        new Handler(Looper.getMainLooper()).post(ui_runnable);
    }
}
