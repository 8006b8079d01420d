/*
 * Widget row for one task; tickCount and ticking are mutable, and the other fields are fixed.
 */
package com.obrovan.appwidget

import com.obrovan.taskmanager.Task

data class WidgetData(
    val id: String,
    val title: String,
    val date: String,
    val type: Task.Type,
    var tickCount: Int,
    val targetTickCount: Int,
    var ticking: Boolean = false
)
