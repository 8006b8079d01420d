package com.zenrodor.core

// Default values give the no-argument constructor that Gson and the callers use.
data class ZenroDorMessage(
    var title: String? = null,
    var payload: String? = null
)
