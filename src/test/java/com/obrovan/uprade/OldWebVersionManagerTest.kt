package com.obrovan.uprade

import com.obmenia.http.Backend
import com.obmenia.utils.AppContext
import com.obmenia.utils.PreferenceUtil
import com.obrovan.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * ElisiWebServer.WEB_DEBUG_URL and OldWebVersionManager's host are read once per process, so this
 * test runs in a Robolectric sandbox of its own (the instrumented package below matches no class).
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["t7.sandbox.v0"])
class OldWebVersionManagerTest {

    @get:Rule
    val backend = Backend()

    @Test
    fun mainScreenPollsTheManifestIntoANewVersion() {
        val server = backend.start(files = mapOf(
            "app-manifest.manifest" to "index.html\nbundle.2.0.0.js\nstyle.css\n".toByteArray(),
            "index.html" to "<html>2</html>".toByteArray(),
            "bundle.2.0.0.js" to "var v = 2;".toByteArray()
        ))
        // As the debug screen saves a web url without "next".
        WebVersionManager.preferredVersion = WebVersionManager.PREFERRED_VERSION_0
        PreferenceUtil.open(AppContext.getAppContext()).putString("elis_url", Backend.url(server))

        AppTest.startMain()

        val prefs = PreferenceUtil.open(AppContext.getAppContext())
        AppTest.waitFor { prefs.getString("server_version") == "2.0.0" }
        val dir = File(WebVersionManager.SERVER_DIR, "2.0.0")
        assertEquals("<html>2</html>", File(dir, "index.html").readText())
        assertEquals("var v = 2;", File(dir, "bundle.2.0.0.js").readText())
        // Only index.html and the .js lines are fetched.
        assertFalse(File(dir, "style.css").exists())
    }
}
