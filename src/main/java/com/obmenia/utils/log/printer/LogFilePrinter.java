/*
 * Writes messages at or above a minimum priority to files in one directory through LogFile. Every
 * 10001 writes it counts the files there and prunes the oldest on a background task. Non-positive
 * size or count arguments fall back to 200 KB per file and 50 files.
 */
package com.obmenia.utils.log.printer;

import android.util.Log;

import com.obmenia.utils.AsyncTaskUtils;
import com.obmenia.utils.log.LogFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LogFilePrinter extends Printer {
    private static final String TAG = "LogFilePrinter";
    public static final int MAX_FILE_COUNT = 50;
    private static final float FILE_COUNT_OVER_FACTOR = 2.0f;
    private static final long PRINTER_COUNT_TRIGGER_CLEAR = 10000;
    public static final long MAX_LENGTH_PER_FILE = 200 * 1024L;

    private final File mLogDir;
    private final LogFile mLogFile;
    private final int mMaxFileCount;
    private final int mMinLogLevel;
    private long mPrintedCount = 0L;

    public LogFilePrinter(String logDir, long maxFileSize, int maxFileCount, int minLogLevel) {
        mLogDir = new File(logDir);
        // A failed mkdirs is only logged; construction continues even if the directory is still
        // absent.
        if (!mLogDir.exists()) {
            if (!mLogDir.mkdirs()) {
                Log.e(TAG, "fail to create dir: " + mLogDir);
            }
        }
        mLogFile = new LogFile(mLogDir, maxFileSize <= 0 ? MAX_LENGTH_PER_FILE : maxFileSize);
        mMaxFileCount = maxFileCount <= 0 ? MAX_FILE_COUNT : maxFileCount;
        mMinLogLevel = minLogLevel;
    }

    @Override
    public void log(int prio, String tag, String msg) {
        if (prio < mMinLogLevel) {
            return;
        }

        mLogFile.writeLog(prio, tag, msg);

        mPrintedCount++;
        // The counter is compared after incrementing, so cleanup runs on the 10001st write and
        // then the count restarts from zero.
        if (mPrintedCount > PRINTER_COUNT_TRIGGER_CLEAR) {
            mPrintedCount = 0;

            clear();
        }
    }

    private void clear() {
        AsyncTaskUtils.executeRunnableAsync(() -> {
            // listFiles returns null when the directory is missing or unreadable, which ends the
            // task without deleting anything.
            final File[] files = mLogDir.listFiles();
            if (files == null) {
                return;
            }

            // Pruning waits until the file count reaches twice the limit, so with the default 50
            // nothing is deleted below 100 files.
            if (files.length < mMaxFileCount * FILE_COUNT_OVER_FACTOR) {
                return;
            }

            // Delete the oldest files until only mMaxFileCount remain
            final List<File> fileList = new ArrayList<>(Arrays.asList(files));
            Collections.sort(fileList, (o1, o2) -> Long.compare(o1.lastModified(), o2.lastModified()));

            // Files are sorted oldest first by modification time, so with 120 files and a limit of
            // 50 the 70 oldest are removed; a failed delete is ignored.
            while (fileList.size() > mMaxFileCount) {
                final File file = fileList.remove(0);
                file.delete();
            }
        });
    }
}
