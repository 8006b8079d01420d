/*
 * Names the source of a widget data refresh; onUpdate passes WIDGET_ON_UPDATE.
 */
package com.obrovan.appwidget

enum class RefreshFrom {

    ACTIVITY_RESUME,

    ACTIVITY_PAUSE,

    WIDGET_ON_UPDATE,

    AUTO
}
