package com.obrovan.web

import android.app.AlertDialog
import android.os.Looper
import android.webkit.WebView
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.bus.RxSubscriptions
import com.obmenia.utils.RestartProcessActivity
import com.obrovan.AppTest
import com.obrovan.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The JS health check that MainActivity starts once the page has rendered. */
@RunWith(RobolectricTestRunner::class)
class WebJsCheckerTest {

    @Before
    fun freshProcessState() {
        // The error count and the bus live as long as the process; here one JVM runs every test,
        // and activities of earlier tests may still listen on the bus.
        WebJsChecker::class.java.getDeclaredField("errorCount").apply { isAccessible = true }.setInt(null, 0)
        RxSubscriptions.clear()
    }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun render(main: MainActivity) {
        AppTest.send(main, """{"action":"web_rendered"}""")
        assertTrue(main.isWebStarted)
    }

    @Test
    fun pongKeepsThePageAndAMissingPongReloadsIt() {
        val main = AppTest.startMain()
        render(main)
        advance(1000)
        assertEquals("ping", AppTest.lastSent(main)!!.getString("action"))
        AppTest.send(main, """{"action":"pong"}""")
        advance(4000)
        assertTrue(main.isWebStarted)
        // Another reply goes out, so the next ping shows that the check went on without an error.
        AppTest.send(main, """{"action":"request_notification_permission"}""")
        val web = AppTest.webView(main)
        val home = web.lastLoadedUrl
        web.pushEntryToHistory("$home/#/page")

        // The next ping (5 s after the first) goes unanswered.
        advance(1000)
        assertEquals("ping", AppTest.lastSent(main)!!.getString("action"))
        advance(3000)
        AppTest.waitFor { !main.isWebStarted }
        assertEquals(home, main.findViewById<WebView>(R.id.webview).url)
    }

    @Test
    fun renderFailuresReloadThenTheRestartDialogRestartsTheApp() {
        val main = AppTest.startMain()
        repeat(3) {
            render(main)
            AppTest.send(main, """{"action":"web_render_failed"}""")
            AppTest.waitFor { !main.isWebStarted }
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        render(main)
        AppTest.send(main, """{"action":"web_render_failed"}""")
        AppTest.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertTrue(main.isWebStarted)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppTest.idle()
        val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(RestartProcessActivity::class.java.name, restart.component!!.className)
        assertEquals(MainActivity::class.java.name, restart.getStringExtra("componentName"))
    }
}
