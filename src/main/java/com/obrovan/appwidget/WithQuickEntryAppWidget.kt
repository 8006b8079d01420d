/*
 * Renders a home-screen widget showing up to four task rows for a day, four quick-entry buttons,
 * and a date label without the year. updateAppWidget calls getTasks on an IO coroutine, then on
 * the main thread builds a RemoteViews, fills it through updateAppWidgetWithTask, and hands it to
 * AppWidgetManager. updateAppWidgetWithTask checks whether dayTime is the current day and picks
 * either the "today" or the "tomorrow" set of view ids. The companion's update sends
 * ACTION_APPWIDGET_UPDATE for every placed instance of this provider.
 */
package com.obrovan.appwidget

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.ktx.extension.setViewVisible
import com.obmenia.utils.TimeUtil
import com.obmenia.utils.log.LogUtil
import com.obrovan.appwidget.action.WidgetActionBroadcastReceiver
import com.obrovan.taskmanager.Task
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.time.Duration.Companion.days
import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WithQuickEntryAppWidget : BaseAppWidgetProvider(TAG) {

    /**
     * Returns as soon as the coroutine is launched, so the widget changes only after getTasks
     * finishes.
     */
    override fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        LogUtil.d(TAG, "[updateAppWidget] appWidgetId: $appWidgetId")

        // getTasks runs on Dispatchers.IO, and the RemoteViews are built and pushed only after the
        // switch to Main.
        CoroutineScope(Dispatchers.IO).launch {
            val tasks = getTasks(context, System.currentTimeMillis())
            withContext(Dispatchers.Main) {
                // Get the layout for the App Widget
                val views = RemoteViews(context.packageName, R.layout.app_widget_with_quick_entry)
                // The clock is read again here as dayTime, so isToday is normally true and the
                // today ids are filled.
                updateAppWidgetWithTask(context, tasks, views, System.currentTimeMillis())
                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }
    }

    /**
     * Takes the task list and dayTime from its caller, so the same RemoteViews can be filled for
     * either day.
     */
    @SuppressLint("RestrictedApi")
    fun updateAppWidgetWithTask(
        context: Context,
        tasks: List<WidgetData>,
        views: RemoteViews,
        dayTime: Long
    ) {
        // The result chooses each of the four view ids below, e.g. a dayTime on the next day
        // selects the *_tomorrow views.
        val isToday = TimeUtil.isSameDay(dayTime, System.currentTimeMillis())

        val tasksViewId = if (isToday) {
            R.id.ll_tasks_today
        } else {
            R.id.ll_tasks_tomorrow
        }
        val moreViewId = if (isToday) {
            R.id.iv_more_today
        } else {
            R.id.iv_more_tomorrow
        }
        val emptyViewId = if (isToday) {
            R.id.ll_empty_today
        } else {
            R.id.ll_empty_tomorrow
        }
        val dateViewId = if (isToday) {
            R.id.tv_date_today
        } else {
            R.id.tv_date_tomorrow
        }

        // 显示/隐藏 空白页面
        views.setViewVisible(tasksViewId, tasks.isNotEmpty())
        views.setViewVisible(emptyViewId, tasks.isEmpty())
        // 显示/隐藏 更多按钮
        val isMoreVisible = tasks.size > MAX_ITEM_COUNT
        views.setViewVisible(moreViewId, isMoreVisible)

        //region 事件入口
        views.setOnClickPendingIntent(
            R.id.tv_entry_todo,
            WidgetActionBroadcastReceiver.createClickQuickEntryPendingIntent(context, Task.Type.TODO)
        )
        views.setOnClickPendingIntent(
            R.id.tv_entry_note,
            WidgetActionBroadcastReceiver.createClickQuickEntryPendingIntent(context, Task.Type.NOTE)
        )
        views.setOnClickPendingIntent(
            R.id.tv_entry_habit,
            WidgetActionBroadcastReceiver.createClickQuickEntryPendingIntent(
                context,
                Task.Type.HABIT
            )
        )
        views.setOnClickPendingIntent(
            R.id.tv_entry_mood,
            WidgetActionBroadcastReceiver.createClickQuickEntryPendingIntent(context, Task.Type.MOOD)
        )
        //endregion

        //region 任务行
        // Task Rows
        val taskRows = (0 until MAX_ITEM_COUNT).map { TaskRowView(views, it) }
        // A row is bound for every index up to MAX_ITEM_COUNT, and getOrNull passes null to rows
        // past the end, e.g. with two tasks rows 2 and 3 receive null.
        taskRows.forEachIndexed { index, taskRow ->
            val task = tasks.getOrNull(index)
            taskRow.setData(context, task, dayTime)
        }
        //endregion

        // 点击小组件打开APP。
        views.setOnClickPendingIntent(
            R.id.ll_widget,
            WidgetActionBroadcastReceiver.createOpenAppPendingIntent(context)
        )

        //region 日期

        // 使用简短格式，不显示年
        val timeFormatter =
            DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()) as SimpleDateFormat
        // The pattern is taken before apply changes the same formatter, which
        // timeFormatterNotShowYear then refers to.
        val pattern = timeFormatter.toPattern()
        // Removes each run of y together with the non-letters next to it, e.g. "M/d/yy" becomes
        // "M/d" and "yy/M/d" becomes "M/d".
        val regex = Regex("[^a-zA-Z]*y+[^a-zA-Z]*")
        val timeFormatterNotShowYear = timeFormatter.apply {
            applyPattern(pattern.replace(regex, ""))
        }
        // The label is based on the clock rather than dayTime, and the tomorrow case adds
        // 86,400,000 ms.
        val baseDayTime = if (isToday) {
            System.currentTimeMillis()
        } else {
            System.currentTimeMillis() + 1.days.toLong(DurationUnit.MILLISECONDS)
        }
        views.setTextViewText(dateViewId, timeFormatterNotShowYear.format(baseDayTime))
        //endregion
    }

    companion object {
        /**
         * Number of row views bound, and the count above which the more view is shown.
         */
        private const val MAX_ITEM_COUNT = 4
        private const val TAG = "WithQuickEntryAppWidget"

        /**
         * 刷新小组件: 指定全部 appWidget id. 所有 widget.onUpdate() 都会被调用.
         */
        fun update(context: Context) {
            // Holds every placed instance of this provider, and is an empty array when none are
            // placed.
            val appWidgetIds =
                AppWidgetManager.getInstance(context).getAppWidgetIds(
                    ComponentName(
                        context,
                        WithQuickEntryAppWidget::class.java
                    )
                )
            // The explicit component sends the broadcast only to this provider class.
            Intent(context, WithQuickEntryAppWidget::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            }.also { context.sendBroadcast(it) }
        }
    }
}
