package com.obrovan.appwidget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.utils.PreferenceUtil
import com.obrovan.AppTest
import com.obrovan.MainActivity
import com.obrovan.MainApplication
import com.obrovan.repository.UserInfoRepository
import com.tencent.mmkv.MMKV
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stub.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app: MainApplication = RuntimeEnvironment.getApplication() as MainApplication
    private val widgets: ShadowAppWidgetManager get() = shadowOf(AppWidgetManager.getInstance(app))
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val servers = mutableListOf<BackendServer>()

    private val day = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    private val today = day.format(System.currentTimeMillis())
    private val tomorrow = day.format(System.currentTimeMillis() + 24 * 60 * 60 * 1000L)
    private val docs = """
        {"id": "todo-1", "docType": "task", "title": "Buy milk", "date": "$today"},
        {"id": "habit-1", "docType": "habit", "name": "Drink water", "perDay": 3, "records": {"$today": {"value": 1}}}"""

    @Before
    fun setUp() {
        // Debug logging (which lets HttpTask read server_url) is set up by the app's own start.
        app.initApplication()
        // These objects live for the whole test JVM: a refresh or redraw cut off when an earlier test
        // ended (its looper is reset) would leave them busy for good, dropping every later one.
        ReflectionHelpers.setField(WidgetDataManager, "refreshing", false)
        ReflectionHelpers.setField(UpdateAppWidgetUtil, "updateJob", null)
        // Android hands an explicit broadcast to its component only; Robolectric also to every receiver
        // whose filter has the action, so one provider's update would redraw the others' ids.
        shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is BaseAppWidgetProvider }
            .forEach { it.intentFilter = IntentFilter() }
    }

    @After
    fun tearDown() {
        servers.forEach { it.stop() }
    }

    /** Starts a backend stand-in serving these docs and points the app at it. */
    private fun serve(docs: String): BackendServer {
        val file = tmp.newFile()
        file.writeText("""{"docs": [$docs]}""")
        val server = BackendServer.start(0, file, tmp.newFolder())
        servers.add(server)
        PreferenceUtil.open(app).putString("server_url", "http://127.0.0.1:${server.getPort()}")
        return server
    }

    /** Signed in, as fetching needs. */
    private fun refresh() {
        UserInfoRepository.setToken("token-1")
        val job = MainScope().launch { WidgetDataManager.refresh(app, RefreshFrom.ACTIVITY_RESUME) }
        AppTest.waitFor { job.isCompleted }
    }

    private fun text(widget: Int, view: Int): String =
        widgets.getViewFor(widget).findViewById<TextView>(view).text.toString()

    private fun shown(widget: Int, view: Int) =
        widgets.getViewFor(widget).findViewById<View>(view).visibility == View.VISIBLE

    private fun habit() = WidgetDataManager.getData(System.currentTimeMillis()).first { it.id == "habit-1" }

    @Test
    fun placedWidgetsShowTheServersTasksAfterRefresh() {
        // Titles of their own, so data held from other tests cannot pass for this refresh.
        serve(
            """{"id": "h", "docType": "habit", "name": "Read", "perDay": 2, "records": {"$today": {"value": 1}}},
            {"id": "t1", "docType": "task", "title": "Run", "date": "$today"},
            {"id": "t2", "docType": "task", "title": "Cook", "date": "$today"},
            {"id": "t3", "docType": "task", "title": "Shop", "date": "$today"},
            {"id": "t4", "docType": "task", "title": "Nap", "date": "$today"},
            {"id": "t5", "docType": "task", "title": "Call mom", "date": "$tomorrow"}"""
        )
        val todayOnly = widgets.createWidget(ElisiAppWidget::class.java, R.layout.elisi_app_widget)
        val both = widgets.createWidget(TodayAndTomorrowAppWidget::class.java, R.layout.app_widget_today_and_tomorrow)
        val quick = widgets.createWidget(WithQuickEntryAppWidget::class.java, R.layout.app_widget_with_quick_entry)
        refresh()
        AppTest.waitFor {
            text(todayOnly, R.id.tv_row_0_today) == "Read" && text(both, R.id.tv_row_1_tomorrow) == "Call mom" &&
                text(quick, R.id.tv_row_0_today) == "Read"
        }

        // Habit count (ids tv_row_N_count_today); four rows of five tasks, and the "more" marker.
        assertEquals("1", text(todayOnly, R.id.tv_row_0_count_today))
        assertEquals("Shop", text(todayOnly, R.id.tv_row_3_today))
        assertTrue(shown(todayOnly, R.id.iv_more_today) && !shown(todayOnly, R.id.ll_empty_today))
        assertTrue(text(todayOnly, R.id.tv_date_today).isNotEmpty())
        assertEquals("Run", text(both, R.id.tv_row_1_today))
        // Tomorrow: the habit (due daily, no count yet) and the one task.
        assertEquals("Read", text(both, R.id.tv_row_0_tomorrow))
        assertEquals("", text(both, R.id.tv_row_0_count_tomorrow))
        assertTrue(!shown(both, R.id.ll_row_2_tomorrow) && !shown(both, R.id.iv_more_tomorrow))

        // Tapping the body opens the app.
        widgets.getViewFor(todayOnly).findViewById<View>(R.id.ll_widget).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // A quick entry opens it with its own type.
        widgets.getViewFor(quick).findViewById<View>(R.id.tv_entry_todo).performClick()
        assertEquals("TODO", shadowOf(app).nextStartedActivity.getStringExtra(MainActivity.EXTRA_KEY_QUICK_TYPE))
    }

    @Test
    fun rowTapTicksTheTaskOnTheServerAndTheCountChanges() {
        val server = serve(docs)
        val id = widgets.createWidget(ElisiAppWidget::class.java, R.layout.elisi_app_widget)
        refresh()
        AppTest.waitFor { text(id, R.id.tv_row_1_count_today) == "1" }

        widgets.getViewFor(id).findViewById<View>(R.id.ll_row_1_today).performClick()
        AppTest.waitFor { text(id, R.id.tv_row_1_count_today) == "2" && !habit().ticking }
        assertEquals(2, server.getDoc("habit-1").getAsJsonObject("records").getAsJsonObject(today).get("value").asInt)

        // A ticked to-do leaves the list once the server has it.
        widgets.getViewFor(id).findViewById<View>(R.id.ll_row_0_today).performClick()
        AppTest.waitFor { text(id, R.id.tv_row_0_today) == "Drink water" }
        assertTrue(server.getDoc("todo-1").getAsJsonObject("records").getAsJsonObject(today).get("doneAt").asLong > 0)
    }

    @Test
    fun tickRefusedByTheServerRollsTheCountBack() {
        serve(docs)
        val id = widgets.createWidget(ElisiAppWidget::class.java, R.layout.elisi_app_widget)
        refresh()
        AppTest.waitFor { text(id, R.id.tv_row_1_count_today) == "1" }
        // The server no longer has the doc: the tick is answered "doc not found".
        serve("")
        widgets.getViewFor(id).findViewById<View>(R.id.ll_row_1_today).performClick()
        AppTest.waitFor { habit().ticking }
        assertEquals(2, habit().tickCount)
        AppTest.waitFor { !habit().ticking }
        assertEquals(1, habit().tickCount)
        AppTest.waitFor { text(id, R.id.tv_row_1_count_today) == "1" }
    }

    private fun nextMidnight(): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** Takes a widget off the home screen as the system does: gone from the manager, then the provider told. */
    private fun remove(id: Int) {
        val provider = widgets.getAppWidgetProviderFor(id)
        ReflectionHelpers.getField<MutableMap<Int, *>>(widgets, "widgetInfos").remove(id)
        provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        if (AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, provider.javaClass)).isEmpty()) {
            provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        }
    }

    @Test
    fun midnightAlarmIsSetWhileAWidgetIsPlacedAndCancelledWhenTheLastGoes() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        UpdateAppWidgetUtil.startOrStop()
        assertTrue(alarms.scheduledAlarms.isEmpty())

        val first = widgets.createWidget(ElisiAppWidget::class.java, R.layout.elisi_app_widget)
        val expected = nextMidnight()
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(expected, alarm.triggerAtTime)
        val fires = shadowOf(alarm.operation).savedIntent
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, fires.action)
        assertEquals(ElisiAppWidget::class.java.name, fires.component!!.className)

        // Another provider's widget keeps it when the first provider's last one goes.
        val second = widgets.createWidget(WithQuickEntryAppWidget::class.java, R.layout.app_widget_with_quick_entry)
        remove(first)
        assertEquals(1, alarms.scheduledAlarms.size)
        remove(second)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun exactAlarmDialogShowsAtMostEveryThreeDaysWhileAWidgetIsPlaced() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        serve("")
        val tip = app.getString(R.string.set_alarm_permission_tip)
        fun tipShown() = ShadowDialog.getShownDialogs().count {
            it.isShowing && it.findViewById<TextView>(R.id.tv_message)?.text.toString() == tip
        }

        AppTest.startMain()
        assertEquals("no widget, no dialog", 0, tipShown())

        widgets.createWidget(ElisiAppWidget::class.java, R.layout.elisi_app_widget)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        val main = AppTest.startMain()
        assertEquals(1, tipShown())
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }

        UpdateAppWidgetUtil.showNoAlarmPermissionIfNeeded(main)
        assertEquals(0, tipShown())

        // Three days later it asks again.
        MMKV.defaultMMKV().encode(
            "LAST_SHOW_ALARM_PERMISSION_DIALOG_TIME",
            System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000 - 60_000
        )
        UpdateAppWidgetUtil.showNoAlarmPermissionIfNeeded(main)
        assertEquals(1, tipShown())
    }
}
