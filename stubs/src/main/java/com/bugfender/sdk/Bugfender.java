// Stand-in for the Bugfender remote-logging SDK (com.bugfender.sdk:android), whose only served
// version fails to load with a VerifyError. It sends nothing: settings are accepted and dropped,
// log lines go to android.util.Log.
package com.bugfender.sdk;

import android.content.Context;
import android.util.Log;

public class Bugfender {

    public static void init(Context context, String appKey, boolean debug) {
    }

    public static void setMaximumLocalStorageSize(long size) {
    }

    public static void setDeviceString(String key, String value) {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
