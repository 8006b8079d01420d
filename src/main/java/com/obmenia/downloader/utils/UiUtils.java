/*
 * Posts work to the main thread through one shared Handler bound to the main Looper.
 */
package com.obmenia.downloader.utils;

import android.os.Handler;
import android.os.Looper;

public class UiUtils {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable r) {
        // The runnable is always queued, even from the main thread, so it runs later rather than
        // inline.
        MAIN_HANDLER.post(r);
    }

    public static void runOnUiThreadDelayed(Runnable r, long delay) {
        MAIN_HANDLER.postDelayed(r, delay);
    }


}
