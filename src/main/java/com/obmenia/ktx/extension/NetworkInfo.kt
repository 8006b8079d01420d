/*
 * Holds connection state; reachability and VPN status stay null unless supplied.
 */
package com.obmenia.ktx.extension

data class NetworkInfo(
    val connected: Boolean,
    val reachable: Boolean? = null,
    val vpn: Boolean? = null
)
