/*
 * Runs at most one DBClient on its own HandlerThread: start, stop and wakeUp post messages, and
 * handleMessage runs the matching internal step on that thread. start also records a requested
 * alive duration and a start time. A coroutine on MainScope compares these with elapsed realtime
 * once a minute and calls stop by itself when the duration has passed. stop clears both values at
 * once, before the posted stop message is handled.
 */
package com.obrovan.gouch

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.SystemClock
import com.obmenia.utils.AppContext
import com.obmenia.utils.TimeUtil
import com.obmenia.utils.log.LogUtil
import com.obrovan.utils.NetworkUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ElisiGouchService : Handler.Callback {
    private const val TAG = "ElisiGouchService"

    private const val MSG_START = 1000
    private const val MSG_STOP = 2000
    private const val MSG_WAKEUP = 3000

    private val ENABLE = true

    private var dbClient: DBClient? = null

    internal var aliveDuration: Long = 0L
    internal var startTime: Long = 0L

    private val thread = HandlerThread(TAG).apply {
        start()
    }

    private val handler = Handler(thread.looper, this)
    private val scope: CoroutineScope = MainScope()

    init {
        startAutoStopJob()
    }

    // Checks every minute whether the requested alive duration has elapsed and stops the client if so.
    private fun startAutoStopJob() {
        scope.launch {
            while (isActive) {
                delay(TimeUtil.ONE_MINUTE)
                // A startTime of 0 means stopped. With the default Long.MAX_VALUE duration, the
                // difference never reaches it. A 10-minute request is acted on between 10 and 11
                // minutes after the latest start.
                if (startTime > 0 && (SystemClock.elapsedRealtime() - startTime >= aliveDuration)) {
                    stop("autoStopIfNeeded")
                }
            }
        }
    }

    fun start(params: StartDBParams, from: String, aliveDurationInMillis: Long = Long.MAX_VALUE) {
        if (!ENABLE) return
        LogUtil.i(TAG, "[start] request, from: %s, aliveDuration: %s, params: %s", from, aliveDurationInMillis, params)
        // The larger duration is kept. A 10-minute request followed by a 5-minute one keeps 10
        // minutes, counted from the second call because startTime is reset below.
        if (this.aliveDuration < aliveDurationInMillis) {
            this.aliveDuration = aliveDurationInMillis
        }
        this.startTime = SystemClock.elapsedRealtime()
        handler.sendMessage(handler.obtainMessage(MSG_START).apply { obj = Pair(params, from) })
    }

    fun stop(from: String) {
        LogUtil.i(TAG, "[stop] request from: $from")
        handler.sendMessage(handler.obtainMessage(MSG_STOP).apply { obj = from })
        // This clears the timing fields right away on the caller's thread, so the auto-stop check
        // stops matching before MSG_STOP is handled.
        onStop()
    }

    private fun onStop() {
        aliveDuration = 0L
        startTime = 0L
    }

    fun wakeUp() {
        handler.sendMessage(handler.obtainMessage(MSG_WAKEUP))
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_START -> {
                val pair = msg.obj as Pair<StartDBParams, String>
                startInternal(pair.first, pair.second)
            }

            MSG_STOP -> {
                stopInternal(msg.obj?.toString() ?: "")
            }

            MSG_WAKEUP -> {
                wakeUpInternal()
            }
        }
        return true
    }

    private fun startInternal(params: StartDBParams, from: String) {
        // A running client with equal params is kept. Otherwise the old client is stopped before a
        // new one replaces it.
        if (dbClient != null && dbClient!!.isRunning() && dbClient?.params == params) {
            LogUtil.w(TAG, "[startInternal] ignore, started")
            return
        }
        dbClient?.stop("ElisiGouchService-startInternal-$from")
        LogUtil.d(TAG, "[startInternal] start new worker")
        val client = DBClient(params, handler)
        client.start()
        dbClient = client
    }

    private fun stopInternal(from: String) {
        LogUtil.i(TAG, "[stopInternal] from : $from, stopped: ${dbClient == null}")
        dbClient?.stop("ElisiGouchService-stopInternal-$from")
        dbClient = null
    }

    private fun wakeUpInternal() {
        LogUtil.i(TAG, "[wakeUpInternal] stopped: ${dbClient == null}")
        // Wake-up is skipped when there is no client or no network connection.
        if (dbClient != null && NetworkUtil.isConnected(AppContext.getAppContext())) {
            dbClient?.wakeUp()
        }
    }
}
