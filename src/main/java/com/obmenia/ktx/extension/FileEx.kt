/*
 * Guesses a MIME type from the file name's extension alone; the result may be null.
 */
package com.obmenia.ktx.extension

import java.io.File
import java.net.URLConnection

fun File.mediaType() =
    URLConnection.guessContentTypeFromName(name)
