package com.obmenia.logreport

import com.obmenia.http.Backend
import com.obrovan.AppTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

@RunWith(RobolectricTestRunner::class)
class LogEventReporterTest {

    @get:Rule
    val backend = Backend()

    @Test
    fun lifecycleEventIsUploadedAndItsCacheFileDeleted() {
        val down = backend.start().apply { stop() }
        Backend.pointApp(down)
        // BaseActivity reports onStart as a LogEvent.
        val main = AppTest.startMain()
        // Files are named by the event's time; earlier tests may have left events of their own.
        val cached = cacheDir().listFiles()!!
            .filter { it.readText().contains("\"page\":\"${main.javaClass.simpleName}\"") }
            .maxBy { it.name.toLong() }

        // A failed upload keeps the cache for the next cycle.
        runReportCycle()
        assertTrue(cached.exists())

        val server = backend.start()
        Backend.pointApp(server)
        runReportCycle()

        AppTest.waitFor { !cached.exists() }
        assertTrue(server.events.any {
            it.get("name").asString == "lifecycle" && it.get("page").asString == "MainActivity" && it.get("event").asString == "onStart"
        })
    }

    /** The object keeps the directory of the first Application that touched it. */
    private fun cacheDir(): File =
        LogEventReporter::class.java.getDeclaredField("dir").apply { isAccessible = true }.get(null) as File

    /** One pass of the reporter's 30-second loop (its private doReport), without the wait. */
    private fun runReportCycle() {
        val doReport = LogEventReporter::class.java.getDeclaredMethod("doReport", Continuation::class.java)
            .apply { isAccessible = true }
        val job = CoroutineScope(Dispatchers.IO).launch {
            suspendCoroutineUninterceptedOrReturn<Any?> { doReport.invoke(LogEventReporter, it) }
        }
        AppTest.waitFor { job.isCompleted }
    }
}
