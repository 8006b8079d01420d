/*
 * Closes a possibly null resource, printing any IOException rather than propagating it.
 */
package com.obmenia.ktx.extension

import java.io.Closeable
import java.io.IOException

fun Closeable?.closeQuietly() {
    try {
        this?.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
