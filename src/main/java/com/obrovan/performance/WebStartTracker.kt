/*
 * Times a WebView page's startup and reports each phase as a log event. start records the start
 * time and arms a ten-second timeout. onServerStarted, onJsParsed and onWebStarted report elapsed
 * times, and onWebStarted also cancels the timeout. If the timeout fires first, the collected step
 * log goes to Bugly as an exception.
 */
package com.obrovan.performance

import android.os.SystemClock
import android.webkit.WebView
import com.obmenia.logreport.LogEvent
import com.obmenia.utils.log.LogUtil
import com.obrovan.bugly.BuglyHelper
import com.obrovan.web.ElisiWebHelper
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WebStartTracker {

    private var startAt = 0L
    private var serverCost = 0L
    private var webCost = 0L
    private var webStarted = false

    /**
     * A copy-on-write list can be appended to while the timeout coroutine iterates it.
     */
    private val logs = CopyOnWriteArrayList<String>()
    private var timeoutJob: Job? = null

    fun start(webView: WebView) {
        LogEvent("native_created").msg("webUA: ${webView.settings.userAgentString}").report()
        startAt = SystemClock.elapsedRealtime()
        logs += "started"
        // Runs on MainScope and is cancelled only by onWebStarted or release.
        timeoutJob = MainScope().launch {
            delay(10 * 1000)
            reportTimeout()
        }
    }

    private fun reportTimeout() {
        // TAG goes first, so it heads the reported trace and the log output.
        logs.add(0, TAG)
        BuglyHelper.postCaughtException(WebStartTimeoutException(logs))
        LogUtil.e(TAG, logs.joinToString("\n") { it })
    }

    fun onServerStarted() {
        if (webStarted) {
            return
        }
        // Stored so later phases subtract it; e.g. server ready at 300 ms and web at 1200 ms gives
        // webCost 900.
        serverCost = SystemClock.elapsedRealtime() - startAt
        LogEvent("native_server_start").value("duration", serverCost).report()
        logs += "serverStarted cost: $serverCost"
    }

    fun onServerError(exception: Throwable) {
        if (webStarted) {
            return
        }
        serverCost = SystemClock.elapsedRealtime() - startAt
        LogEvent("native_server_start_error").value("duration", serverCost)
            .msg(exception.localizedMessage).report()
    }

    @Suppress("unused")
    fun onJsParsed() {
        if (webStarted) {
            return
        }
        // Measured from server readiness rather than from start; serverCost stays 0 if no server
        // callback came.
        val cost = SystemClock.elapsedRealtime() - startAt - serverCost
        LogEvent("web_js_parsed").value("duration", cost).report()
        logs += "jsParsed cost: $cost"
    }

    @Suppress("unused")
    fun onWebStarted() {
        if (webStarted) {
            return
        }
        webCost = SystemClock.elapsedRealtime() - startAt - serverCost
        LogEvent("native_web_rendered").value("web_duration", webCost)
            .value("duration", SystemClock.elapsedRealtime() - startAt).report()
        // Set after reporting, so every later phase call and addLog returns early.
        webStarted = true
        timeoutJob?.cancel()
        logs += "webStarted cost: $webCost"
    }

    fun addLog(log: String) {
        if (webStarted) {
            return
        }
        logs += log
    }

    @Suppress("unused")
    fun release() {
        timeoutJob?.cancel()
    }

    class WebStartTimeoutException(logs: List<String> = listOf()) :
        RuntimeException(ElisiWebHelper.webUserAgent) {

        init {
            // Each log line becomes a stack frame named by its text, so the crash report lists the
            // startup steps in order.
            stackTrace = logs.map {
                StackTraceElement(it, "", "", 0)
            }.toTypedArray()
        }
    }

    private companion object {
        const val TAG = "WebStartTracker-Timeout"
    }
}
