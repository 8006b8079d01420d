package com.obrovan.utils

import com.obmenia.utils.log.LogUtil
import com.obrovan.model.DarkMode
import com.tencent.mmkv.MMKV

/**
 * User settings pushed by the page, kept in MMKV.
 */
object SettingsManager {
    private const val TAG = "SettingsManager"
    private const val PREF_KEY_DARK_MODE = "dark_mode"

    /**
     * AUTO until something is stored.
     */
    fun getDarkMode(): DarkMode {
        val code = MMKV.defaultMMKV().decodeInt(PREF_KEY_DARK_MODE, DarkMode.AUTO.code)
        return DarkMode.values().firstOrNull { it.code == code } ?: DarkMode.AUTO
    }

    /**
     * from names who changed it, for the log.
     */
    fun setDarkMode(darkMode: DarkMode, from: String) {
        LogUtil.i(TAG, "[setDarkMode] $darkMode, from: $from")
        MMKV.defaultMMKV().encode(PREF_KEY_DARK_MODE, darkMode.code)
    }
}
