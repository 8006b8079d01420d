/*
 * Frame layout that replaces the system window insets it receives: left and right become zero, top
 * becomes the stored system bar top, and bottom becomes the keyboard height plus the stored system
 * bar bottom. setFullscreen refreshes the stored sizes from the activity's decor view and requests
 * a new inset pass. That pass reaches both inset callbacks. Becoming visible repeats setFullscreen
 * with the last mode.
 */
package com.obrovan.widget

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.WindowInsets
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.obmenia.utils.log.LogUtil

class WindowInsetsFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {
    /**
     * Top and bottom system bar sizes in pixels, read by both inset callbacks; both stay zero in
     * fullscreen mode or while root insets are unavailable.
     */
    private var extraPaddingTop: Int = 0
    private var extraPaddingBottom: Int = 0
    private var fullscreen = false

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) {
            setFullscreen(fullscreen)
        }
    }

    /**
     * Sets whether this layout draws fullscreen. When not fullscreen, the system bar
     * insets are applied as extra top and bottom padding.
     */
    fun setFullscreen(fullscreen: Boolean) {
        LogUtil.d(TAG, "[setFullscreen] fullscreen: $fullscreen")
        this.fullscreen = fullscreen

        // The context must be an Activity or this cast throws; root insets are null while the
        // decor view is detached, which leaves both extras at zero.
        val rootWindowInsets = (context as Activity).window.decorView.let(ViewCompat::getRootWindowInsets)

        if (fullscreen) {
            extraPaddingTop = 0
            extraPaddingBottom = 0
        } else {
            val insets = rootWindowInsets?.getInsets(WindowInsetsCompat.Type.systemBars())
            extraPaddingTop = insets?.top ?: 0
            extraPaddingBottom = insets?.bottom ?: 0
        }
        LogUtil.d(TAG, "[setFullscreen] fullscreen: $fullscreen, extraPaddingTop: $extraPaddingTop, extraPaddingBottom: $extraPaddingBottom")
        // Without this request, the new extras would only apply on the next inset dispatch.
        requestApplyInsets()
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun fitSystemWindows(insets: Rect): Boolean {
        LogUtil.d(TAG, "[fitSystemWindows]")

        val rootWindowInsets = (context as Activity).window.decorView.let(ViewCompat::getRootWindowInsets)
        val imeBottom = rootWindowInsets?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0

        insets.left = 0
        insets.top = extraPaddingTop
        insets.right = 0
        // Example: not fullscreen, a 48 px navigation bar and an 800 px keyboard give bottom 848;
        // with the keyboard hidden it is 48.
        insets.bottom = imeBottom + extraPaddingBottom

        return super.fitSystemWindows(insets)
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        LogUtil.d(TAG, "[onApplyWindowInsets]")

        val rootWindowInsets = (context as Activity).window.decorView.let(ViewCompat::getRootWindowInsets)
        val imeBottom = rootWindowInsets?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0

        // Hands the same values as fitSystemWindows to the default handling, in place of the
        // incoming system window insets.
        return super.onApplyWindowInsets(
            insets.replaceSystemWindowInsets(0, extraPaddingTop, 0, imeBottom + extraPaddingBottom),
        )
    }

    companion object {
        private const val TAG = "WindowInsetsFrameLayout"
    }
}
