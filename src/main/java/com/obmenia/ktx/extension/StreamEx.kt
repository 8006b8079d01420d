/*
 * Reads a whole stream as text with the platform default charset, closing it when done.
 */
package com.obmenia.ktx.extension

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

@Throws(IOException::class)
fun InputStream.readString(): String {
    val stringBuilder = StringBuilder()
    BufferedReader(InputStreamReader(this)).use {
        var line = it.readLine()

        // Line terminators are dropped, so "a\nb" comes back as "ab".
        while (line != null) {
            stringBuilder.append(line)
            line = it.readLine()
        }
    }

    return stringBuilder.toString()
}
