/*
 * Receives push callbacks from the ZenroDor SDK, logging registration and routing notification
 * messages to the app. Each arriving message is appended to a list held in a state flow, which
 * other code observes through `messages`. A tapped notification launches `MainActivity`, with the
 * message serialized to JSON in the intent extra "elisPushMessage". The list only grows here;
 * nothing shown removes entries.
 */
package com.obrovan.push

import android.content.Context
import android.content.Intent
import com.obmenia.utils.IntentUtils
import com.obmenia.utils.JsonUtil
import com.obmenia.utils.log.LogUtil
import com.obrovan.MainActivity
import com.zenrodor.core.ZenroDorMessage
import com.zenrodor.core.ZenroDorPlatform
import com.zenrodor.core.ZenroDorReceiver
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object ElisiPushReceiver : ZenroDorReceiver {
    private val tag = "ElisiPush-AppPushReceiver"

    private val _messages = MutableStateFlow<List<ZenroDorMessage>>(emptyList())

    /**
     * Exposed read-only; because it wraps a StateFlow, new collectors immediately receive the
     * current full list.
     */
    val messages: SharedFlow<List<ZenroDorMessage>> = _messages.asSharedFlow()

    override fun onRegisterSucceed(context: Context, platform: ZenroDorPlatform) {
        LogUtil.i(tag, "onRegisterSucceed $platform")
    }

    override fun onNotificationMessageArrived(context: Context?, message: ZenroDorMessage) {
        LogUtil.i(tag, "onNotificationMessageArrived $message")

        // Publish a new list instance so that collectors are notified
        val currentMessages = _messages.value.toMutableList()
        currentMessages.add(message)
        _messages.value = currentMessages
    }

    override fun onNotificationMessageClicked(context: Context, message: ZenroDorMessage) {
        LogUtil.i(tag, "onNotificationMessageClicked $message")
        IntentUtils.startActivity(context, Intent(context, MainActivity::class.java).apply {
            // The whole message travels as a JSON string, so the receiving screen must parse it
            // back itself.
            putExtra("elisPushMessage", JsonUtil.toJson(message))
        })

    }
}
