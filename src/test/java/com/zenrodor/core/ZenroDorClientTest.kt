/*
 * Checks request_token under three device setups chosen with Robolectric shadows. In the first,
 * Play services and an FCM token call both succeed. In the second, only Play services is shadowed.
 * In the third, neither is. Each case waits for the received_token reply and checks either the
 * token and platform or the error fields.
 */
package com.zenrodor.core

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.obrovan.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class ZenroDorClientTest {

    /** A device with Play services. */
    @Implements(GoogleApiAvailability::class)
    class ShadowPlayServices {
        /**
         * Always reports Play services as available.
         */
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }

    /** The FCM server's answer to the token call, stood in for (no network here). */
    @Implements(FirebaseMessaging::class)
    class ShadowFcmToken {
        @Implementation
        fun getToken(): Task<String> = Tasks.forResult(TOKEN)

        companion object {
            const val TOKEN = "fcm-token-1"
        }
    }

    /**
     * Starts the app, asks for a token and returns the received_token reply.
     */
    private fun requestToken() = AppTest.startMain().let { main ->
        AppTest.send(main, """{"action":"request_token"}""")
        AppTest.waitFor { AppTest.lastSent(main)?.optString("action") == "received_token" }
        AppTest.lastSent(main)!!
    }

    @Test
    @Config(shadows = [ShadowPlayServices::class, ShadowFcmToken::class])
    fun requestTokenRepliesWithTheRegisteredToken() {
        val data = requestToken().getJSONObject("data")
        // The token from the shadow is passed through unchanged, with platform FCM.
        assertEquals(ShadowFcmToken.TOKEN, data.getString("token"))
        assertEquals("FCM", data.getString("platform"))
    }

    @Test
    @Config(shadows = [ShadowPlayServices::class])
    fun requestTokenThatFcmCannotAnswerRepliesWithTheErrorAndTheAppKeepsRunning() {
        val main = AppTest.startMain()
        AppTest.send(main, """{"action":"request_token"}""")
        AppTest.waitFor(30_000) { AppTest.lastSent(main)?.optString("action") == "received_token" }
        assertTrue(AppTest.lastSent(main)!!.getBoolean("error"))
        assertFalse(main.isFinishing)
    }

    @Test
    fun requestTokenWithoutPlayServicesRepliesWithTheError() {
        // Without ShadowPlayServices, FCM counts as unsupported and no token call is made.
        val reply = requestToken()
        assertTrue(reply.getBoolean("error"))
        assertEquals("unknown", reply.getString("error_code"))
        assertEquals("fcm not supported", reply.getString("error_msg"))
    }
}
