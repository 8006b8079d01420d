/*
 * Exercises request_calendar_access and fetch_calendar_events through MainActivity's page bridge.
 * The permission tests grant READ_CALENDAR, or go through the rationale dialog and the system
 * prompt, and check both the reply and what the app does next. The fetch test registers
 * FakeCalendarProvider under the calendar authority. The provider returns the rows built by row()
 * in a fixed column order. The test then checks which events and recurrence instances fall inside
 * a one-week window and how their fields are converted.
 */
package com.obrovan.web.action

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import android.provider.Settings
import com.obmenia.calendarevent.CalendarEvent
import com.obmenia.elisi.elisiwrapper.R
import com.obrovan.AppTest
import com.obrovan.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CalendarActionsTest {

    /** The device calendar: answers every query with [rows] in CalendarEvent.projection order. */
    class FakeCalendarProvider : ContentProvider() {
        /**
         * Returning true lets Robolectric register the provider.
         */
        override fun onCreate() = true
        /**
         * Ignores the uri, projection, selection and sort order: every query returns all rows,
         * whose columns must follow CalendarEvent.projection. This is why row() lays its values
         * out in that order.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(CalendarEvent.projection).apply { rows.forEach { addRow(it) } }
        /**
         * The provider is query-only: inserts return null, and deletes and updates change nothing
         * and report 0 rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

        companion object {
            /**
             * Shared by every provider instance; the test sets it before the activity queries the
             * calendar.
             */
            var rows: List<Array<Any?>> = emptyList()
        }
    }

    /**
     * Grants the permission on the application shadow, so permission checks pass without any
     * dialog or prompt.
     */
    private fun grantCalendar() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR)

    /**
     * Waits until the page's last message carries the given action and returns that message.
     */
    private fun replyTo(main: MainActivity, action: String): JSONObject {
        AppTest.waitFor { AppTest.lastSent(main)?.optString("action") == action }
        return AppTest.lastSent(main)!!
    }

    /**
     * Builds one provider row in projection order. The end is start plus one HOUR. The colour
     * 0xFF112233 gives alpha 255 and red 0x11, which the fetch test asserts.
     */
    private fun row(id: String, title: String, start: Long, rRule: String? = null,
                    originalId: String? = null, status: Int? = null): Array<Any?> =
        arrayOf(id, 1L, "Local", title, start, start + HOUR, null, rRule, null, null, null, originalId,
            0, null, status, 0xFF112233.toInt())

    @Test
    fun accessGrantedRepliesTrueAndCalendarChangesReachThePage() {
        val main = AppTest.startMain()
        // Access is granted before the request, so the reply is true without any prompt.
        grantCalendar()
        AppTest.send(main, """{"action":"request_calendar_access"}""")
        assertTrue(replyTo(main, "request_calendar_access").getBoolean("data"))

        // A change notification on the events URI, after access was granted, is forwarded to the
        // page as calendar_event_change.
        main.contentResolver.notifyChange(CalendarContract.Events.CONTENT_URI, null)
        replyTo(main, "calendar_event_change")
    }

    @Test
    fun accessDeniedAtTheSystemPromptRepliesFalseAndOpensSettings() {
        // Without the grant, the app first shows its own rationale dialog. The positive button
        // then triggers the system request for READ_CALENDAR.
        val main = AppTest.startMain()
        AppTest.send(main, """{"action":"request_calendar_access"}""")
        AppTest.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        AppTest.clickDialogButton(ShadowDialog.getLatestDialog(), R.id.btn_positive)
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(main).lastRequestedPermission.requestedPermissions[0])

        // Delivers a denial for that request, as if the user refused at the system prompt.
        main.onRequestPermissionsResult(shadowOf(main).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.READ_CALENDAR), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(replyTo(main, "request_calendar_access").getBoolean("data"))
        // After the denial the app opens its own details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun fetchDeniedAtTheRationaleRepliesAnError() {
        // Fetching without permission also goes through the rationale. The negative button ends
        // with an error reply carrying the permission tip text.
        val main = AppTest.startMain()
        AppTest.send(main, """{"action":"fetch_calendar_events","data":{"startDate":0,"endDate":1}}""")
        // The rationale shows after a hop through the IO thread.
        AppTest.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        AppTest.clickDialogButton(ShadowDialog.getLatestDialog(), R.id.btn_negative)
        val reply = replyTo(main, "fetch_calendar_events")
        assertTrue(reply.getBoolean("error"))
        assertEquals(main.getString(R.string.read_calendar_permission_tip), reply.getString("error_msg"))
    }

    @Test
    fun fetchReturnsTheEventsInTheWindow() {
        // Registering under CalendarContract.AUTHORITY makes the app's calendar queries reach the
        // fake provider.
        Robolectric.setupContentProvider(FakeCalendarProvider::class.java, CalendarContract.AUTHORITY)
        FakeCalendarProvider.rows = listOf(
            row("1", "inside", T0 + DAY + NOON, status = 1),
            row("2", "after", T0 + 10 * DAY + NOON),
            // Daily from two days before the window: 3 of its 5 days fall inside.
            row("3", "daily", T0 - 2 * DAY + NOON, rRule = "FREQ=DAILY;COUNT=5"),
            // A cancelled instance of "daily" removes that day.
            row("4", "daily", T0 + DAY + NOON, originalId = "3", status = 2),
        )
        val main = AppTest.startMain()
        grantCalendar()
        // startDate and endDate are in seconds, hence the division by 1000. The window runs from
        // T0 for 7 days.
        AppTest.send(main, """{"action":"fetch_calendar_events","data":{"startDate":${T0 / 1000},"endDate":${(T0 + 7 * DAY) / 1000}}}""")
        val events = replyTo(main, "fetch_calendar_events").getJSONArray("data")

        // Row 1 at T0+DAY+NOON is inside the window, and row 2 at T0+10 DAY is after it. The daily
        // series runs from T0-2 DAY for 5 days, so T0, T0+DAY and T0+2 DAY fall inside. Row 4
        // cancels T0+DAY. That leaves ids 3_ followed by the start in ms of each remaining
        // instance, and row 4 is not listed itself.
        val got = (0 until events.length()).map { events.getJSONObject(it) }
        assertEquals(listOf("1", "3_${T0 + NOON}", "3_${T0 + 2 * DAY + NOON}"), got.map { it.getString("eventId") })
        val inside = got[0]
        assertEquals("inside", inside.getString("title"))
        // startAt comes back in seconds, while the row holds milliseconds.
        assertEquals((T0 + DAY + NOON) / 1000, inside.getLong("startAt"))
        // Status 1 in the row is reported as "confirmed".
        assertEquals("confirmed", inside.getString("status"))
        assertEquals(0x11, inside.getJSONObject("color").getInt("red"))
        assertEquals(255, inside.getJSONObject("color").getInt("alpha"))
    }

    private companion object {
        /**
         * All values are in milliseconds. NOON puts every event at midday, away from the window's
         * midnight edges.
         */
        const val HOUR = 3_600_000L
        const val NOON = 12 * HOUR
        const val DAY = 24 * HOUR
        const val T0 = 1_700_006_400_000L // a UTC midnight
    }
}
