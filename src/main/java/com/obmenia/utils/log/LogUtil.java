/*
 * Configures the Logger and gives callers a front to it. A LogConfig builder collects the debug
 * switch, file-log settings and printers. init then rebuilds Logger's printer list from that
 * config, and the static methods forward each call to Logger. With debug off, init leaves the list
 * empty, so nothing prints at any level. With debug on, debug, verbose, warn and assert calls are
 * forwarded, as error and info calls always are.
 */
package com.obmenia.utils.log;

import android.text.TextUtils;
import android.util.Log;

import com.obmenia.utils.log.printer.AndroidLogcatPrinter;
import com.obmenia.utils.log.printer.LogFilePrinter;
import com.obmenia.utils.log.printer.Printer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LogUtil {
    private static final String TAG = "LogUtil";

    private static boolean sDebug;

    public static class LogConfig {
        private boolean mDebug;
        private String mLogDirPath;
        private long mMaxBytePerFile;
        private int mMaxFileCount;
        /**
         * When left empty, init installs default printers; when filled, only these are used and
         * the file settings are ignored.
         */
        private final List<Printer> mPrinters = new ArrayList<>();
        private int mMinLogLevelToFile;

        public LogConfig() {
            // Only reaches the default file printer that init builds.
            mMinLogLevelToFile = Log.VERBOSE;
        }

        public LogConfig debug(boolean debug) {
            mDebug = debug;
            return this;
        }

        public LogConfig fileLog(String path, long maxByte, int maxCount) {
            mLogDirPath = path;
            mMaxBytePerFile = maxByte;
            mMaxFileCount = maxCount;
            return this;
        }

        public LogConfig printers(List<Printer> printers) {
            // Replaces rather than adds; null leaves the list empty.
            mPrinters.clear();
            if (printers != null) {
                mPrinters.addAll(printers);
            }
            return this;
        }

        public LogConfig printer(Printer printer) {
            mPrinters.add(printer);
            return this;
        }

        public LogConfig minLogLevelToFile(int level) {
            mMinLogLevelToFile = level;
            return this;
        }
    }

    private LogUtil() {
        throw new AssertionError("Don't instance! ");
    }

    public static void init(LogConfig config) {
        // Clearing first lets init be called again without stacking printers, and it also runs
        // when debug is off.
        Logger.clearPrinters();

        sDebug = config.mDebug;

        Log.d(TAG, "[init] " + sDebug);

        if (!sDebug) {
            return;
        }

        if (config.mPrinters.isEmpty()) {
            Logger.addPrinter(new AndroidLogcatPrinter());
            if (!TextUtils.isEmpty(config.mLogDirPath)) {
                // Logcat is always printed to; a file printer is added only when a non-empty
                // directory path is given.
                Logger.addPrinter(new LogFilePrinter(config.mLogDirPath, config.mMaxBytePerFile, config.mMaxFileCount, config.mMinLogLevelToFile));
            }
        } else {
            for (Printer printer : config.mPrinters) {
                Logger.addPrinter(printer);
            }
        }
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void e(String tag, String msg, Throwable e) {
        Logger.e(tag, msg, e);
    }

    public static void e(String tag, String msg) {
        Logger.e(tag, msg);
    }

    public static void e(String tag, String msg, Object... args) {
        // Formats here with the English locale, then passes the result with no arguments, so
        // Logger does not format it again.
        Logger.e(tag, String.format(Locale.ENGLISH, msg, args));
    }

    public static void e(String msg) {
        // Resolves to the fixed-arity e(String, String), so the message is not formatted.
        e(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Logger.d(tag, msg);
        }
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg, Object... args) {
        if (sDebug) {
            Logger.d(tag, msg, args);
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Logger.i(tag, msg);
    }

    public static void i(String tag, String msg, Object... args) {
        Logger.i(tag, msg, args);
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void v(String tag, String msg, Object... args) {
        if (sDebug) {
            // Passes a null throwable and the message on; Logger formats only when args is
            // non-empty.
            Logger.v(tag, null, msg, args);
        }
    }

    public static void w(String tag, String msg, Object... args) {
        if (sDebug) {
            Logger.w(tag, null, msg, args);
        }
    }

    public static void wtf(String tag, String msg, Object... args) {
        if (sDebug) {
            Logger.wtf(tag, null, msg, args);
        }
    }
}
