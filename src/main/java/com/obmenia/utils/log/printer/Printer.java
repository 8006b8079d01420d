/*
 * Base for log outputs. The final four-argument log first filters by isLoggable and runs the
 * message through each added decorator in insertion order. It then turns null into an empty
 * string, appends the throwable's stack trace after a newline, and hands the result to the
 * subclass's three-argument log.
 */
package com.obmenia.utils.log.printer;

import com.obmenia.utils.ExceptionUtil;
import com.obmenia.utils.log.formatter.Decorator;

import java.util.ArrayList;
import java.util.List;

public abstract class Printer {
    private final List<Decorator> mDecorators = new ArrayList<>();

    /**
     * Returns this so decorator additions can be chained.
     */
    public Printer addDecorator(Decorator dec) {
        mDecorators.add(dec);
        return this;
    }

    /**
     * 日志打印
     */
    public final void log(int prio, String tag, String msg, Throwable th) {
        if (!isLoggable(tag, prio)) {
            return;
        }

        // 装饰消息
        for (Decorator dec : mDecorators) {
            msg = dec.decorate(msg);
        }

        // 打印
        if (msg == null) {
            msg = "";
        }
        if (th != null) {
            msg += '\n' + ExceptionUtil.getStackTraceString(th);
        }
        log(prio, tag, msg);
    }

    public boolean isLoggable(String tag, int prio) {
        return true;
    }

    public abstract void log(int prio, String tag, String msg);
}
