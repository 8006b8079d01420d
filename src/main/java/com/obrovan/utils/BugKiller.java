/*
 * Thin static forwarders that pass tagged debug and error log lines to the Bugfender logging SDK.
 */
package com.obrovan.utils;

import com.bugfender.sdk.Bugfender;

public class BugKiller {

    public static void d(String tag, String message) {
        Bugfender.d(tag, message);
    }

    public static void e(String tag, String message) {
        Bugfender.e(tag, message);
    }
}
