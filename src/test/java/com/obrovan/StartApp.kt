/*
 * Walks the app's start as a user would and prints each step. It goes through the launcher
 * activity, the agreement dialog if one is showing (pressing agree), the main activity, the URL
 * its WebView loads, and the local server's answer to that URL. The launcher activity comes from
 * the package's launch intent, not from a fixed class. A server_url system property, when given,
 * is stored before launch in the preference the debug setting writes.
 */
package com.obrovan

import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.utils.PreferenceUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/**
 * The program's start as its users see it here (README: "Start"), printing each step. Not part of the
 * test run; -Dserver_url=... points the app at a backend, as the debug setting does.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("server_url")?.let { PreferenceUtil.open(app).putString("server_url", it) }
        // The !! fails the run if the package has no launch intent.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val welcome = Robolectric.buildActivity(
            Class.forName(launcher.component!!.className) as Class<android.app.Activity>, launcher
        ).setup().get()
        println("1. Activity: ${welcome.javaClass.name}")
        // Only a dialog that is still showing is handled, so a start with the agreement already
        // given goes straight on.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("2. Dialog: ${dialog.findViewById<TextView>(R.id.tv_title).text}")
            println("   ${dialog.findViewById<TextView>(R.id.tv_prompt).text}")
            val agree = dialog.findViewById<TextView>(R.id.btn_positive)
            println("   [${dialog.findViewById<TextView>(R.id.btn_negative).text}] [${agree.text}] <- pressed")
            AppTest.clickDialogButton(dialog, R.id.btn_positive)
        }
        // Robolectric records the intent the welcome activity started instead of launching it, so
        // the main activity is built from that intent.
        val next: Intent = shadowOf(welcome).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        println("3. Activity: ${main.javaClass.name}")
        // The page loads after setup returns, so this idles until a URL is recorded.
        AppTest.waitFor { AppTest.webView(main).lastLoadedUrl != null }
        val url = AppTest.webView(main).lastLoadedUrl
        println("4. WebView loaded: $url")
        // A real HTTP request from the test JVM to the app's local server.
        val conn = URL(url).openConnection() as HttpURLConnection
        // Only the first line of the body is read and printed.
        val firstLine = conn.inputStream.bufferedReader().readLine()
        println("5. Local server: HTTP ${conn.responseCode}, first line: $firstLine")
    }
}
