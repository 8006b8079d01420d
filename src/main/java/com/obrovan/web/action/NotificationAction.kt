/*
 * Replaces the app's scheduled local notifications with the list a web page sends. Each call
 * cancels the alarm for every id saved by the previous call, schedules one exact wake-up alarm per
 * item and saves the new ids. The id set in shared preferences is the only link between calls, so
 * it must be written on every call, even when nothing is scheduled. The companion test helper
 * builds the same JSON payload from Kotlin objects and runs execute on the live main activity.
 */
package com.obrovan.web.action

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
import com.obmenia.utils.IntentUtils
import com.obmenia.utils.log.LogUtil
import com.obrovan.MainActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NotificationAction : Action("update_local_notifications") {
    override fun execute(actionRequester: ActionRequester, raw: JSONObject) {
        val context = actionRequester.activity.applicationContext
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Private preferences that hold only the id set written at the end of each call.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The page sends the whole list each time, so the alarms of the earlier list go first.
        prefs.getStringSet(PREF_KEY_IDS, null)?.forEach {
            // Only the id was stored, so the intent is rebuilt with a null title for cancelling.
            alarmManager.cancel(NotificationAlarmReceiver.createIntent(context, it, null))
        }
        // Holds the ids scheduled in this call; it stays empty when the exact-alarm grant is
        // missing.
        val ids = mutableSetOf<String>()
        // Without the grant, setExact throws a SecurityException on API 31+, so nothing is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            LogUtil.e(TAG, "[execute] canNotScheduleExactAlarms")
        } else {
            // A missing data array becomes an empty one, so the call then only cancels the old
            // alarms and saves an empty set.
            val data = raw.optJSONArray("data") ?: JSONArray()
            for (i in 0 until data.length()) {
                // Entries that are not objects are skipped and never recorded.
                val item = data.optJSONObject(i) ?: continue
                val id = item.optString("id")
                // The page sends seconds.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, item.optLong("timestamp") * 1000,
                    NotificationAlarmReceiver.createIntent(context, id, item.optString("title"))
                )
                // A set, so an id sent twice in one list is stored once, though both items were
                // scheduled.
                ids += id
            }
        }
        // Replaces the previous set, written asynchronously by apply.
        prefs.edit().putStringSet(PREF_KEY_IDS, ids).apply()
    }

    /**
     * Milliseconds here; test divides by 1000, so 1500 ms becomes 1 s and fires at 1000 ms.
     */
    data class TestNotification(val id: String, val timeInMills: Long, val title: String)

    companion object {
        private const val TAG = "NotificationAction"
        private const val PREFS_NAME = "local_notifications"
        private const val PREF_KEY_IDS = "scheduled_ids"

        /**
         * Does nothing when MainActivity.instance is null.
         */
        @Throws(JSONException::class)
        fun test(notifications: List<TestNotification>) {
            MainActivity.instance?.let { activity ->
                val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Opens the exact-alarm settings screen but does not wait for the user; execute
                // checks the grant again itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                    val intent = Intent(ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + activity.packageName))
                    IntentUtils.startActivity(activity, intent)
                }

                val dataArray = JSONArray()
                notifications.forEach { notice ->
                    val jsonObject = JSONObject()
                    jsonObject.put("id", notice.id)
                    jsonObject.put("timestamp", notice.timeInMills / 1000)
                    jsonObject.put("title", notice.title)
                    dataArray.put(jsonObject)
                }
                val rawJo = JSONObject()
                rawJo.put("data", dataArray)
                // The activity is passed as the ActionRequester, so execute reads its application
                // context.
                NotificationAction().execute(activity, rawJo)
            }
        }
    }
}
