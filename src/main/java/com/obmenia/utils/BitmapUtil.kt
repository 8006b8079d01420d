package com.obmenia.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

object BitmapUtil {

    /**
     * Decodes a data URL such as "data:image/png;base64,iVBOR...". Returns the bitmap and the
     * MIME type given in the URL; throws IllegalArgumentException when it holds no image.
     */
    fun createFromBase64Url(url: String): Pair<Bitmap, String> {
        val comma = url.indexOf(',')
        require(comma >= 0) { "not a data url" }
        val header = url.substring(0, comma).removePrefix("data:")
        val mimeType = header.substringBefore(';')
        val bytes = Base64.decode(url.substring(comma + 1), Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("cannot decode image: $mimeType")
        return Pair(bitmap, mimeType)
    }
}
