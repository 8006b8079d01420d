/*
 * Widget provider that lists today's tasks. Each update loads rows on an IO coroutine, then on the
 * main thread builds a fresh RemoteViews, fills the date header, the empty state and up to
 * MAX_ITEM_COUNT rows, and pushes it for that id. createUpdateIntent and update start the same
 * path by broadcasting the standard update action to every instance.
 */
package com.obrovan.appwidget

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.utils.log.LogUtil
import com.obrovan.appwidget.action.WidgetActionBroadcastReceiver
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implementation of App Widget functionality.
 */
class ElisiAppWidget : BaseAppWidgetProvider(TAG) {

    override fun updateAppWidget(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int
    ) {
        LogUtil.d(TAG, "[updateAppWidget] appWidgetId: $appWidgetId")
        // Only loading runs off the main thread; building and pushing the views switches back to
        // Main.
        CoroutineScope(Dispatchers.IO).launch {
            val tasks = getTasks(context, System.currentTimeMillis())
            withContext(Dispatchers.Main) {
                // Construct the RemoteViews object
                val views = RemoteViews(context.packageName, R.layout.elisi_app_widget)
                updateAppWidgetWithTask(context, tasks, views)
                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun updateAppWidgetWithTask(context: Context, tasks: List<WidgetData>, views: RemoteViews) {
        views.setOnClickPendingIntent(
            R.id.ll_widget,
            WidgetActionBroadcastReceiver.createOpenAppPendingIntent(context)
        )
        var format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
        format = format as SimpleDateFormat
        var pattern = format.toPattern()
        // Removes the year and its adjoining separators from the locale's short pattern, so M/d/yy
        // becomes M/d and dd.MM.yy becomes dd.MM.
        pattern = pattern.replace("[^a-zA-Z]*y+[^a-zA-Z]*".toRegex(), "")
        format.applyPattern(pattern)
        views.setTextViewText(R.id.tv_date_today, format.format(Date()))
        if (tasks.isEmpty()) {
            views.setViewVisibility(R.id.ll_empty_today, View.VISIBLE)
            views.setViewVisibility(R.id.ll_tasks_today, View.GONE)
        } else {
            views.setViewVisibility(R.id.ll_empty_today, View.GONE)
            views.setViewVisibility(R.id.ll_tasks_today, View.VISIBLE)

            // With 6 tasks, rows 0 to 3 are filled and the more marker shows; with exactly 4 tasks
            // it stays hidden.
            views.setViewVisible(R.id.iv_more_today, tasks.size > MAX_ITEM_COUNT)

            val rowViews = mutableListOf<TaskRowView>()
            // All four slots are always bound, and slots past the end of the list get null and are
            // hidden.
            for (i in 0 until MAX_ITEM_COUNT) {
                rowViews.add(TaskRowView(views, i))
            }
            // Passing the current time makes every row use the _today view ids.
            rowViews.forEachIndexed { index, taskRowView ->
                taskRowView.setData(context, tasks.getOrNull(index), System.currentTimeMillis())
            }
        }
    }

    companion object {

        private const val TAG = "ElisiAppWidget"

        const val MAX_ITEM_COUNT = 4

        /**
         * Builds an explicit broadcast carrying every current instance id of this provider, so
         * onUpdate receives them all.
         */
        fun createUpdateIntent(context: Context): Intent {
            val ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, ElisiAppWidget::class.java))
            //now update all widgets
            return Intent(context, ElisiAppWidget::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
        }

        fun update(context: Context) {
            context.sendBroadcast(createUpdateIntent(context))
        }
    }
}

/**
 * Hidden views use GONE rather than INVISIBLE, so they take no layout space.
 */
internal fun RemoteViews.setViewVisible(id: Int, visible: Boolean) {
    setViewVisibility(id, if (visible) View.VISIBLE else View.GONE)
}
