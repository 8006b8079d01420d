package com.zenrodor.fcm

import com.google.firebase.messaging.RemoteMessage
import com.zenrodor.core.ZenroDorClient
import com.zenrodor.core.ZenroDorMessage

object FCMMessageHandler {

    /**
     * The title comes from the notification, else from the data key "title"; the payload is the
     * data key "payload" (the key the "detail" command reads).
     */
    fun onMessageReceived(remoteMessage: RemoteMessage) {
        val message = ZenroDorMessage(
            title = remoteMessage.notification?.title ?: remoteMessage.data["title"],
            payload = remoteMessage.data["payload"]
        )
        ZenroDorClient.handler.pushReceiver.onNotificationMessageArrived(null, message)
    }
}
