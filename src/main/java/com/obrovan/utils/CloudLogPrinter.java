package com.obrovan.utils;

import android.util.Log;

import com.obmenia.utils.log.printer.Printer;

/**
 * Hands every log line on to the cloud log (Bugfender, through BugKiller): errors and above as
 * errors, the rest as debug lines.
 */
public class CloudLogPrinter extends Printer {

    @Override
    public void log(int prio, String tag, String msg) {
        if (prio >= Log.ERROR) {
            BugKiller.e(tag, msg);
        } else {
            BugKiller.d(tag, msg);
        }
    }
}
