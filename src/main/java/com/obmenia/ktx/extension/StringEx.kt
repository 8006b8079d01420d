/*
 * One helper turns backslash-u escapes into characters; the other takes the last path segment of a
 * URI string; both fall back instead of throwing.
 */
package com.obmenia.ktx.extension

import java.net.URI

fun String.unescapeUnicode(): String {
    try {
        if (this.indexOf("\\u") == -1) return this

        val sb = StringBuilder()
        val length = this.length
        var i = 0
        while (i < length) {
            if (i + 1 < length && this[i] == '\\' && this[i + 1] == 'u' && i + 5 < length) {
                try {
                    val escapedHex = this.substring(i + 2, i + 6)
                    sb.append(escapedHex.toInt(16).toChar())
                    i += escapedHex.length + 2
                    continue
                } catch (e: NumberFormatException) {
                    sb.append(this[i++])
                    continue
                }
            } else {
                sb.append(this[i])
            }
            i++
        }

        return sb.toString()
    } catch (e: Exception) {
        return this
    }
}

val String.lastPathSegment: String? get() {
    val uri = try {
        URI(this)
    } catch (e: Exception) {
        return null
    }

    // An opaque URI such as a mail link has no path.
    var path = uri.path ?: return null
    // A trailing slash is trimmed so "/a/b/" yields "b"; a bare "/" becomes empty, and a path with
    // no slash such as "a" gives null.
    if (path.endsWith('/')) {
        path = path.substring(0, path.length - 1)
    }

    val i = path.lastIndexOf('/')
    return if (path.isEmpty() || i == -1) null else path.substring(i + 1)
}
