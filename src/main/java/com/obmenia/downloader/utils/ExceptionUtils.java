/*
 * Classifies network failures by searching a throwable's class name and message for keyword
 * substrings.
 */
package com.obmenia.downloader.utils;

import android.text.TextUtils;

public class ExceptionUtils {

    public static boolean isTimeoutException(Throwable exception) {
        return judgeExceptionByLowerCaseKeyword(exception, new String[]{"timeout", "timedout", "timed out"});
    }

    public static boolean isUnexpectedEndOfStreamException(Throwable exception) {
        return judgeExceptionByLowerCaseKeyword(exception, new String[]{"unexpected end of stream"});
    }

    public static boolean isConnectionResetException(Throwable exception) {
        return judgeExceptionByLowerCaseKeyword(exception, new String[]{"econnreset", "connection reset"});
    }

    public static boolean isConnectionClosedException(Throwable exception) {
        return judgeExceptionByLowerCaseKeyword(exception, new String[]{"connection close"});
    }

    /**
     * A null throwable gives false. The simple class name and the message are joined with no
     * separator and lowercased, so keywords only match if written in lowercase. For example, a
     * SocketTimeoutException with a null message still yields 'sockettimeoutexception', which
     * contains 'timeout'.
     */
    public static boolean judgeExceptionByLowerCaseKeyword(Throwable exception, String[] keywords) {
        if (exception == null) {
            return false;
        }
        String nameAndMessage = exception.getClass().getSimpleName();

        String exceptionMsg = exception.getMessage();
        if (!TextUtils.isEmpty(exceptionMsg)) {
            nameAndMessage += exceptionMsg;
        }
        String msg = nameAndMessage.toLowerCase();

        for (String keyword : keywords) {
            if (msg.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

}
