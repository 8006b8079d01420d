/*
 * Checks the app's first and later starts. On a fresh start the agreement dialog shows, and
 * agreeing leads to MainActivity and a locally served page containing web_rendered. A second start
 * skips the dialog. Disagreeing finishes the welcome activity with no next activity started.
 */
package com.obrovan

import com.obmenia.elisi.elisiwrapper.R
import com.obrovan.widget.NewUserAgreementDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun agreementThenMainScreenServesTheBundledPage() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        AppTest.clickDialogButton(dialog, R.id.btn_positive)
        // The agreement is stored, which is what lets a later start skip the dialog.
        assertTrue(NewUserAgreementDialog.isAgreed())
        val next = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(welcome.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        AppTest.waitFor { AppTest.webView(main).lastLoadedUrl != null }
        val url = AppTest.webView(main).lastLoadedUrl
        // The page is served over loopback HTTP, not from a file URL.
        assertTrue(url, url.startsWith("http://127.0.0.1:"))
        val conn = URL(url).openConnection() as HttpURLConnection
        assertEquals(200, conn.responseCode)
        // web_rendered is the action the page sends once drawn, so finding it shows the bundled
        // page is what gets served.
        assertTrue(conn.inputStream.bufferedReader().readText().contains("web_rendered"))
    }

    @Test
    fun secondStartSkipsTheAgreement() {
        // A full start that agrees leaves the agreement recorded for the welcome activity built
        // next.
        AppTest.startMain()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
    }

    @Test
    fun disagreeExits() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        AppTest.clickDialogButton(ShadowDialog.getLatestDialog(), R.id.btn_negative)
        assertFalse(NewUserAgreementDialog.isAgreed())
        assertTrue(welcome.isFinishing)
        // null means the welcome activity started nothing.
        assertNull(shadowOf(welcome).nextStartedActivity)
    }
}
