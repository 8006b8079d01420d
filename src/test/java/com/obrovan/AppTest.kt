package com.obrovan

import android.app.Dialog
import android.os.Looper
import android.webkit.WebView
import com.obmenia.elisi.elisiwrapper.R
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Drives the app as a person and the page would: the launcher, the agreement, the main screen, and
 * the page's side of the bridge.
 */
object AppTest {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done], for work that ends on other threads. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun clickDialogButton(dialog: Dialog, id: Int) {
        dialog.findViewById<android.view.View>(id).performClick()
        idle()
    }

    /** Launches WelcomeActivity, agrees if asked, and brings up MainActivity with the page loaded. */
    fun startMain(): MainActivity {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { clickDialogButton(it, R.id.btn_positive) }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(welcome).nextStartedActivity)
            .setup().get()
        waitFor { webView(main).lastLoadedUrl != null }
        return main
    }

    fun webView(main: MainActivity): ShadowWebView =
        shadowOf(main.findViewById<WebView>(R.id.webview))

    /** Sends a message as the page does, and lets the app handle it. */
    fun send(main: MainActivity, msg: String) {
        main.onReceiveWebViewMsg(msg)
        idle()
    }

    /** A zip of text files, as a web bundle is. */
    fun zip(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** The last message the app sent into the page (ActionDispatcher.sendMsg), or null. */
    fun lastSent(main: MainActivity): JSONObject? {
        val script = webView(main).lastEvaluatedJavascript ?: return null
        val start = script.indexOf("{data: '")
        if (start < 0) return null
        val literal = script.substring(start + 8, script.lastIndexOf("'}"))
        return JSONObject(literal.replace("\\'", "'").replace("\\\\", "\\"))
    }
}
