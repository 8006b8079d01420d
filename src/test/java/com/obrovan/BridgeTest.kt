package com.obrovan

import android.os.Looper
import android.view.View
import com.obmenia.elisi.elisiwrapper.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The main screen: the page's messages in and the replies out, the splash, and the Back key. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun unknownActionsAndOtherOriginsAreIgnored() {
        val main = AppTest.startMain()
        AppTest.send(main, """{"action":"no_such_action"}""")
        AppTest.send(main, "not json")
        assertNull(AppTest.lastSent(main))

        // The page has navigated away from the local server.
        AppTest.webView(main).pushEntryToHistory("https://other.example/")
        AppTest.send(main, """{"action":"request_notification_permission"}""")
        assertNull(AppTest.lastSent(main))
    }

    @Test
    fun webRenderedHidesTheSplashAfterItsDelay() {
        val main = AppTest.startMain()
        val splash = main.findViewById<View>(R.id.splashView)
        assertEquals(View.VISIBLE, splash.visibility)
        AppTest.send(main, """{"action":"web_rendered"}""")
        advance(400)
        assertEquals(View.VISIBLE, splash.visibility)
        advance(200)
        assertEquals(View.GONE, splash.visibility)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backWalksWebHistoryThenExitsOnASecondPressWithinTwoSeconds() {
        val main = AppTest.startMain()
        // The fake clock starts near 0, which a device's time since boot never is.
        advance(3000)
        val web = AppTest.webView(main)
        val home = web.lastLoadedUrl
        web.pushEntryToHistory(home)
        web.pushEntryToHistory("$home/#/settings")
        main.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(main.isFinishing)

        // On the home page: the first press only warns, and so does one after more than 2 s.
        val warning = RuntimeEnvironment.getApplication().getString(R.string.click_back_again_to_exit_app)
        main.onBackPressed()
        AppTest.idle()
        assertEquals(warning, ShadowToast.getTextOfLatestToast())
        advance(2100)
        main.onBackPressed()
        assertFalse(main.isFinishing)
        advance(1500)
        main.onBackPressed()
        assertTrue(main.isFinishing)
        assertEquals(1, web.goBackInvocations)
    }
}
