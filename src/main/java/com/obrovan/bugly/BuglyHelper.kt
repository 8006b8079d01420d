/*
 * Sets up Bugfender logging and the analytics library at startup, tagging them with the device id,
 * session id and channel. It also caches a user name in preferences, so that when no uid is logged
 * in, the last known name is applied again. setUsername is the single path that writes that name
 * to preferences, analytics and Bugfender.
 */
package com.obrovan.bugly

import android.content.Context

import com.obmenia.analytics.AnalyticsUtil
import com.obmenia.utils.DeviceUtil
import com.obmenia.utils.PreferenceUtil
import com.bugfender.sdk.Bugfender
import com.obrovan.app.Constants
import com.obrovan.repository.UserInfoRepository

object BuglyHelper {

    private const val PREF_KEY_UNAME = "bugly_uname"

    @JvmStatic
    fun init(context: Context, debug: Boolean) {
        val userId = UserInfoRepository.getUid()

        Bugfender.init(context, "YOUR_BUGFENDER_APP_KEY", false)
        // Caps local log storage at 1024 * 1024 = 1,048,576 bytes.
        Bugfender.setMaximumLocalStorageSize(1024 * 1024L)
        Bugfender.setDeviceString("DEVICE_UUID", DeviceUtil.getDeviceId(context))
        Bugfender.setDeviceString("JS_SESSION", Constants.SESSION_ID)
        Bugfender.setDeviceString("CHANNEL", "cn")

        if (!userId.isNullOrEmpty()) {
            setUsername(context, userId)
        } else {
            // The cached name may be null or empty, in which case setUsername does nothing.
            val cache = PreferenceUtil.open(context).getString(PREF_KEY_UNAME)
            setUsername(context, cache)
        }

        AnalyticsUtil.init(
            mapOf(
                "noBugly" to false,
                "debug" to debug,
            )
        )

        AnalyticsUtil.setCustomKeys(
            mapOf(
                "deviceId" to DeviceUtil.getDeviceId(context),
            )
        )
    }

    @JvmStatic
    fun setUsername(context: Context, username: String?) {
        // Null or empty names are ignored, so an existing cached name is never cleared here.
        if (!username.isNullOrEmpty()) {
            PreferenceUtil.open(context).putString(PREF_KEY_UNAME, username)
            AnalyticsUtil.setUserInfo(
                mapOf(
                    "uid" to username,
                )
            )
            Bugfender.setDeviceString("UserName", username)
        }
    }

    @JvmStatic
    fun postCaughtException(throwable: Throwable?) {
        // A null throwable is ignored rather than reported.
        if (throwable == null) return
        AnalyticsUtil.postCaughtException(throwable)
    }

    @JvmStatic
    fun testCrash(msg: String?) {
        // Always throws, so any call ends in a crash carrying the given message.
        throw RuntimeException("msg: $msg")
    }
}
