/*
 * Drives the page's update_version action end to end. A Backend serves a zip named
 * elisi.<version>.zip, and the test sends the action through AppTest.send. With force false, the
 * outcome is the reply sent to the page; with force true, it is the text of an error dialog. A
 * good zip is unpacked into NewWebVersionManager's directory for that version, and the version is
 * saved under server_version_new. Every failure must leave both the directory and the preference
 * untouched. The preference is always read through the Application the manager holds.
 */
package com.obrovan.uprade

import android.app.Application
import android.net.ConnectivityManager
import android.widget.TextView
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.http.Backend
import com.obmenia.utils.AppContext
import com.obmenia.utils.PreferenceUtil
import com.obrovan.AppTest
import com.obrovan.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The page's update_version. NewWebVersionManager keeps only scheme://host of the page's host, so
 * the stand-in listens on port 80 here (needs root or CAP_NET_BIND_SERVICE).
 */
@RunWith(RobolectricTestRunner::class)
class UpdateVersionTest {

    @get:Rule
    val backend = Backend()

    @Test
    fun downloadsUnpacksAndSwitchesTheVersion() {
        // The current time makes the version new on every run, so a directory left by an earlier
        // run cannot satisfy the checks.
        val version = "12335_${System.currentTimeMillis()}"
        backend.start(files = mapOf("elisi.$version.zip" to AppTest.zip("index.html" to "<html>new</html>")), port = 80)
        val main = AppTest.startMain()

        // force false makes the result come back as a reply to the page instead of a dialog.
        val reply = update(main, "elisi.$version.zip")

        // The reply's data is true when the download and unpacking succeeded.
        assertTrue(reply.getBoolean("data"))
        assertEquals("<html>new</html>", File(NewWebVersionManager.getVersionDirPath(version), "index.html").readText())
        // Served from the next start.
        assertEquals(version, PreferenceUtil.open(managerApp()).getString("server_version_new"))
    }

    @Test
    fun errorsShowInADialogAndKeepTheVersion() {
        val version = "12335_${System.currentTimeMillis()}"
        // This zip holds main.js but no index.html, so its version is not accepted.
        backend.start(files = mapOf("elisi.$version.zip" to AppTest.zip("main.js" to "")), port = 80)
        val main = AppTest.startMain()
        // The saved version is captured first, so the last check can show that no failed update
        // changed it.
        val before = PreferenceUtil.open(managerApp()).getString("server_version_new")

        // One millisecond later gives a file name the backend does not serve, so the download
        // fails with 404.
        assertTrue(updateError(main, "elisi.12335_${System.currentTimeMillis() + 1}.zip").contains("404"))
        assertTrue(updateError(main, "elisi.$version.zip").contains("download error invalid version"))
        // With no active network the app reports its own network_error text before trying to
        // download.
        shadowOf(AppContext.getContext().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertTrue(updateError(main, "elisi.$version.zip").contains(main.getString(R.string.network_error)))

        assertFalse(File(NewWebVersionManager.getVersionDirPath(version)).exists())
        assertEquals(before, PreferenceUtil.open(managerApp()).getString("server_version_new"))
    }

    /** Sends update_version as the page does and returns the app's reply. */
    private fun update(main: MainActivity, fileName: String): JSONObject {
        val data = JSONObject().put("fileName", fileName).put("host", "http://127.0.0.1")
            .put("force", false).put("replaceIfExist", false)
        AppTest.send(main, JSONObject().put("action", "update_version").put("data", data).toString())
        // The app answers with a message whose action is update_version, so the wait ends only at
        // that reply.
        AppTest.waitFor { AppTest.lastSent(main)?.optString("action") == "update_version" }
        return AppTest.lastSent(main)!!
    }

    /** Sends update_version with force, as from the user, and returns the error dialog's message. */
    private fun updateError(main: MainActivity, fileName: String): String {
        // Three errors are shown in turn, so the dialog present before sending is remembered; only
        // a newer dialog ends the wait.
        val shown = ShadowDialog.getLatestDialog()
        val data = JSONObject().put("fileName", fileName).put("host", "http://127.0.0.1")
            .put("force", true).put("replaceIfExist", false)
        AppTest.send(main, JSONObject().put("action", "update_version").put("data", data).toString())
        var message = ""
        AppTest.waitFor {
            val dialog = ShadowDialog.getLatestDialog()
            // While no dialog or message view exists yet, the message is empty and the wait keeps
            // polling.
            message = dialog?.findViewById<TextView>(R.id.tv_message)?.text?.toString() ?: ""
            dialog !== shown && message.startsWith("Update Error")
        }
        return message
    }

    /** The object keeps the Application of the first test that touched it. */
    private fun managerApp(): Application =
        NewWebVersionManager::class.java.getDeclaredField("application").apply { isAccessible = true }
            .get(null) as Application
}
