/*
 * Holds one static list of printers and fans every log call out to all of them in order. Each
 * level method maps to an android.util.Log priority and funnels into log. log builds the message
 * and calls each printer with priority, tag, message and throwable. With an empty list, calls do
 * nothing.
 */
package com.obmenia.utils.log;

import android.util.Log;

import com.obmenia.utils.log.printer.Printer;

import java.util.ArrayList;
import java.util.List;

public final class Logger {

    /**
     * Shared by all callers; printers run in the order they were added.
     */
    private static final List<Printer> PRINTERS = new ArrayList<>();

    private Logger() {
        throw new AssertionError("Don't instance!");
    }

    public static void clearPrinters() {
        PRINTERS.clear();
    }

    public static void addPrinter(Printer printer) {
        PRINTERS.add(printer);
    }

    public static void i(String tag, String msg, Object... args) {
        log(Log.INFO, tag, null, msg, args);
    }

    public static void i(String tag, String msg, Throwable t) {
        log(Log.INFO, tag, t, msg);
    }

    public static void i(String tag, Throwable t) {
        // Passes a null message, so printers get only the throwable.
        log(Log.INFO, tag, t, null);
    }

    public static void i(String tag, Throwable t, String msg, Object... args) {
        log(Log.INFO, tag, t, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        log(Log.DEBUG, tag, null, msg, args);
    }

    public static void d(String tag, String msg, Throwable t) {
        log(Log.DEBUG, tag, t, msg);
    }

    public static void d(String tag, Throwable t) {
        log(Log.DEBUG, tag, t, null);
    }

    public static void d(String tag, Throwable t, String msg, Object... args) {
        log(Log.DEBUG, tag, t, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        log(Log.ERROR, tag, null, msg, args);
    }

    public static void e(String tag, String message, Throwable t) {
        log(Log.ERROR, tag, t, message);
    }

    public static void e(String tag, Throwable t) {
        log(Log.ERROR, tag, t, null);
    }

    public static void e(String tag, Throwable t, String msg, Object... args) {
        log(Log.ERROR, tag, t, msg, args);
    }

    public static void v(String tag, Throwable t, String msg, Object... args) {
        log(Log.VERBOSE, tag, t, msg, args);
    }

    public static void w(String tag, Throwable t, String msg, Object... args) {
        log(Log.WARN, tag, t, msg, args);
    }

    public static void wtf(String tag, Throwable t, String msg, Object... args) {
        log(Log.ASSERT, tag, t, msg, args);
    }

    public static void log(int priority, String tag, Throwable t, String msg, Object... args) {
        for (Printer printer : PRINTERS) {
            // The message is rebuilt for each printer, so formatting runs once per printer.
            printer.log(priority, tag, createMessage(msg, args), t);
        }
    }

    private static String createMessage(String message, Object... args) {
        // Formats only when arguments are given, so a message holding % passes through unchanged
        // when none are; String.format here uses the default locale. Example: ("n=%d", 3) gives
        // n=3, while ("50%") stays 50%.
        if (message != null && args != null && args.length != 0) {
            return String.format(message, args);
        }
        return message;
    }
}
