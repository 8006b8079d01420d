@file:JvmName("ElisiAppWidgetKt")

package com.obrovan.appwidget

import android.view.View
import android.widget.RemoteViews

/**
 * GONE rather than INVISIBLE, so a hidden view frees its space.
 */
internal fun RemoteViews.setViewVisible(id: Int, visible: Boolean) {
    setViewVisibility(id, if (visible) View.VISIBLE else View.GONE)
}
