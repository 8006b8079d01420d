package com.obrovan.web.action

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
import com.obmenia.utils.IntentUtils
import com.obrovan.MainActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The name "update_local_notifications" is the key this action is matched by.
 */
class NotificationAction : Action("update_local_notifications") {
    override fun execute(actionRequester: ActionRequester, raw: JSONObject) {
    }

    data class TestNotification(val id: String, val timeInMills: Long, val title: String)

    companion object {
        @Throws(JSONException::class)
        fun test(notifications: List<TestNotification>) {
            MainActivity.instance?.let { activity ->
                val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // From Android S, exact alarms need a user grant; this opens that settings page
                // for this package and carries on without waiting for the answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                    val intent = Intent(ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + activity.packageName))
                    IntentUtils.startActivity(activity, intent)
                }

                val dataArray = JSONArray()
                notifications.forEach { notice ->
                    val jsonObject = JSONObject()
                    jsonObject.put("id", notice.id)
                    // Milliseconds become whole seconds by integer division, e.g. 90500 ms gives
                    // 90.
                    jsonObject.put("timestamp", notice.timeInMills / 1000)
                    jsonObject.put("title", notice.title)
                    dataArray.put(jsonObject)
                }
                val rawJo = JSONObject()
                rawJo.put("data", dataArray)
                // The activity itself is passed as the requester.
                NotificationAction().execute(activity, rawJo)
            }
        }
    }
}
