/*
 * Redraws the app widgets and keeps a daily refresh scheduled while any widget exists. update runs
 * one coroutine at a time on the IO dispatcher, tracks it in updateJob, and redraws the three
 * widget types in turn. startOrStop either schedules the next refresh or cancels it. The refresh
 * uses an exact alarm unless WITH_WORK_MANAGER is set, and createAlarmIntent rebuilds the same
 * PendingIntent for both scheduling and cancelling. showNoAlarmPermissionIfNeeded asks for exact
 * alarm access, throttled by a timestamp kept in MMKV.
 */
package com.obrovan.appwidget

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.utils.AppContext
import com.obmenia.utils.IntentUtils
import com.obmenia.utils.TimeUtil
import com.obmenia.utils.log.LogUtil
import com.obrovan.widget.CustomDialog
import com.tencent.mmkv.MMKV
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object UpdateAppWidgetUtil {

    private const val TAG = "UpdateAppWidgetUtil"
    private const val WITH_WORK_MANAGER = false
    private const val REQUEST_CODE = 112341

    /**
     * Calls that arrive while the previous update coroutine is still active are dropped, not
     * queued, so a burst of calls within the one-second delay gives a single redraw.
     */
    fun update(context: Context, from: String, delayToUpdate: Boolean = true) {
        if (updateJob?.isActive == true) {
            LogUtil.d(TAG, "[update] from: $from, updating: true")
            return
        }

        LogUtil.d(TAG, "[update] from: $from, updating: false")
        updateJob = CoroutineScope(Dispatchers.IO).launch {
            if (delayToUpdate) {
                delay(1000)
            }

            ElisiAppWidget.update(context)
            TodayAndTomorrowAppWidget.update(context)
            WithQuickEntryAppWidget.update(context)
        }
    }

    fun startOrStop() {
        val count = BaseAppWidgetProvider.widgetCount
        LogUtil.i(TAG, "[startOrStop] count: %s", count)
        // A count of zero or below cancels any pending refresh, and any positive count schedules
        // it again.
        if (count <= 0) {
            stop()
        } else {
            start()
        }
    }

    // Asks for the exact alarm permission, at most once every three days
    fun showNoAlarmPermissionIfNeeded(activity: Activity) {
        val count = BaseAppWidgetProvider.widgetCount
        if (count <= 0) {
            return
        }

        val alarmManager = AppContext.getAppContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!alarmManager.canScheduleExactAlarms()) {
                val lastShowTime = MMKV.defaultMMKV().decodeLong(PREF_KEY_LAST_SHOW_PERMISSION_DIALOG_TIME, 0L)
                // abs keeps the three-day wait also when the clock was moved back; for example, a
                // stored time on day 10 blocks the dialog until day 13.
                if (abs(System.currentTimeMillis() - lastShowTime) < 3L * 24 * 60 * 60 * 1000) {
                    return
                }
                // The time is saved before the dialog shows, so pressing cancel still starts a new
                // wait.
                MMKV.defaultMMKV().encode(PREF_KEY_LAST_SHOW_PERMISSION_DIALOG_TIME, System.currentTimeMillis())

                CustomDialog(activity)
                    .setMessage(activity.resources.getString(R.string.set_alarm_permission_tip))

                    .setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
                    .setPositiveButton(R.string.ok) { dialog, which ->
                        dialog.dismiss()
                        val intent =
                            Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:${activity.packageName}")
                            )
                        IntentUtils.startActivity(activity, intent)
                    }
                    .show()
            }
        }
    }

    private fun start() {
        LogUtil.i(TAG, "[start]")

        if (WITH_WORK_MANAGER) {
            startWithWorkManager()
        } else {
            startWithAlarm()
        }
    }

    private fun startWithAlarm() {
        val alarmManager = AppContext.getAppContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Without exact alarm access no alarm is set at all, so nothing is scheduled until
            // start runs again with the permission granted.
            if (!alarmManager.canScheduleExactAlarms()) {
                LogUtil.e(TAG, "[startWithAlarm] canNotScheduleExactAlarms")
                return
            }
        }

        // The trigger time is TimeUtil.dayStartTime of the moment one day ahead; for example, a
        // call at 15:00 passes 15:00 of the next day.
        val time = TimeUtil.dayStartTime(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1))
        LogUtil.i(TAG, "[startWithAlarm] triggerAt: %s", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(time))

        // setExact fires once, and setting it again with an equal PendingIntent replaces the
        // earlier alarm instead of adding a second one.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, createAlarmIntent())
    }

    private fun createAlarmIntent(): PendingIntent {
        // The fixed request code and intent let stop cancel exactly the alarm that startWithAlarm
        // set.
        return PendingIntent.getBroadcast(
            AppContext.getAppContext(),
            REQUEST_CODE,
            ElisiAppWidget.createUpdateIntent(AppContext.getAppContext()),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun startWithWorkManager() {
        LogUtil.i(TAG, "[startWithWorkManager]")

        val time = TimeUtil.dayStartTime(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1))

        // REPLACE resets the schedule on each call, and the initial delay matches the alarm path's
        // trigger time.
        val request = PeriodicWorkRequest.Builder(UpdateAppWidgetTask::class.java, 1, TimeUnit.DAYS)
            .setInitialDelay(time - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
            .build()

        WorkManager.getInstance(AppContext.getAppContext())
            .enqueueUniquePeriodicWork("UpdateAppWidgetTask", ExistingPeriodicWorkPolicy.REPLACE, request)
    }

    private fun stop() {
        LogUtil.i(TAG, "[stop]")
        val alarmManager = AppContext.getAppContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Both mechanisms are cancelled, whichever one start chose.
        alarmManager.cancel(createAlarmIntent())
        WorkManager.getInstance(AppContext.getAppContext()).cancelUniqueWork("UpdateAppWidgetTask")
    }

    private const val PREF_KEY_LAST_SHOW_PERMISSION_DIALOG_TIME = "LAST_SHOW_ALARM_PERMISSION_DIALOG_TIME"

    private var updateJob: Job? = null
}
