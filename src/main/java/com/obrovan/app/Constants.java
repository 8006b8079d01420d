/*
 * App-wide constants plus a distribution channel stored in the default MMKV store under one key.
 * initChannel writes "cn" only when no non-empty value is stored, and getChannel also falls back
 * to "cn". As a result isForChineseAppStore is true unless some other value was written.
 */
package com.obrovan.app;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.UUID;

public class Constants {

    /**
     * Generated once when the class is loaded, so it stays the same for the life of the process.
     */
    public static final String SESSION_ID = UUID.randomUUID().toString();
    public static boolean isSystemDarkMode = false;

    public static final String PACKAGE_NAME_WECHAT = "com.tencent.mm";
    public static final String PACKAGE_NAME_GOOGLE_PLAY = "com.android.vending";

    public static final int DEBUG_WEB_PORT = 8501;
    public static final String WEB_LOG_TAG = "Web-Log";
    public static final String WEB_REQUEST_TAG = "Web-Request";
    public static final String FILE_PROVIDER_AUTHORITY = "com.obmenia.elisi.elisiwrapper.file_provider";

    private final static String PREF_KEY_CHANNEL = "_channel";

    public static boolean isForChineseAppStore() {
        // The comparison ignores case, so "CN" also counts.
        return getChannel().equalsIgnoreCase("cn");
    }

    public static String getChannel() {
        return MMKV.defaultMMKV().decodeString(PREF_KEY_CHANNEL, "cn");
    }

    public static void initChannel() {
        String channel = MMKV.defaultMMKV().decodeString(PREF_KEY_CHANNEL, null);
        if (!TextUtils.isEmpty(channel)) {
            return;
        }

        String globalChannel = "cn";
        MMKV.defaultMMKV().encode(PREF_KEY_CHANNEL, globalChannel);
    }
}
