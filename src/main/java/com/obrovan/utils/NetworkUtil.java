package com.obrovan.utils;

import android.content.Context;

/**
 * Same check as ConnectionUtils, under the name some callers use.
 */
public class NetworkUtil {

    public static boolean isConnected(Context context) {
        return ConnectionUtils.isConnected(context);
    }
}
