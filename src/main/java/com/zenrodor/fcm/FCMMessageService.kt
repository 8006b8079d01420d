/*
 * Receives Firebase Cloud Messaging callbacks: a new token is only logged, and each incoming
 * message is handed to FCMMessageHandler after the base class handles it.
 */
package com.zenrodor.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zenrodor.core.ZenroDorClient

class FCMMessageService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        ZenroDorClient.handler.logger.i("fcm", "[onNewToken] token: $token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        FCMMessageHandler.onMessageReceived(remoteMessage)
    }
}
