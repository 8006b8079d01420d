/*
 * Stores the signed-in user's token and uid in preferences and stores gouch info as JSON in MMKV.
 * Null values are written as empty strings, and empty strings are read back as null. Clearing the
 * token counts as a logout, which also clears the uid, the crash-report username and the gouch
 * info.
 */
package com.obrovan.repository

import com.obmenia.utils.AppContext
import com.obmenia.utils.JsonUtil
import com.obmenia.utils.PreferenceUtil
import com.obmenia.utils.log.LogUtil
import com.obrovan.bugly.BuglyHelper
import com.obrovan.gouch.StartDBParams
import com.tencent.mmkv.MMKV

object UserInfoRepository {
    private const val PREF_KEY_UID = "uid"
    private const val PREF_KEY_TOKEN = "token"

    private const val TAG = "UserInfoRepository"

    fun getToken(): String? {
        val token = PreferenceUtil.open(AppContext.getAppContext()).getString(PREF_KEY_TOKEN)
        // An empty string is treated as absent, because `setToken(null)` writes "".
        return if (token.isNullOrEmpty()) null else token
    }

    fun setToken(token: String?) {
        // Only whether the token is empty is logged, never its value.
        LogUtil.d(TAG, "[setToken] token: ${if (token.isNullOrEmpty()) "<empty>" else "<hidden>"}")
        PreferenceUtil.open(AppContext.getAppContext()).putString(PREF_KEY_TOKEN, token.orEmpty())

        // Passing null or "" logs the user out, which clears the uid and gouch info as well.
        if (token.isNullOrEmpty()) onLogout()
    }

    fun getUid(): String? {
        val uid = PreferenceUtil.open(AppContext.getAppContext()).getString(PREF_KEY_UID)
        return if (uid.isNullOrEmpty()) null else uid
    }

    fun setUid(uid: String?) {
        LogUtil.d(TAG, "[setUid] uid: $uid")

        // The crash-report username follows the uid, so on logout it is set to null as well.
        BuglyHelper.setUsername(AppContext.getContext(), uid)
        PreferenceUtil.open(AppContext.getAppContext()).putString(PREF_KEY_UID, uid.orEmpty())
    }

    fun setGouchInfo(params: StartDBParams?) {
        MMKV.defaultMMKV().encode("gouch_info", JsonUtil.toJson(params))
    }

    private fun onLogout() {
        LogUtil.i(TAG, "[onLogout]")
        setUid(null)
        setGouchInfo(null)
    }


    /**
     * Only the token decides login state, so a stored uid without a token still counts as logged
     * out.
     */
    fun isLogin(): Boolean {
        return !getToken().isNullOrEmpty()
    }
}
