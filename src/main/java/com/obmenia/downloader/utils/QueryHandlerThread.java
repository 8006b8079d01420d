/*
 * A single process-wide named HandlerThread, which getInstance starts on first use.
 */
package com.obmenia.downloader.utils;

import android.os.HandlerThread;

public class QueryHandlerThread extends HandlerThread {
    private static final String TAG = "QueryHandlerThread";

    private QueryHandlerThread() {
        super(TAG);
    }

    private static final QueryHandlerThread INSTANCE = new QueryHandlerThread();

    public static QueryHandlerThread getInstance() {
        INSTANCE.startIfNeeded();
        return INSTANCE;
    }

    /**
     * Synchronized so two concurrent first calls cannot both call start, which throws on an
     * already started thread.
     */
    private synchronized void startIfNeeded() {
        if (!isAlive()) {
            start();
        }
    }
}
