/*
 * Prefixes a log message with the stack frame of the code that called the logging utility. It
 * finds that frame by scanning the current thread's stack for the utility class and taking the
 * first frame after it.
 */
package com.obmenia.utils.log.formatter;

public class MethodInfoDecorator extends Decorator {
    private final String mUtilClassName;

    public MethodInfoDecorator(Class<?> util) {
        mUtilClassName = util.getName();
    }

    @Override
    public String decorate(String msg) {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        int offset = getStackOffset(sts);
        if (offset < 0) {
            return msg;
        }
        return "\n" + sts[offset].toString() + "\n" + (msg == null ? "" : msg);
    }

    private int getStackOffset(StackTraceElement[] trace) {
        boolean foundUtil = false;
        for (int i = 0; i < trace.length; i++) {
            // A frame counts as the utility when the stored full name ends with the frame's class
            // name. The first non-matching frame after any match is the caller, and -1 means no
            // such frame was found.
            if (mUtilClassName.endsWith(trace[i].getClassName())) {
                foundUtil = true;
                continue;
            }
            if (foundUtil) {
                return i;
            }
        }
        return -1;
    }
}
