package com.obmenia.utils

import android.net.Uri

object UrlUtil {

    /**
     * Adds each entry as a query parameter, keeping the parameters the URL already has.
     */
    fun appendParams(url: String, params: Map<String, String>): String {
        val builder = Uri.parse(url).buildUpon()
        for ((key, value) in params) {
            builder.appendQueryParameter(key, value)
        }
        return builder.build().toString()
    }
}
