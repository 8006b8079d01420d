package com.obmenia.utils

import android.content.ClipboardManager
import android.content.Context

object ClipboardUtil {

    /**
     * The first item of the primary clip as text, or null when the clipboard is empty.
     */
    fun readText(context: Context): String? {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip ?: return null
        if (clip.itemCount == 0) {
            return null
        }
        return clip.getItemAt(0).coerceToText(context)?.toString()
    }
}
