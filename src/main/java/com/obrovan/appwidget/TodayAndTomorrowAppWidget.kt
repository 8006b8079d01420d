/*
 * Renders a home-screen widget that shows up to four tasks for today and up to four for tomorrow.
 * The companion update() broadcasts ACTION_APPWIDGET_UPDATE to this provider for every widget id
 * it currently has. updateAppWidget loads both task lists on an IO thread, then switches to Main
 * and fills a single RemoteViews. It does this by calling updateAppWidgetWithTask twice, once per
 * day, and then pushes the result to the given widget id.
 */
package com.obrovan.appwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.ktx.extension.setViewVisible
import com.obmenia.utils.log.LogUtil
import com.obrovan.appwidget.action.WidgetActionBroadcastReceiver
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TodayAndTomorrowAppWidget : BaseAppWidgetProvider(TAG) {
    companion object {
        private const val TAG = "TodayAndTomorrowAppWidget"

        /**
         * Caps the number of visible rows; for example, seven tasks show rows 0 to 3 plus the
         * "more" icon.
         */
        private const val MAX_ITEM_COUNT = 4

        fun update(context: Context) {
            val widgetProvider =
                ComponentName(context, TodayAndTomorrowAppWidget::class.java)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // If no widget of this provider is placed, this array is empty and the broadcast
            // carries no ids.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(widgetProvider)

            val updateIntent =
                Intent(context, TodayAndTomorrowAppWidget::class.java)
            updateIntent.action =
                AppWidgetManager.ACTION_APPWIDGET_UPDATE
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            context.sendBroadcast(updateIntent)
        }
    }

    override fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        LogUtil.d(TAG, "[updateAppWidget] appWidgetId: $appWidgetId")
        // Both lists are loaded before anything is drawn, so the two halves of the widget are
        // always pushed together in one RemoteViews.
        CoroutineScope(Dispatchers.IO).launch {
            val todayTaskList = getTasks(context, System.currentTimeMillis())
            // Tomorrow is now plus exactly 86,400,000 ms, not the next calendar midnight.
            val tomorrowTaskList = getTasks(context, System.currentTimeMillis() + 1.days.inWholeMilliseconds)

            withContext(Dispatchers.Main) {
                val views = RemoteViews(context.packageName, R.layout.app_widget_today_and_tomorrow)
                updateAppWidgetWithTask(context, todayTaskList, views, today = true)
                updateAppWidgetWithTask(context, tomorrowTaskList, views, today = false)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }
    }

    /**
     * Only writes into views; the caller must apply them through AppWidgetManager. The today flag
     * selects which half's view ids get written.
     */
    fun updateAppWidgetWithTask(context: Context, taskList: List<WidgetData>, views: RemoteViews, today: Boolean) {
        val llTasksId: Int
        val ivMoreId: Int
        val llEmptyId: Int
        val tvDateId: Int
        if (today) {
            llTasksId = R.id.ll_tasks_today
            ivMoreId = R.id.iv_more_today
            llEmptyId = R.id.ll_empty_today
            tvDateId = R.id.tv_date_today
        } else {
            llTasksId = R.id.ll_tasks_tomorrow
            ivMoreId = R.id.iv_more_tomorrow
            llEmptyId = R.id.ll_empty_tomorrow
            tvDateId = R.id.tv_date_tomorrow
        }

        // Exactly one of the task list or the empty placeholder is shown.
        views.setViewVisible(llTasksId, taskList.isNotEmpty())
        views.setViewVisible(llEmptyId, taskList.isEmpty())

        views.setViewVisible(ivMoreId, taskList.size > MAX_ITEM_COUNT)

        val taskRowViewList = mutableListOf<TaskRowView>()
        // All four rows are always built; rows past the end of the list get a null task, so with
        // two tasks rows 2 and 3 receive null.
        for (index in 0 until MAX_ITEM_COUNT) {
            taskRowViewList.add(TaskRowView(views, index))
        }

        val dateTimeInMillis = if (today) {
            System.currentTimeMillis()
        } else {
            System.currentTimeMillis() + 1.days.inWholeMilliseconds
        }

        taskRowViewList.forEachIndexed { index, taskRowView ->
            val taskData = taskList.getOrNull(index)
            taskRowView.setData(
                context = context,
                task = taskData,
                dayTime = dateTimeInMillis,
            )
        }

        // The same open-app click target is set on each of the two calls.
        views.setOnClickPendingIntent(
            R.id.ll_widget,
            WidgetActionBroadcastReceiver.createOpenAppPendingIntent(context = context)
        )

        // Short locale date format with the year part stripped out
        val sdf = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()) as SimpleDateFormat
        val pattern = sdf.toPattern()
        // Removes the year letters together with any adjacent separators, so "M/d/yy" becomes
        // "M/d" and "dd.MM.yy" becomes "dd.MM".
        val newPattern = pattern.replace(Regex("[^a-zA-Z]*y+[^a-zA-Z]*"), "")
        sdf.applyPattern(newPattern)
        // The clock is read again here, so this value can differ by a few milliseconds from
        // dateTimeInMillis.
        val dateTextTimeInMillis = if (today) {
            System.currentTimeMillis()
        } else {
            System.currentTimeMillis() + 1.days.inWholeMilliseconds
        }
        views.setTextViewText(
            tvDateId,
            sdf.format(dateTextTimeInMillis)
        )
    }
}
