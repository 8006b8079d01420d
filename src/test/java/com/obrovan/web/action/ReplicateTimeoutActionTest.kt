/*
 * Sends replicate_timeout reports and counts the reachability probes that NetworkReachableChecker
 * logs, to check that only one report per minute leads to a probe of its URL.
 */
package com.obrovan.web.action

import com.obmenia.http.Backend
import com.obrovan.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReplicateTimeoutActionTest {

    /**
     * A backend rule; start() gives the value from which Backend.url builds the base URL.
     */
    @get:Rule
    val backend = Backend()

    /**
     * Counts the log lines under that tag reporting a successful probe of exactly this URL.
     */
    private fun probes(url: String) = ShadowLog.getLogsForTag("NetworkReachableChecker")
        .count { "checkPathReachableSuccess: url: $url," in it.msg }

    @Test
    fun aTimedOutSyncProbesItsUrlAtMostOncePerMinute() {
        val main = AppTest.startMain()
        val base = Backend.url(backend.start())
        // Without a URL there is nothing to probe, and the app keeps running.
        AppTest.send(main, """{"action":"replicate_timeout"}""")
        assertFalse(main.isFinishing)

        // Moves the clock two minutes on before the first report with a URL.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        AppTest.send(main, """{"action":"replicate_timeout","data":"$base/db/a"}""")
        // Sent within the same minute as a, so b is never probed, as checked at the end.
        AppTest.send(main, """{"action":"replicate_timeout","data":"$base/db/b"}""")
        AppTest.waitFor { probes("$base/db/a") == 1 }

        // A minute later the next report is probed; the one within the minute never was.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        // Keeps re-sending c until one of its reports is probed, waiting up to 30 s.
        AppTest.waitFor(30_000) {
            AppTest.send(main, """{"action":"replicate_timeout","data":"$base/db/c"}""")
            probes("$base/db/c") == 1
        }
        assertEquals(0, probes("$base/db/b"))
    }
}
