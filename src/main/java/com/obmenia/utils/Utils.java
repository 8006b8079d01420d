/*
 * Keeps one static foreground flag that callers set and read; it is false until first set.
 */
package com.obmenia.utils;

public class Utils {
    private static boolean sInForeground;

    public static void setAppInForeground(boolean foreground) {
        Utils.sInForeground = foreground;
    }

    public static boolean isAppInForeground() {
        return sInForeground;
    }
}
