/*
 * Tests the app upgrade offer. offer serves an APK from one Backend and a remote config from
 * another. The config names a higher version code, a note, a force flag, an MD5 and the APK's URL.
 * offer points the app at the config, starts MainActivity, waits for the config and runs
 * AppUpgradeManager.checkUpdateIfNeeded to get the dialog. Each test then presses a dialog button
 * and checks one outcome. Either an ACTION_VIEW install intent opens the downloaded bytes, or a
 * bad digest is shown in the tip, or "later" leaves the same dialog as the latest one.
 */
package com.obrovan.uprade.app

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.obmenia.downloader.Downloads
import com.obmenia.elisi.elisiwrapper.BuildConfig
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.http.Backend
import com.obmenia.remoteconfig.RemoteConfigManager
import com.obmenia.utils.AppContext
import com.obrovan.AppTest
import com.obrovan.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.security.MessageDigest

/**
 * The upgrade offer comes from the remote config, and the dialog, "later" and the downloader keep
 * their state per process, so each test runs in a Robolectric sandbox of its own (the instrumented
 * packages named below match no class).
 */
@RunWith(RobolectricTestRunner::class)
class AppUpgradeTest {

    @get:Rule
    val backend = Backend()

    /**
     * Set by offer, so laterIsRemembered can run the check again on the same activity.
     */
    private lateinit var main: MainActivity
    /**
     * The bytes are only hashed and compared with what was downloaded, so they need not form a
     * real package.
     */
    private val apk = "not really an apk".toByteArray()

    @Test
    @Config(instrumentedPackages = ["t7.sandbox.upgrade.install"])
    fun rightMd5InstallsTheDownloadedApk() {
        val dialog = offer(md5(apk), force = true)
        // With force set, the negative button is hidden and the offer cannot be put off.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btn_negative)!!.visibility)
        // The shadow package manager reports that the app may request installs.
        shadowOf(AppContext.getAppContext().packageManager).setCanRequestPackageInstalls(true)

        AppTest.clickDialogButton(dialog, R.id.btn_positive)

        var install: Intent? = null
        // Download and install happen later, so the intent is polled for and kept from the last
        // poll.
        AppTest.waitFor { install = startedInstall(); install != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // Reading through the intent's content Uri proves the file handed to the installer holds
        // exactly the served bytes.
        assertArrayEquals(apk, AppContext.getAppContext().contentResolver.openInputStream(install!!.data!!)!!.readBytes())
    }

    @Test
    @Config(instrumentedPackages = ["t7.sandbox.upgrade.refuse"])
    fun wrongMd5IsRefused() {
        // This digest does not match the served bytes.
        val dialog = offer("0".repeat(32), force = true)
        shadowOf(AppContext.getAppContext().packageManager).setCanRequestPackageInstalls(true)

        AppTest.clickDialogButton(dialog, R.id.btn_positive)

        val tip = dialog.findViewById<TextView>(R.id.tv_tip)!!
        // The tip shows the downloader's verify-failed message once the digest check rejects the
        // file.
        AppTest.waitFor { tip.text.toString() == Downloads.Error.VERIFY_FAILED.errorMsg }
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.ll_buttons)!!.visibility)
        // No install intent starts after a refused file.
        assertNull(startedInstall())
    }

    @Test
    @Config(instrumentedPackages = ["t7.sandbox.upgrade.later"])
    fun laterIsRemembered() {
        val dialog = offer(md5(apk), force = false)

        // The negative button is pressed here to choose "later".
        AppTest.clickDialogButton(dialog, R.id.btn_negative)
        assertFalse(dialog.isShowing)
        // A second check after "later" must not build a new dialog, so the latest dialog stays the
        // same object.
        AppUpgradeManager.checkUpdateIfNeeded(main)

        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    /**
     * Serves the APK and a remote config that offers it, starts the main screen (which fetches the
     * config) and runs the check onResume makes once the config is there.
     */
    private fun offer(md5: String, force: Boolean): Dialog {
        val files = backend.start(files = mapOf("app.apk" to apk))
        val url = "${Backend.url(files)}/app.apk"
        // A version code one above the build's own makes the offer newer than the running app.
        val api = backend.start(config = mapOf(
            "app_upgrade_version_code" to "${BuildConfig.VERSION_CODE + 1}",
            "app_upgrade_note" to "Fixes",
            "app_upgrade_force" to "$force",
            "app_upgrade_md5" to md5,
            "app_upgrade_url" to url
        ))
        Backend.pointApp(api)
        main = AppTest.startMain()
        // The config is fetched after start, and the check reads it, so this waits until it
        // carries this test's URL.
        AppTest.waitFor { RemoteConfigManager.getString("app_upgrade_url") == url }

        AppUpgradeManager.checkUpdateIfNeeded(main)

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Fixes", dialog.findViewById<TextView>(R.id.tv_note)!!.text.toString())
        return dialog
    }

    private fun startedInstall(): Intent? {
        val app = shadowOf(AppContext.getAppContext())
        // Every started activity is taken off the queue until it is empty, and the first
        // ACTION_VIEW intent is returned; other intents are skipped.
        return generateSequence { app.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
    }

    private fun md5(bytes: ByteArray) =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
