/*
 * Parses dates and checks URL schemes, returning a default or false instead of throwing.
 */
package com.obmenia.extension

import android.net.Uri
import com.obmenia.utils.log.LogUtil
import java.text.SimpleDateFormat

private const val TAG = "FormatEx"

/**
 * Returns epoch milliseconds; a null parse or any exception yields def, e.g. "abc" with pattern
 * yyyy-MM-dd gives def.
 */
fun SimpleDateFormat.parse(source: String, def: Long?): Long? {
    return try {
        this.parse(source)?.time ?: def
    } catch (e: Exception) {
        LogUtil.e(TAG, "[parse] exception, pattern: %s, date: %s", toPattern(), source)
        def
    }
}

/**
 * 判断是否是Http的URL地址
 * **/
fun String?.isValidHttpUrl(): Boolean {
    return try {
        return if (this.isNullOrEmpty()) {
            false
        } else Uri.parse(this).scheme in listOf("http", "https")
    } catch (e: Exception) {
        false
    }
}
