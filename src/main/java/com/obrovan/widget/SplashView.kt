package com.obrovan.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Covers the WebView from the start of MainActivity until the page has rendered.
 */
class SplashView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    fun show() {
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }
}
