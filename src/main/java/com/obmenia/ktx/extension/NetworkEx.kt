package com.obmenia.ktx.extension

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * The state of the active network, or null when there is none.
 */
fun Context.getNetworkInfo(): NetworkInfo? {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork ?: return null
    return connectivityManager.getNetworkCapabilities(network)?.toNetworkInfo()
}

/**
 * Follows the default network, so the callback also gets onBlockedStatusChanged.
 */
fun Context.registerNetworkCallback(callback: ConnectivityManager.NetworkCallback) {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    connectivityManager.registerDefaultNetworkCallback(callback)
}

fun NetworkCapabilities.toNetworkInfo(): NetworkInfo =
    NetworkInfo(
        connected = hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
        reachable = hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        vpn = hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    )
