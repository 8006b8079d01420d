/*
 * Delivers RemoteMessages straight to FCMMessageService and reads the resulting ZenroDorMessage
 * from the replay cache of ElisiPushReceiver.messages. The tests check how the title and payload
 * are taken from data keys and from the notification part.
 */
package com.zenrodor.fcm

import com.google.firebase.messaging.RemoteMessage
import com.obrovan.AppTest
import com.obrovan.push.ElisiPushReceiver
import com.zenrodor.core.ZenroDorMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FCMMessageServiceTest {

    /**
     * Calls the service directly, then takes the single replayed list and returns its newest
     * message.
     */
    private fun receive(message: RemoteMessage): ZenroDorMessage {
        // Messages come only after registration, which the page asks for once the user has agreed.
        AppTest.startMain()
        Robolectric.buildService(FCMMessageService::class.java).create().get().onMessageReceived(message)
        return ElisiPushReceiver.messages.replayCache.single().last()
    }

    @Test
    fun dataMessageReachesTheReceiversMessages() {
        // A plain data message: its title and payload keys become the message's two fields.
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com")
            .addData("title", "Standup")
            .addData("payload", """{"task":"42"}""")
            .build()
        assertEquals(ZenroDorMessage("Standup", """{"task":"42"}"""), receive(message))
    }

    @Test
    fun notificationTitleWinsOverTheDataTitle() {
        // The keys FCM uses for a notification message's display part.
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com")
            .addData("gcm.n.e", "1")
            .addData("gcm.n.title", "From notification")
            .addData("title", "From data")
            .addData("payload", "p")
            .build()
        assertEquals(ZenroDorMessage("From notification", "p"), receive(message))
    }
}
