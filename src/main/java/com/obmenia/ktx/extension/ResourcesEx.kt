/*
 * Converts between pixels and density-independent units using the display density.
 */
package com.obmenia.ktx.extension

import android.content.res.Resources
import androidx.annotation.DimenRes

/**
 * Pixels are truncated first, so 10.5px at density 2 gives 5.0.
 */
fun Resources.getDimensionInDp(@DimenRes id: Int): Float =
    getDimensionPixelOffset(id) / displayMetrics.density


fun Resources.dp2Px(dp: Int): Float =
    (dp * displayMetrics.density)
