/*
 * Accepts caught exceptions for reporting, but this method body discards them.
 */
package com.obmenia.bugly;

public class BuglyHelper {

    public static void postCatchedException(Exception exception) {
    }

}
