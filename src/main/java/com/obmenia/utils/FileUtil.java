/*
 * Helpers for deleting, copying, sorting, reading and writing files. deleteFile and
 * copyAssetsToDst recurse through folders. Reads and writes use UTF-8 and close their streams in
 * finally through IOExKt.closeQuietly, so a failing read or write still releases the file.
 * readString turns errors into null after logging them, while copyAssetsToDst and stringToFile
 * pass IOException on to the caller.
 */
package com.obmenia.utils;

import android.content.Context;

import com.obmenia.ktx.extension.IOExKt;
import com.obmenia.utils.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Deletes a file, or a directory with everything in it. True when nothing is left at the path.
     */
    public static boolean deleteFile(File file) {
        // A null or missing path counts as already deleted.
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            // listFiles gives null when the folder cannot be listed; then only the folder itself
            // is deleted, which fails if it still has entries.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Each child's result is ignored; a child left behind makes the folder's own
                    // delete fail, and the method then returns false.
                    deleteFile(child);
                }
            }
        }
        // Also true when delete fails only because the file has already gone.
        return file.delete() || !file.exists();
    }

    /**
     * Copies an asset to dstPath; a folder in the assets is copied with its contents.
     */
    public static void copyAssetsToDst(Context context, String assetPath, String dstPath) throws IOException {
        // AssetManager.list gives a folder's entries; for a plain file it gives an empty array, so
        // the single-file copy below is used.
        String[] children = context.getAssets().list(assetPath);
        if (children != null && children.length > 0) {
            File dir = new File(dstPath);
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("fail to create: " + dir);
            }
            for (String child : children) {
                // Example: asset "web" holding "index.html" with dstPath "/d/web" copies to
                // "/d/web/index.html".
                copyAssetsToDst(context, assetPath + "/" + child, new File(dir, child).getAbsolutePath());
            }
            return;
        }
        File dstFile = new File(dstPath);
        File parent = dstFile.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked; a failure surfaces as FileNotFoundException from
            // the FileOutputStream below.
            parent.mkdirs();
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getAssets().open(assetPath);
            // An existing file at dstPath is truncated and overwritten.
            os = new FileOutputStream(dstFile);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.flush();
        } finally {
            IOExKt.closeQuietly(is);
            IOExKt.closeQuietly(os);
        }
    }

    /**
     * Sorts in place by last modification time; ascending puts the oldest first.
     */
    public static void sortFileByModifyTime(List<File> files, boolean ascending) {
        Collections.sort(files, (o1, o2) -> ascending
                ? Long.compare(o1.lastModified(), o2.lastModified())
                : Long.compare(o2.lastModified(), o1.lastModified()));
    }

    /**
     * The file's text as UTF-8, or null when it cannot be read.
     */
    public static String readString(String path) {
        InputStream is = null;
        try {
            File file = new File(path);
            is = new FileInputStream(file);
            // The buffer is sized from the length when opened; if the file grows meanwhile, the
            // text stops at that length.
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int read;
            // read may return fewer bytes than asked, so it loops until the buffer is full or the
            // stream ends.
            while (offset < bytes.length && (read = is.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += read;
            }
            // Only the offset bytes actually read are decoded, so a file that shrank gives shorter
            // text, not trailing zeros.
            return new String(bytes, 0, offset, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.e(TAG, "[readString] error: " + path, e);
            return null;
        } finally {
            IOExKt.closeQuietly(is);
        }
    }

    /**
     * Writes content as UTF-8 to path, replacing the file and creating missing folders. Null
     * writes an empty file.
     */
    public static void stringToFile(String content, String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream os = null;
        try {
            // Opening truncates any existing file, so a failing write leaves it empty or partial.
            os = new FileOutputStream(file);
            if (content != null) {
                os.write(content.getBytes(StandardCharsets.UTF_8));
            }
            os.flush();
        } finally {
            IOExKt.closeQuietly(os);
        }
    }
}
