/*
 * Extracts a zip archive, from a file path or a stream, into a target directory, creating the
 * directory if it is missing. Entries are read in order. Directory entries become folders, and
 * file entries are copied in 4096-byte chunks, overwriting any existing file. Entries whose
 * canonical path falls outside the target are skipped.
 */
package com.obmenia.utils;

import com.obmenia.ktx.extension.IOExKt;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    public static void unzip(String zipPath, String targetDirPath) throws IOException {
        InputStream is = new FileInputStream(zipPath);
        unzip(is, targetDirPath);
    }

    public static void unzip(InputStream is, String targetDirPath) throws IOException {
        ZipInputStream zis = null;
        try {
            File dir = new File(targetDirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The trailing separator makes the prefix check exact: with target /data/out, the
            // prefix /data/out/ rejects an entry that resolves to /data/out2/a.
            String dirPath = dir.getCanonicalPath() + File.separator;
            zis = new ZipInputStream(is);
            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {
                File file = new File(dir, ze.getName());
                // Skip entries that would end up outside the target directory.
                if (file.getCanonicalPath().startsWith(dirPath)) {
                    if (ze.isDirectory()) {
                        file.mkdirs();
                    } else {
                        // An archive need not list the folders its files are in.
                        file.getParentFile().mkdirs();
                        extractFile(zis, file);
                    }
                }
                zis.closeEntry();
                ze = zis.getNextEntry();
            }
            zis.close();
        } finally {
            // Runs when reading fails before the explicit close; closing the zip stream also
            // closes the stream passed in.
            IOExKt.closeQuietly(zis);
        }
    }

    private static void extractFile(ZipInputStream zipIn, File file) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        try {
            byte[] bytesIn = new byte[4096];
            int read;
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        } finally {
            bos.close();
        }
    }
}
