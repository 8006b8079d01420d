package com.zenrodor.core

import android.content.Context

interface ZenroDorReceiver {
    fun onRegisterSucceed(context: Context, platform: ZenroDorPlatform)

    // FCMMessageHandler has no context to give, so it passes null.
    fun onNotificationMessageArrived(context: Context?, message: ZenroDorMessage)

    fun onNotificationMessageClicked(context: Context, message: ZenroDorMessage)
}
