/*
 * Checks how MainActivity handles an incoming share or deep-link intent once the page has
 * rendered. Under the old web strategy, a shared text fills a panel whose Done button sends
 * add_todo to the page, and a share is shown only once. Under the new strategy the panel stays
 * hidden. A new intent carrying elisiapp_query loads the home route with that query. The strategy
 * is a JVM-wide setting changed through WebVersionManager.preferredVersion and put back after each
 * test.
 */
package com.obrovan.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.obmenia.elisi.elisiwrapper.R
import com.obrovan.AppTest
import com.obrovan.MainActivity
import com.obrovan.uprade.WebVersionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IntentHandlerTest {

    /**
     * Set only when a test switches strategy, so restoreStrategy leaves other tests' values alone.
     */
    private var savedStrategy: String? = null

    /** The strategy is kept in memory for the whole JVM, so later tests get theirs back. */
    @After
    fun restoreStrategy() {
        savedStrategy?.let { WebVersionManager.preferredVersion = it }
    }

    /**
     * A text share with a subject and a two-line body; the newline checks that the body reaches
     * the panel and the reply unchanged.
     */
    private val share = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, "Buy milk").putExtra(Intent.EXTRA_TEXT, "two litres\nfull fat")

    /** The page reports its first render; the launch intent is handled a second later. */
    private fun rendered(main: MainActivity) {
        AppTest.send(main, """{"action":"web_rendered","data":{}}""")
        // Advances the fake clock one second so the delayed handling of the intent runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun panel(main: MainActivity): View = main.findViewById(R.id.view_share)

    private fun startWithShare(oldStrategy: Boolean): MainActivity {
        val main = AppTest.startMain()
        // The strategy is switched after startMain but before rendered, so the share is handled
        // under it.
        if (oldStrategy) {
            savedStrategy = WebVersionManager.preferredVersion
            WebVersionManager.preferredVersion = WebVersionManager.PREFERRED_VERSION_0
        }
        // The share replaces the activity's intent after start, so it is the intent read when the
        // render is reported.
        main.intent = share
        rendered(main)
        return main
    }

    @Test
    fun sharedTextOpensThePanelAndDoneAddsATodo() {
        val main = startWithShare(oldStrategy = true)
        assertEquals(View.VISIBLE, panel(main).visibility)
        assertEquals("Buy milk", panel(main).findViewById<TextView>(R.id.et_title).text.toString())
        assertEquals("two litres\nfull fat", panel(main).findViewById<TextView>(R.id.et_desc).text.toString())

        panel(main).findViewById<View>(R.id.btn_done).performClick()
        AppTest.idle()
        // The !! fails the test if nothing was sent into the page.
        val reply = AppTest.lastSent(main)!!
        assertEquals("add_todo", reply.getString("action"))
        assertEquals("Buy milk", reply.getJSONObject("data").getString("title"))
        assertEquals("two litres\nfull fat", reply.getJSONObject("data").getString("desc"))
        assertEquals(View.GONE, panel(main).visibility)
    }

    @Test
    fun aShareIsShownOnceEvenWhenThePageRendersAgain() {
        val main = startWithShare(oldStrategy = true)
        panel(main).findViewById<View>(R.id.iv_close).performClick()
        assertEquals(View.GONE, panel(main).visibility)
        // A reload and a second render must not bring the closed panel back, even though the
        // activity's intent is still the share.
        main.reload()
        rendered(main)
        assertEquals(View.GONE, panel(main).visibility)
    }

    @Test
    fun theNewStrategyIgnoresShares() {
        val main = startWithShare(oldStrategy = false)
        assertEquals(View.GONE, panel(main).visibility)
    }

    @Test
    fun deepLinkQueryFromANewIntentLoadsTheHomePageRoute() {
        val main = AppTest.startMain()
        val home = AppTest.webView(main).lastLoadedUrl
        rendered(main)
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(main, Intent().putExtra("elisiapp_query", "mode=today"))
        // The route is the home URL followed by /#/? and the query, here mode=today.
        assertEquals("$home/#/?mode=today", AppTest.webView(main).lastLoadedUrl)
    }
}
