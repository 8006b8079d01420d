/*
 * Runs work on the main thread through one Handler bound to the main looper. runOnUiThread runs
 * the task at once when already on that thread, and otherwise posts it to run later.
 */
package com.obmenia.utils;

import android.os.Handler;
import android.os.Looper;

public class UIUtil {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Read once at class load, so each isUiThread check is a single id comparison.
     */
    private static final long MAIN_THREAD_ID = MAIN_HANDLER.getLooper().getThread().getId();

    public static void runOnUiThread(Runnable task) {
        if (isUiThread()) {
            task.run();
        } else {
            postToUiThread(task);
        }
    }

    public static boolean isUiThread() {
        return Thread.currentThread().getId() == MAIN_THREAD_ID;
    }

    public static void postToUiThread(Runnable task) {
        MAIN_HANDLER.post(task);
    }

    public static void postToUiThreadDelayed(Runnable runnable, long delayMillis) {
        MAIN_HANDLER.postDelayed(runnable, delayMillis);
    }
}
