/*
 * Checks that the web page stays responsive by pinging it through the delegate and waiting for a
 * PongAction on the RxBus within a timeout. While the lifecycle owner is resumed, startCheck runs
 * three coroutines: one cancels the pending timeout on each pong, one reacts to
 * WebRenderErrorAction events, and one sends pings on a fixed interval. A missed pong or a render
 * error goes to handleError. handleError reports the error, then either asks the delegate to
 * reload or shows a dialog that restarts the process, depending on whether the server is running
 * and how many errors have occurred.
 */
package com.obrovan.web

import android.app.AlertDialog
import android.os.Process
import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.obmenia.bus.RxBus
import com.obmenia.bus.RxSubscriptions
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.ktx.extension.resumeSafely
import com.obmenia.logreport.LogEvent
import com.obmenia.utils.ActivityManager
import com.obmenia.utils.AppContext
import com.obmenia.utils.AsyncTaskUtils
import com.obmenia.utils.RestartProcessActivity
import com.obmenia.utils.log.LogUtil
import com.obrovan.MainActivity
import com.obrovan.uprade.WebVersionManager
import com.obrovan.web.action.PongAction
import com.obrovan.web.action.WebRenderErrorAction
import com.track.Tracker
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine

class WebJsChecker(private val delegate: PingPongDelegate, private val lifecycleOwner: LifecycleOwner) {

    companion object {
        private const val TAG = "WebJsChecker"
        private const val EVENT_NAME = "WebJsChecker"
        private const val PING_INTERVAL = 5000L
        private const val PONG_TIMEOUT = 3000L

        /**
         * Lives in the companion, so every instance shares it and it survives startCheck calls;
         * nothing here resets it, so the first three errors can reload and from the fourth (4 > 3)
         * the restart dialog is shown.
         */
        private var errorCount = 0
        private const val MAX_ERROR_COUNT_TO_RESTART_APP = 3
    }

    private var pongTimeoutJob: Job? = null
    private var checkJob: Job? = null
    private var pingCount = 0
    /**
     * Set by handleError to pause pinging; only startCheck clears it, so pings stay stopped after
     * an error until startCheck is called again.
     */
    private var hasError = false

    fun startCheck() {
        hasError = false
        // Cancelling the previous job first stops repeated startCheck calls from running parallel
        // ping loops.
        checkJob?.cancel()
        checkJob = lifecycleOwner.lifecycleScope.launch {
            // The block is cancelled when the owner drops below RESUMED and relaunched on resume,
            // so listeners, pings and the one-second start delay all begin again on each resume.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    // Bridges the Rx subscription into a flow; awaitClose removes it from
                    // RxSubscriptions when the collector is cancelled, so each resume cycle
                    // registers one listener and drops it again.
                    callbackFlow<PongAction> {
                        val listener = RxBus.getDefault().toObservable(PongAction::class.java)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .subscribe { trySendBlocking(it) }
                        RxSubscriptions.add(listener)
                        awaitClose { RxSubscriptions.remove(listener) }
                    }.collect {
                        LogUtil.d(TAG, "[poooooong]")
                        // A pong is not matched to a particular ping; any PongAction that arrives
                        // before the timeout fires cancels it.
                        pongTimeoutJob?.cancel()
                    }
                }

                launch {
                    callbackFlow<WebRenderErrorAction> {
                        val listener = RxBus.getDefault().toObservable(WebRenderErrorAction::class.java)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .subscribe { trySendBlocking(it) }
                        RxSubscriptions.add(listener)
                        awaitClose { RxSubscriptions.remove(listener) }
                    }.collect {
                        onWebRenderFailed()
                    }
                }

                // delay a moment before starting to send ping messages
                delay(1000L)
                launch {
                    while (isActive) {
                        if (delegate.isWebStarted && !hasError) {
                            pongTimeoutJob?.cancel()
                            ping()
                            // The timeout is a child of the lifecycle block. With a 3000 ms
                            // timeout and a 5000 ms interval, a ping at t=0 fails at t=3000 unless
                            // a pong arrives first, before the next ping at t=5000.
                            pongTimeoutJob = launch {
                                delay(PONG_TIMEOUT)
                                onPongTimeout()
                            }
                        }
                        delay(PING_INTERVAL)
                    }
                }
            }
        }
    }

    /**
     * Cancels the pending timeout so that a lost native message is not also counted as a missed
     * pong.
     */
    fun onNativeMessageLost(msg: String) {
        LogUtil.e(TAG, "onNativeMessageLost msg: $msg")
        pongTimeoutJob?.cancel()
    }

    private suspend fun onPongTimeout() {
        handleError("onPongTimeout")
    }

    private suspend fun handleError(from: String) {
        hasError = true
        errorCount++
        LogEvent(EVENT_NAME)
            .value("action", "restart")
            .value("from" , from)
            .value("pingTimes", pingCount).report()
        Tracker.newTrackEvent("restart").put("from", from)
            .put("pingTimes", pingCount.toString())
            .report()

        // Suspends until a background runnable reads the server's running flag.
        val serverIsRunning = isServerRunning()
        // Example: server running and errorCount 2 gives a reload; server not running gives the
        // restart dialog whatever the count.
        val shouldReloadWeb = serverIsRunning && errorCount <= MAX_ERROR_COUNT_TO_RESTART_APP

        LogUtil.e(
            TAG, "[handleError] %s from: %s," +
                    " pingTimes: %d, serverRunning: %s",
            if (shouldReloadWeb) "RELOAD_WEB" else "RESTART_APP",
            from,
            pingCount,
            serverIsRunning
        )

        if (shouldReloadWeb) {
            delegate.reload()
        } else {
            // The dialog cannot be cancelled, so its restart button is the only way to close it.
            AlertDialog.Builder(ActivityManager.getInstance().getTopActivity())
                .setMessage(R.string.server_error_restart_tip)
                .setPositiveButton(R.string.restart) { _, _ -> restartApp() }
                .setCancelable(false)
                .create()
                .show()
        }
    }

    private fun restartApp() {
        RestartProcessActivity.restart(
            AppContext.getAppContext(),
            Process.myPid(),
            MainActivity::class.java.name
        )
    }

    private fun ping() {
        LogUtil.d(TAG, "[ping]")
        pingCount++
        delegate.ping()
    }

    private suspend fun isServerRunning(): Boolean {
        return suspendCancellableCoroutine { continuation ->
            AsyncTaskUtils.executeRunnableAsync {
                continuation.resumeSafely(ElisiWebServer.getInstance().isRunning)
            }
        }
    }

    /**
     * Reports whether WebVersionManager's version equals the server's current version, then
     * follows the same error path as a pong timeout.
     */
    suspend fun onWebRenderFailed() {
        LogUtil.e(TAG, "[onWebRenderFailed]")
        LogEvent(EVENT_NAME)
            .value("action", "webRenderFailed")
            .value("pingTimes", pingCount)
            .value("sameVersion", TextUtils.equals(WebVersionManager.currentVersion, ElisiWebServer.getInstance().getCurrentVersion()))
            .report()
        handleError("onWebRenderFailed")
    }

    /**
     * Supplied by the owner: isWebStarted gates each ping, ping is called once per interval, and
     * reload is the recovery used while the server runs and errorCount is within the limit.
     */
    interface PingPongDelegate {
        fun ping()
        fun reload()
        val isWebStarted: Boolean
    }
}
