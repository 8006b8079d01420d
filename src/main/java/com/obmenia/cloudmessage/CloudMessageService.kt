/*
 * Receives Firebase Cloud Messaging callbacks, logging each new registration token and forwarding
 * each incoming message to FCMMessageHandler.
 */
package com.obmenia.cloudmessage

import com.obmenia.utils.log.LogUtil
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zenrodor.fcm.FCMMessageHandler

class CloudMessageService: FirebaseMessagingService() {

    /**
     * Firebase calls this when a registration token is issued or replaced; here the token is only
     * logged, not stored or sent anywhere.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        LogUtil.i(TAG, "[onNewToken] token: %s", token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Handling is delegated to FCMMessageHandler; this service only receives messages.
        FCMMessageHandler.onMessageReceived(remoteMessage)
    }

    companion object {
        private const val TAG = "CloudMessage-Service"
    }
}
