/*
 * A sink for log lines with a priority and a tag; DEFAULT drops null messages and hands the rest
 * to OkHttp's Platform log without using the tag.
 */
package com.obmenia.http.log

import okhttp3.internal.platform.Platform

interface Logger {
    fun log(level: Int, tag: String, msg: String?)

    companion object {
        val DEFAULT: Logger = object : Logger {
            override fun log(level: Int, tag: String, msg: String?) {
                if (msg != null)
                    Platform.get().log(msg, level, null)
            }
        }
    }
}
