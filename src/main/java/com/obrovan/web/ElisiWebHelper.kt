package com.obrovan.web

import android.content.Context
import com.obmenia.elisi.elisiwrapper.R
import com.obrovan.app.Constants
import com.obrovan.uprade.WebVersionManager
import com.obrovan.utils.SettingsManager
import com.tencent.mmkv.MMKV
import org.json.JSONObject

object ElisiWebHelper {
    private var userAgent: String? = null

    /**
     * The WebView's user agent, as MainActivity found it; null before that.
     */
    val webUserAgent: String?
        get() = userAgent

    fun setWebUserAgent(ua: String?) {
        userAgent = ua
    }

    /**
     * JS statements run in the page on every load: they give the page the app's state as
     * window.elisiNativeInfo.
     */
    fun getInjectInfo(context: Context): String {
        // An app name set on the debug screen replaces the app's own.
        val appName = MMKV.defaultMMKV().decodeString("app_name", null)
        val info = JSONObject()
            .put("platform", "android")
            .put("appVersion", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
            .put("appName", if (appName.isNullOrEmpty()) context.getString(R.string.app_name) else appName)
            .put("channel", Constants.getChannel())
            .put("sessionId", Constants.SESSION_ID)
            .put("webVersion", WebVersionManager.currentVersion)
            .put("darkMode", SettingsManager.getDarkMode().code)
            .put("systemDarkMode", Constants.isSystemDarkMode)
        return "window.elisiNativeInfo = $info;"
    }
}
