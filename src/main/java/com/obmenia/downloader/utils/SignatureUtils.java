/*
 * Computes a file's MD5 digest as a lowercase hex string.
 */
package com.obmenia.downloader.utils;

import com.obmenia.bugly.BuglyHelper;
import com.obmenia.ktx.extension.IOExKt;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class SignatureUtils {

    public static String calculateMD5(File file) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // Reads 1024-byte chunks until read returns -1 and digests only the bytes actually
            // read. Any exception is reported through BuglyHelper and yields null, and the stream
            // is closed in every case.
            while (numRead != -1) {
                numRead = is.read(buffer);
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            }
            return convertHashToString(digest.digest());
        } catch (Exception e) {
            BuglyHelper.postCatchedException(e);
            return null;
        } finally {
            IOExKt.closeQuietly(is);
        }
    }

    private static String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (int i = 0; i < md5Bytes.length; i++) {
            // Adding 0x100 forces three hex digits, and substring drops the leading 1 while
            // keeping the zero pad: byte 0x0a gives 266, then '10a', then '0a'.
            returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal;
    }

}
