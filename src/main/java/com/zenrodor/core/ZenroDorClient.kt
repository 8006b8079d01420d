/*
 * Gives app code one entry point for push. A lazily created FCM provider handles registration,
 * support checks and token lookups, while the shared handler holds the receiver that gets push
 * callbacks. setPushReceiver must run before a click or message is forwarded, because the
 * handler's receiver is lateinit and reading it unset throws.
 */
package com.zenrodor.core

import android.content.Context
import com.obmenia.utils.BusinessException
import com.zenrodor.fcm.FCMPushProvider

object ZenroDorClient {

    val handler = ZenroDorHandler()

    // FCM is the only provider in the build.
    private val provider: BaseZenroDorProvider by lazy { FCMPushProvider() }

    fun setPushReceiver(receiver: ZenroDorReceiver) {
        handler.pushReceiver = receiver
    }

    @Throws(BusinessException::class)
    suspend fun register(context: Context): Boolean {
        // An unsupported device fails here with a BusinessException naming the platform, and
        // provider.register is never reached.
        if (!provider.isSupport(context)) {
            throw BusinessException(null, "${provider.platformName} not supported")
        }
        return provider.register(context, RegisterType.DEFAULT)
    }

    @Throws(BusinessException::class)
    suspend fun getRegisterId(context: Context): String? = provider.getRegisterId(context)

    fun getPlatformName(): String = provider.platformName

    fun onNotificationMessageClicked(context: Context, message: ZenroDorMessage) {
        handler.pushReceiver.onNotificationMessageClicked(context, message)
    }
}
