/*
 * Shared base for the home-screen widget providers. The platform's enable, disable and update
 * callbacks all call UpdateAppWidgetUtil.startOrStop. onUpdate first has the subclass render each
 * requested widget id, then starts a data refresh. Subclasses read rows through getTasks, which
 * reads WidgetDataManager, and draw each row with TaskRowView, which finds its view ids by name
 * from the row index and the day.
 */
package com.obrovan.appwidget

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.ktx.extension.setViewVisible
import com.obmenia.utils.AppContext
import com.obmenia.utils.TimeUtil
import com.obmenia.utils.log.LogUtil
import com.obrovan.appwidget.action.WidgetActionBroadcastReceiver
import com.obrovan.taskmanager.Task
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

abstract class BaseAppWidgetProvider(val tag: String) : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        UpdateAppWidgetUtil.startOrStop()
    }

    override fun onDisabled(context: Context) {
        UpdateAppWidgetUtil.startOrStop()
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        LogUtil.d(tag, "[onUpdate]")

        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
        // The refresh is launched only after every id has been handed to the subclass for
        // rendering.
        syncIfNeeded(context)
        UpdateAppWidgetUtil.startOrStop()
    }

    private fun syncIfNeeded(context: Context) {
        // A new main-thread coroutine scope runs the refresh, so onUpdate returns without waiting
        // for it. The refresh is tagged WIDGET_ON_UPDATE as its source.
        MainScope().launch {
            WidgetDataManager.refresh(context, RefreshFrom.WIDGET_ON_UPDATE)
        }
    }

    /**
     * onUpdate calls this once per id. The base never pushes views itself, so implementations must
     * give their RemoteViews to appWidgetManager.
     */
    abstract fun updateAppWidget(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int
    )

    companion object {
        // The context argument is not used. Rows come only from WidgetDataManager.getData for the
        // given day time in milliseconds.
        fun getTasks(context: Context, dayTime: Long): List<WidgetData> =
            WidgetDataManager.getData(dayTime)

        // 计算有几个桌面小部件
        val widgetCount: Int get() {
            // This counts instances of three provider classes, each queried by its ComponentName,
            // and it is recomputed on every read. For example, one ElisiAppWidget, two
            // TodayAndTomorrowAppWidget and none of the third give 3.
            val appWidgetManager = AppWidgetManager.getInstance(AppContext.appContext)
            val appWidgetIds = mutableListOf<Int>()
            appWidgetIds.addAll(
                appWidgetManager.getAppWidgetIds(
                    ComponentName(
                        AppContext.appContext,
                        ElisiAppWidget::class.java
                    )
                ).toList()
            )
            appWidgetIds.addAll(
                appWidgetManager.getAppWidgetIds(
                    ComponentName(
                        AppContext.appContext,
                        TodayAndTomorrowAppWidget::class.java
                    )
                ).toList()
            )
            appWidgetIds.addAll(
                appWidgetManager.getAppWidgetIds(
                    ComponentName(
                        AppContext.appContext,
                        WithQuickEntryAppWidget::class.java
                    )
                ).toList()
            )
            return appWidgetIds.size
        }
    }

    /**
     * Binds one WidgetData into one slot of a shared RemoteViews; index picks which slot's views
     * are changed.
     */
    class TaskRowView(
        private val views: RemoteViews,
        private val index: Int
    ) {

        fun setData(context: Context, task: WidgetData?, dayTime: Long) {
            // dayTime only decides today versus tomorrow. Any day other than the current calendar
            // day uses the tomorrow ids.
            val isToday = TimeUtil.isSameDay(dayTime, System.currentTimeMillis())
            // Index 2 on today gives the suffix 2_today, so the ids are ll_row_2_today,
            // iv_row_2_today and tv_row_2_today.
            val suffix = index.toString() + if (isToday) "_today" else "_tomorrow"

            @SuppressLint("DiscouragedApi")
            val resIdLayoutRow =
                context.resources.getIdentifier("ll_row_$suffix", "id", context.packageName)

            @SuppressLint("DiscouragedApi")
            val resIdImageViewTicking =
                context.resources.getIdentifier("iv_row_$suffix", "id", context.packageName)

            @SuppressLint("DiscouragedApi")
            val resIdTextViewTitle =
                context.resources.getIdentifier("tv_row_$suffix", "id", context.packageName)

            // The count id inserts _count_ after the first underscore of the suffix, so 2_today
            // gives tv_row_2_count_today.
            @SuppressLint("DiscouragedApi")
            val resIdTextViewHabitCount =
                context.resources.getIdentifier("tv_row_" + suffix.replaceFirst("_", "_count_"), "id", context.packageName)
            // A null task, such as slot 3 when only 2 tasks exist, hides the whole row.
            if (task == null) {
                views.setViewVisible(resIdLayoutRow, false)
            } else {
                views.setViewVisible(resIdLayoutRow, true)
                // The click carries a moment in the row's day: now for today, or now plus
                // 86,400,000 ms (one day) for tomorrow.
                val clickTime =
                    if (isToday) {
                        System.currentTimeMillis()
                    } else {
                        System.currentTimeMillis() + 1.days.inWholeMilliseconds
                    }
                views.setOnClickPendingIntent(
                    resIdLayoutRow,
                    WidgetActionBroadcastReceiver.createClickTaskPendingIntent(
                        context,
                        task,
                        clickTime
                    )
                )

                views.setTextViewText(resIdTextViewTitle, task.title)
                // The default title color is set on every bind; only a ticked non-habit task
                // overrides it below.
                views.setTextColor(resIdTextViewTitle, -0xc7c7c8)

                if (task.type == Task.Type.HABIT) {
                    val tickCount = task.tickCount
                    if (tickCount > 0) {
                        views.setTextViewText(resIdTextViewHabitCount, tickCount.toString())
                    } else {
                        views.setTextViewText(resIdTextViewHabitCount, null)
                    }
                    views.setImageViewResource(resIdImageViewTicking, R.drawable.ic_app_widget_habit)
                } else {
                    views.setTextViewText(resIdTextViewHabitCount, null)
                    if (task.ticking) {
                        views.setImageViewResource(resIdImageViewTicking, R.drawable.ic_todo_done)
                        views.setTextColor(resIdTextViewTitle, -0x39393a)
                    } else {
                        views.setImageViewResource(
                            resIdImageViewTicking,
                            R.drawable.ic_app_widget_todo
                        )
                    }
                }
            }
        }
    }
}
