package com.obrovan.uprade

import com.obrovan.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The old web strategy (v0): chosen when filesDir/server already existed before the first start;
 * the files of assets/web are copied and served.
 */
// Instrumenting this package gives the class a Robolectric sandbox of its own, so that the app's
// singletons (WebVersionManager, the local server) start afresh as in a new process.
@Config(instrumentedPackages = ["com.obrovan.uprade"])
@RunWith(RobolectricTestRunner::class)
class OldStrategyStartTest {

    @Test
    fun existingServerDirStartsTheOldStrategyServingTheCopiedAssets() {
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "server").mkdirs()
        val main = AppTest.startMain()
        val conn = URL(AppTest.webView(main).lastLoadedUrl).openConnection() as HttpURLConnection
        assertEquals(200, conn.responseCode)
        val expected = app.assets.open("web/index.html").bufferedReader().readText()
        assertEquals(expected, conn.inputStream.bufferedReader().readText())
    }
}
