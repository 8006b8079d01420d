/*
 * Exercises update_local_notifications through MainActivity and the shadow AlarmManager. Each
 * item's timestamp, in seconds, becomes an exact wake-up alarm. Each update replaces the
 * previously scheduled set. Firing an alarm shows a system notification and sends
 * received_notification to the page. Whether exact alarms may be scheduled is switched with
 * ShadowAlarmManager.setCanScheduleExactAlarms before each update.
 */
package com.obrovan.web.action

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.obrovan.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class NotificationActionTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of the system AlarmManager, whose scheduledAlarms list the tests read.
     */
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    // Far enough ahead to be in the future on the app's clock, whatever it is.
    private val later = System.currentTimeMillis() / 1000 + 86_400

    /**
     * Wraps the given item objects in the JSON array that the action expects as data.
     */
    private fun update(main: com.obrovan.MainActivity, items: String) =
        AppTest.send(main, """{"action":"update_local_notifications","data":[$items]}""")

    @Test
    fun eachItemGetsAnExactAlarmReplacingTheEarlierSetAndFiringReachesThePage() {
        // Exact alarms are allowed, so every item gets scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val main = AppTest.startMain()
        update(main, """{"id":"n1","timestamp":$later,"title":"one"},{"id":"n2","timestamp":${later + 60},"title":"two"}""")
        // Timestamps are in seconds and trigger times in ms. An item at later plus 60 triggers at
        // (later+60)*1000.
        assertEquals(listOf(later * 1000, (later + 60) * 1000), alarms.scheduledAlarms.map { it.triggerAtMs }.sorted())
        // Each alarm is an RTC wake-up alarm that may fire while the device is idle.
        assertTrue(alarms.scheduledAlarms.all { it.getType() == AlarmManager.RTC_WAKEUP && it.isAllowWhileIdle })

        update(main, """{"id":"n3","timestamp":${later + 120},"title":"three"}""")
        // The second update cancels the alarms for n1 and n2, so only the one for n3 remains.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals((later + 120) * 1000, alarm.triggerAtMs)

        // Firing the alarm delivers the item to the page and posts a notification with its title.
        alarms.fireAlarm(alarm)
        AppTest.waitFor { AppTest.lastSent(main)?.optString("action") == "received_notification" }
        val data = AppTest.lastSent(main)!!.getJSONObject("data")
        assertEquals("n3", data.getString("id"))
        assertEquals("three", data.getString("title"))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("three", shown.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun withoutTheExactAlarmGrantNothingIsScheduledAndTheOldSetIsCleared() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val main = AppTest.startMain()
        update(main, """{"id":"n1","timestamp":$later,"title":"one"}""")
        assertEquals(1, alarms.scheduledAlarms.size)

        // With the grant withdrawn, the update schedules nothing and still cancels the earlier n1
        // alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        update(main, """{"id":"n2","timestamp":$later,"title":"two"}""")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
