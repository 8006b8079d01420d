/*
 * Small helpers for scaling a view about a pivot, appending an input filter, showing or dismissing
 * a dialog while swallowing any exception, toggling widget visibility and replacing a color's
 * alpha.
 */
package com.obmenia.ktx.extension

import android.app.Dialog
import android.content.DialogInterface
import android.text.InputFilter
import android.view.View
import android.widget.RemoteViews
import android.widget.TextView
import androidx.annotation.ColorInt

fun View.setScale(scaleX: Float, scaleY: Float, pivotX: Float, pivotY: Float) {
    this.pivotX = pivotX
    this.pivotY = pivotY
    this.scaleX = scaleX
    this.scaleY = scaleY
}

fun TextView.addFilter(filter: InputFilter) {
    // Existing filters are kept and the new one is appended last.
    val filters = filters.toMutableList()
    filters.add(filter)
    setFilters(filters.toTypedArray())
}

fun Dialog.showSafely() {
    try {
        show()
    } catch (e: Exception) {
    }
}

fun DialogInterface.dismissSafely() {
    try {
        dismiss()
    } catch (e: Exception) {
    }
}

fun RemoteViews.setViewVisible(id: Int, visible: Boolean) {
    // Hidden views use GONE, so they take no layout space.
    this.setViewVisibility(id, if (visible) View.VISIBLE else View.GONE)
}

/**
 * Alpha is a 0 to 1 fraction replacing the color's own alpha; for example 0.5 gives 127 (0x7F) as
 * the top byte.
 */
fun @receiver:ColorInt Int.colorWithAlpha(alpha: Float) =
    this and 0xffffff or ((255 * alpha).toInt() shl 24)
