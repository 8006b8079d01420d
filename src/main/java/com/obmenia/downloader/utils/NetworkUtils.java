package com.obmenia.downloader.utils;

import android.content.Context;

import com.obrovan.utils.ConnectionUtils;

/**
 * The downloader's name for the app's network check (com.obrovan.utils.ConnectionUtils).
 */
public class NetworkUtils {
    public static boolean isNetworkConnected(Context context) {
        return ConnectionUtils.isConnected(context);
    }
}
