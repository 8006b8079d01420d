/*
 * Sends page actions to a started MainActivity through AppTest.send. Each test checks the
 * device-side effect and, where there is one, the reply read back with AppTest.lastSent. Effects
 * are read through Robolectric shadows of the notification manager, clipboard, vibrator and
 * started activities. They are also read through UserInfoRepository, TaskManager's task files and
 * LogEventReporter's event folder. Replies and files that appear later are polled for with
 * AppTest.waitFor, and the other effects are checked right after sending.
 */
package com.obrovan.web.action

import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Vibrator
import com.obmenia.logreport.LogEventReporter
import com.obrovan.AppTest
import com.obrovan.repository.UserInfoRepository
import com.obrovan.taskmanager.Task
import com.obrovan.taskmanager.TaskManager
import com.obrovan.widget.WebActivity
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Page actions answered by the device alone, sent as the page sends them. */
@RunWith(RobolectricTestRunner::class)
class BridgeActionsTest {

    /**
     * Intents started with the application context are recorded on this object, so most tests read
     * them through shadowOf(app).
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun notificationPermissionReportsGrantedOrDenied() {
        val main = AppTest.startMain()
        AppTest.send(main, """{"action":"request_notification_permission"}""")
        var reply = AppTest.lastSent(main)!!
        assertEquals("received_notification_permission", reply.getString("action"))
        // Notifications are still enabled in the shadow at this point, so the reply says granted.
        assertEquals("granted", reply.getJSONObject("data").getString("settings"))

        // Disabling notifications in the shadow makes the same request answer denied.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        AppTest.send(main, """{"action":"request_notification_permission"}""")
        reply = AppTest.lastSent(main)!!
        assertEquals("denied", reply.getJSONObject("data").getString("settings"))
    }

    @Test
    fun openUrlWithSystemBrowserStartsAViewIntent() {
        val main = AppTest.startMain()
        AppTest.send(main, """{"action":"open_url","data":"https://example.org/a","browser":"system"}""")
        // The system browser is started from the activity itself, so the intent is recorded on
        // main, not on the application.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/a", intent.dataString)
    }

    @Test
    fun openUrlOtherwiseOpensTheInAppBrowserOnTheUrl() {
        val main = AppTest.startMain()
        AppTest.send(main, """{"action":"open_url","data":"https://example.org/b"}""")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        // FLAG_ACTIVITY_NEW_TASK is set because the in-app browser is started from the application
        // context, not from an activity.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Building WebActivity from the received intent shows that the URL is carried through to
        // the page it loads.
        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        val webView = web.findViewById<android.webkit.WebView>(com.obmenia.elisi.elisiwrapper.R.id.webview)
        assertEquals("https://example.org/b", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun loadPasteboardRepliesWithTheClipboardText() {
        val main = AppTest.startMain()
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("label", "copied text"))
        AppTest.send(main, """{"action":"load_pasteboard"}""")
        // The clipboard reply comes back later, so the test waits for a message whose action is
        // load_pasteboard.
        AppTest.waitFor { AppTest.lastSent(main)?.optString("action") == "load_pasteboard" }
        assertEquals("copied text", AppTest.lastSent(main)!!.getString("data"))
    }

    @Test
    fun requestReviewOpensTheStorePageAndRepliesDone() {
        val main = AppTest.startMain()
        AppTest.send(main, """{"action":"request_review"}""")
        assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)
        assertEquals("done_review", AppTest.lastSent(main)!!.getString("action"))
    }

    @Test
    fun requestReviewWithoutAStoreSendsNoReply() {
        val main = AppTest.startMain()
        // checkActivities(true) makes starting an activity fail when nothing resolves the intent,
        // as on a device without a store.
        shadowOf(app).checkActivities(true)
        AppTest.send(main, """{"action":"request_review"}""")
        // When the store cannot be opened, no done_review or other message reaches the page.
        assertNull(AppTest.lastSent(main))
    }

    @Test
    fun sendTokenLogsInAndAnEmptyTokenLogsOut() {
        val main = AppTest.startMain()
        AppTest.send(main, """{"action":"send_token","data":"tok-1"}""")
        assertEquals("tok-1", UserInfoRepository.getToken())
        assertTrue(UserInfoRepository.isLogin())

        // A uid is set first so the logout can be seen clearing it.
        UserInfoRepository.setUid("u-1")
        // An empty token is treated as a logout, not as a new token.
        AppTest.send(main, """{"action":"send_token","data":""}""")
        assertFalse(UserInfoRepository.isLogin())
        assertNull(UserInfoRepository.getUid())
    }

    @Test
    fun toggleTodoVibratesOnlyWhenDone() {
        val main = AppTest.startMain()
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        AppTest.send(main, """{"action":"toggle_todo_done_status","data":{"done":false}}""")
        assertNull(vibrator.pattern)
        AppTest.send(main, """{"action":"toggle_todo_done_status","data":{"done":true}}""")
        // Marking done vibrates with the pattern 100, 100.
        assertArrayEquals(longArrayOf(100, 100), vibrator.pattern)
    }

    @Test
    fun loadTasksSavesEachListToItsFile() {
        val main = AppTest.startMain()
        AppTest.send(main, """{"action":"load_todos","data":[{"id":"t1","title":"todo"}]}""")
        AppTest.send(main, """{"action":"load_habits","data":[{"id":"h1"}]}""")
        AppTest.send(main, """{"action":"load_periods","data":[{"id":"p1"}]}""")
        for ((type, id) in listOf(Task.Type.TODO to "t1", Task.Type.HABIT to "h1", Task.Type.PERIOD to "p1")) {
            // The lists are written after the send returns, so each file is polled until it exists
            // and holds its item's id.
            AppTest.waitFor { TaskManager.getTaskFileForRead(type, true).let { it.exists() && it.readText().contains(id) } }
            val file = TaskManager.getTaskFileForRead(type, true)
            assertEquals("${type.name}_today.txt", file.name)
            assertEquals("tasks", file.parentFile!!.name)
            val saved = JSONArray(file.readText())
            // Each page item is kept as its JSON text under "doc", then the update time.
            assertEquals(id, org.json.JSONObject(saved.getJSONObject(0).getString("doc")).getString("id"))
            assertTrue(saved.getJSONObject(1).has("update_time"))
        }
    }

    @Test
    fun jsParsedRecordsItsStartupEvent() {
        val main = AppTest.startMain()
        // The event log keeps the folder of the first test in this JVM, so it is read from there.
        val dir = LogEventReporter::class.java.getDeclaredField("dir").apply { isAccessible = true }.get(null) as File
        // The reporter's 30-second upload may delete older files meanwhile, so only new names count.
        fun parsedEvents() = dir.listFiles()!!.filter {
            // A file may be deleted between listing and reading; runCatching then yields an empty
            // text and the file is not counted.
            runCatching { it.readText() }.getOrDefault("").contains("\"name\":\"web_js_parsed\"")
        }.map { it.name }.toSet()
        val before = parsedEvents()
        AppTest.send(main, """{"action":"js_parsed"}""")
        // Exactly one new event file holds the web_js_parsed event, so one js_parsed records one
        // event.
        assertEquals(1, (parsedEvents() - before).size)
    }
}
