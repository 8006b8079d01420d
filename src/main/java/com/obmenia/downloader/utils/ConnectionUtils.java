package com.obmenia.downloader.utils;

import android.content.Context;

/**
 * The downloader's name for the app's network check (com.obrovan.utils.ConnectionUtils).
 */
public class ConnectionUtils {
    public static boolean isWifiConnected(Context context) {
        return com.obrovan.utils.ConnectionUtils.isWifiConnected(context);
    }
}
