/*
 * Sends messages to Logcat, cutting long ones into 4000-character pieces, each printed with the
 * same priority and tag.
 */
package com.obmenia.utils.log.printer;

import android.util.Log;

public class AndroidLogcatPrinter extends Printer {
    // Messages at or above this length are split into chunks of this size
    private static final int MAX_LOG_LENGTH = 4000;

    @Override
    public void log(int prio, String tag, String msg) {
        if (msg.length() < MAX_LOG_LENGTH) {
            println(prio, tag, msg);
            return;
        }

        int len = msg.length();
        // A 9000-character message prints as 0–4000, 4000–8000 and 8000–9000; end is clamped so
        // the last piece stays in range.
        for (int i = 0; i < len; i += MAX_LOG_LENGTH) {
            int end = Math.min(msg.length(), (i + MAX_LOG_LENGTH));
            println(prio, tag, msg.substring(i, end));
        }
    }

    private void println(int prio, String tag, String msg) {
        Log.println(prio, tag, msg);
    }
}
