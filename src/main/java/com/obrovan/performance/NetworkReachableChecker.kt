/*
 * Tracks network state through platform callbacks and, when a web load fails with a known network
 * error, probes whether the failing URL and two reference hosts can be reached. monitorNetwork
 * seeds a cached NetworkInfo and clears it along with the blocked flag whenever a network appears
 * or disappears; later callbacks update the cache only when the value changes. checkPathReachable
 * filters the error message, allows one run per minute, then runs a HEAD request to the failing
 * URL on the IO dispatcher in parallel with checkThirdPartyHostReachable. Both probes log their
 * outcome, and checkThirdPartyHostReachable also returns per-host results.
 */
package com.obrovan.performance

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import com.obmenia.http.HttpTask
import com.obmenia.ktx.extension.NetworkInfo
import com.obmenia.ktx.extension.getNetworkInfo
import com.obmenia.ktx.extension.registerNetworkCallback
import com.obmenia.ktx.extension.toNetworkInfo
import com.obmenia.utils.AppContext
import com.obmenia.utils.TimeUtil
import com.obmenia.utils.log.LogUtil
import com.obrovan.utils.NetworkUtil
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object NetworkReachableChecker {

    private const val TAG = "NetworkReachableChecker"

    /**
     * Null means unknown; it is set by onBlockedStatusChanged and cleared by any availability
     * change.
     */
    private var networkBlocked: Boolean? = null
    private var networkInfo: NetworkInfo? = null

    fun monitorNetwork() {
        // Seeding the cache means a first onCapabilitiesChanged carrying the same info is skipped
        // and not logged.
        networkInfo = AppContext.getAppContext().getNetworkInfo()

        LogUtil.i(TAG, "[monitorNetwork] initialNetworkInfo: $networkInfo")

        AppContext.getAppContext().registerNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // After a reset, the next blocked or capabilities callback never equals the cache, so
            // it is always stored and logged, even if it matches the value from before the change.
            private fun resetNetworkStatusCache() {
                networkBlocked = null
                networkInfo = null
            }

            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                resetNetworkStatusCache()

                LogUtil.i(TAG, "[monitorNetwork] onAvailable")
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                resetNetworkStatusCache()

                LogUtil.i(TAG, "[monitorNetwork] onLost")
            }

            override fun onUnavailable() {
                super.onUnavailable()
                resetNetworkStatusCache()

                LogUtil.i(TAG, "[monitorNetwork] onUnavailable")
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                super.onBlockedStatusChanged(network, blocked)
                if (blocked == networkBlocked) return
                networkBlocked = blocked

                LogUtil.i(TAG, "[monitorNetwork] onBlockedStatusChanged blocked: %s", blocked)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                val newNetworkInfo = networkCapabilities.toNetworkInfo()
                if (newNetworkInfo == networkInfo) return
                networkInfo = newNetworkInfo

                LogUtil.i(TAG, "[monitorNetwork] onCapabilitiesChanged %s", newNetworkInfo)
            }
        })
    }

    /**
     * Matched as substrings of the uppercased message, so "net::err_name_not_resolved" matches
     * ERR_NAME_NOT_RESOLVED.
     */
    private val webNetworkErrors = listOf(
        "ERR_ADDRESS_UNREACHABLE", "ERR_NAME_NOT_RESOLVED", "ERR_CONNECTION_TIMED_OUT",
        "DB_REPLICATE_TIMEOUT", "APP_CHECK_NETWORK"
    )

    /**
     * isCheckingPath stops overlapping runs while a check is in flight; lastCheckPathTime holds
     * the elapsedRealtime value of the last start and drives the one-minute throttle.
     */
    private var isCheckingPath = false
    private var lastCheckPathTime = 0L
    fun checkPathReachable(url: Uri?, errorMsg: String?) {
        if (url == null || errorMsg == null) return
        if (!NetworkUtil.isConnected(AppContext.getAppContext())) return

        // Returns early when no listed code appears in the message.
        webNetworkErrors.find {
            errorMsg.uppercase().contains(it)
        } ?: return

        if (isCheckingPath) return

        // For example, a call 30 s after the last start returns here, while a call 61 s after it
        // goes on.
        if (SystemClock.elapsedRealtime() - lastCheckPathTime < TimeUtil.ONE_MINUTE) return
        isCheckingPath = true
        lastCheckPathTime = SystemClock.elapsedRealtime()
        CoroutineScope(Dispatchers.IO).launch {
            // coroutineScope waits for both child probes, and each catches its own exceptions, so
            // isCheckingPath is cleared only after both finish.
            coroutineScope {

                launch {
                    checkThirdPartyHostReachable(errorMsg)
                }

                launch {
                    val start = SystemClock.elapsedRealtime()
                    try {
                        // The response is closed at once and only its status code is logged, so a
                        // 404 or 500 still counts as a successful reach here.
                        val response = headRequest(url.toString()).also { it.close() }
                        LogUtil.i(
                            TAG,
                            "NetworkReachableChecker-checkPathReachableSuccess: url: %s, code: %s, cost: %s, from: %s",
                            url, response.code, SystemClock.elapsedRealtime() - start, errorMsg
                        )
                    } catch (e: Exception) {
                        LogUtil.e(
                            TAG,
                            "NetworkReachableChecker-checkPathReachableError: url: %s, error: %s, cost: %s, from: %s",
                            url,
                            e.localizedMessage,
                            SystemClock.elapsedRealtime() - start, errorMsg
                        )
                    }
                }
            }

            isCheckingPath = false
        }
    }

    /**
     * A new client is built per call with 30-second read and write timeouts; execute blocks the
     * thread, which is why callers run it on Dispatchers.IO.
     */
    private fun headRequest(url: String): Response {
        return OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS) //  设置读取超时时间
            .writeTimeout(30, TimeUnit.SECONDS) //  设置写的超时时间
            .build().newCall(Request.Builder().url(url).head().build()).execute()
    }

    /**
     * Returns null when not connected; otherwise it returns the list with success, error and cost
     * filled in for each host.
     */
    suspend fun checkThirdPartyHostReachable(from: String?): List<ThirdPartyHostCheckResult>? {
        if (!NetworkUtil.isConnected(AppContext.getAppContext())) return null


        val list = mutableListOf(
            ThirdPartyHostCheckResult("OtherHost", "https://www.apple.com/", false),
            ThirdPartyHostCheckResult("ElisiHost", HttpTask.PRO_URL, true)
        )


        // Each host gets its own coroutine on the caller's dispatcher, and coroutineScope returns
        // only once every probe has finished, so the list is complete by the time it is returned.
        coroutineScope {
            for (r in list) {
                launch {
                    val start = SystemClock.elapsedRealtime()
                    val message = try {
                        headRequest(r.url).close()
                        r.success = true
                        "${r.url} success"
                    } catch (e: Exception) {
                        e.printStackTrace()
                        r.error = e.localizedMessage
                        r.success = false
                        "${r.url} error: ${e.localizedMessage}"
                    }
                    // Cost is measured in milliseconds of elapsedRealtime and covers both the
                    // success and failure paths.
                    r.cost = SystemClock.elapsedRealtime() - start
                    LogUtil.i(
                        TAG,
                        "NetworkReachableChecker-checkThirdPartyHostReachable %s, cost: %s, from: %s",
                        message,
                        r.cost,
                        from
                    )
                }
            }
        }


        val successOtherHost = list.find {
            !it.isElisi && it.success
        }
        val successElisiHost = list.find {
            it.isElisi && it.success
        }

        return list
    }

    /**
     * A mutable holder filled in by the probe; isElisi marks the entry built from
     * HttpTask.PRO_URL.
     */
    class ThirdPartyHostCheckResult(val name: String, val url: String, val isElisi: Boolean) {
        var cost = 0L
        var error: String? = null
        var success = false
    }
}
