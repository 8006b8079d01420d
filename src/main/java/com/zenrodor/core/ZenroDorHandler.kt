package com.zenrodor.core

class ZenroDorHandler {

    val logger: ZenroDorLogger = DefaultZenroDorLogger(this)

    // Set by ZenroDorClient.setPushReceiver when the application starts.
    lateinit var pushReceiver: ZenroDorReceiver
}
