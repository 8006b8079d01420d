/*
 * Checks whether a path lies under external storage and whether a file's location has room for a
 * given size.
 */
package com.obmenia.downloader.utils;

import android.os.Environment;

import java.io.File;

public class StorageUtils {


    public static boolean isExternalStoragePath(String filePath) {
        File file = Environment.getExternalStorageDirectory();
        // A plain string-prefix test against the absolute path of the external storage root.
        return file != null && filePath.startsWith(file.getAbsolutePath());
    }

    public static boolean hasEnoughSpace(File file, long fileSize) {
        if (file == null) {
            return false;
        }
        // Usable space must be strictly greater than fileSize; an equal amount counts as not
        // enough.
        if (getUsableSpace(file) > fileSize) {
            return true;
        }
        return false;
    }

    public static long getUsableSpace(File file) {
        return file.getUsableSpace();
    }
}
