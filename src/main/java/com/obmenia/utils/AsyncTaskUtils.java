package com.obmenia.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncTaskUtils {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Runs the task on a background thread and returns at once.
     */
    public static void executeRunnableAsync(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
