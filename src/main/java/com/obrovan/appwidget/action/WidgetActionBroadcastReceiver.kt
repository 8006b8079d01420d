/*
 * Builds the PendingIntents an app widget uses and handles the broadcasts they send back. Three
 * kinds exist: opening MainActivity, opening it with a quick-entry task type, and a task click
 * that broadcasts to this receiver. The task-click intent carries the task as JSON, its type name
 * and the widget's time. On receipt, onReceive checks those extras, then moves to an IO coroutine
 * where completeTask parses the JSON into WidgetData and passes it to
 * WidgetDataManager.completeTaskByWidget on the main scope. Parse failures and exceptions are only
 * logged.
 */
package com.obrovan.appwidget.action

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.obmenia.utils.JsonUtil
import com.obmenia.utils.log.LogUtil
import com.obrovan.MainActivity
import com.obrovan.appwidget.WidgetData
import com.obrovan.appwidget.WidgetDataManager
import com.obrovan.model.ElisiDate
import com.obrovan.repository.UserInfoRepository
import com.obrovan.taskmanager.Task
import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class WidgetActionBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "WidgetActionBroadcastReceiver"
        private const val EXTRA_KEY_ACTION = "EXTRA_KEY_ACTION"
        private const val EXTRA_KEY_WIDGET_TIME = "EXTRA_KEY_WIDGET_TIME"
        private const val EXTRA_KEY_TASK_TYPE = "EXTRA_KEY_TASK_TYPE"
        private const val EXTRA_KEY_TASK_DETAIL = "EXTRA_KEY_TASK_DETAIL"
        private const val ACTION_CLICK_TASK = "ACTION_CLICK_TASK"

        fun createOpenAppPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, MainActivity::class.java)
            return PendingIntent.getActivity(
                context,
                200,
                intent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /**
         * Intents that differ only in extras match, so the request code picks the PendingIntent,
         * and FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code.
         */
        fun createClickTaskPendingIntent(context: Context, task: WidgetData, widgetTime: Long): PendingIntent {
            val intent = Intent(context, WidgetActionBroadcastReceiver::class.java).apply {
                putExtra(EXTRA_KEY_ACTION, ACTION_CLICK_TASK)
                putExtra(EXTRA_KEY_TASK_DETAIL, Gson().toJson(task))
                putExtra(EXTRA_KEY_WIDGET_TIME, widgetTime)
                putExtra(EXTRA_KEY_TASK_TYPE, task.type.name)
            }

            val date = ElisiDate.from(widgetTime)
            // Habits and periods repeat, so their request code also depends on the widget's date
            val taskRequestId = when (task.type) {
                Task.Type.HABIT, Task.Type.PERIOD -> {
                    "${task.id}_${date.year}-${date.week}-${date.day}"
                }
                else -> {
                    "${task.id}"
                }
            }
            // The same string always hashes to the same code; e.g. a non-repeating task with id 7
            // gives "7".hashCode() = 55 on every render, so re-rendering it updates the same
            // PendingIntent.
            val requestCode = taskRequestId.hashCode()
            return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        fun createClickQuickEntryPendingIntent(context: Context, type: Task.Type): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                putExtra("EXTRA_KEY_QUICK_TYPE", type.name)
            }
            // Extras don't make PendingIntents distinct, so each type gets a request code of its
            // own, apart from createOpenAppPendingIntent's 200.
            return PendingIntent.getActivity(
                context,
                201 + type.ordinal,
                intent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }



    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        val action = intent?.getStringExtra(EXTRA_KEY_ACTION)
        // A missing time falls back to 0, which the guard below rejects.
        val widgetTime = intent?.getLongExtra(EXTRA_KEY_WIDGET_TIME, 0L) ?: 0L
        // find yields null for an absent or unknown type name, which also makes the guard skip the
        // click.
        val taskType = intent?.getStringExtra(EXTRA_KEY_TASK_TYPE).let { typeName ->
            Task.Type.values().find { it.name == typeName }
        }
        val taskInStr = intent?.getStringExtra(EXTRA_KEY_TASK_DETAIL)

        LogUtil.i(
            TAG,
            "WidgetActionBroadcastReceiver action: $action, widgetTime: $widgetTime, taskType: $taskType, taskDetail: $taskInStr"
        )

        when (action) {
            ACTION_CLICK_TASK -> {
                // Only a click with a positive time, a known type and non-empty JSON goes on to
                // completion; other actions and incomplete clicks are logged and ignored.
                if (widgetTime > 0 && taskType != null && !taskInStr.isNullOrEmpty()) {
                    // The work runs off the main thread, and onReceive returns without waiting for
                    // it.
                    CoroutineScope(Dispatchers.IO).launch {
                        val taskInStr = intent?.getStringExtra(EXTRA_KEY_TASK_DETAIL)
                        completeTask(context, taskType, taskInStr ?: "", widgetTime)
                    }
                }
            }
        }
    }

    /**
     * Login state is read here only for the log line; it does not change what happens.
     */
    private fun completeTask(context: Context, taskType: Task.Type, taskInStr: String, widgetTime: Long) {
        val isLogin = UserInfoRepository.isLogin()
        LogUtil.i(TAG, "[completeTask] taskType: $taskType, taskInStr: $taskInStr, widgetTime: $widgetTime, login: $isLogin")
        try {
            val task = JsonUtil.fromJson(taskInStr, WidgetData::class.java)
            // A null parse result ends the click without completing anything.
            if (task == null) {
                LogUtil.e(TAG, "[completeTask] parse error: $taskInStr")
                return
            }

            // Completion is launched on the main dispatcher, after parsing has run on the IO
            // thread.
            MainScope().launch {
                WidgetDataManager.completeTaskByWidget(context, task, widgetTime)
            }
        } catch (e: Exception) {
            // Any exception from parsing or launching is logged with the raw JSON and swallowed.
            LogUtil.e(TAG, "[completeTask] error taskInStr: $taskInStr", e)
        }
    }
}
