package com.zenrodor.core

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.obrovan.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ZenroDorClientTest {

    /** A device with Play services. */
    @Implements(GoogleApiAvailability::class)
    class ShadowPlayServices {
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }

    /** FCM that hands out a token without the network (the app has no Firebase project here). */
    @Implements(FirebaseMessaging::class)
    class ShadowFcm {
        @Implementation
        fun getToken(): Task<String> = Tasks.forResult(TOKEN)

        companion object {
            const val TOKEN = "fcm-token-1"

            @JvmStatic
            @Implementation
            fun getInstance(): FirebaseMessaging {
                // Built without its constructor, which needs a configured FirebaseApp.
                val unsafe = ReflectionHelpers.getStaticField<sun.misc.Unsafe>(
                    sun.misc.Unsafe::class.java, "theUnsafe")
                val instance = unsafe.allocateInstance(FirebaseMessaging::class.java) as FirebaseMessaging
                ReflectionHelpers.callInstanceMethod<Any>(instance, "\$\$robo\$init")
                return instance
            }
        }
    }

    private fun requestToken() = AppTest.startMain().let { main ->
        AppTest.send(main, """{"action":"request_token"}""")
        AppTest.waitFor { AppTest.lastSent(main)?.optString("action") == "received_token" }
        AppTest.lastSent(main)!!
    }

    @Test
    @Config(shadows = [ShadowPlayServices::class, ShadowFcm::class])
    fun requestTokenRepliesWithTheRegisteredToken() {
        val data = requestToken().getJSONObject("data")
        assertEquals(ShadowFcm.TOKEN, data.getString("token"))
        assertEquals("FCM", data.getString("platform"))
    }

    @Test
    fun requestTokenWithoutPlayServicesRepliesWithTheError() {
        val reply = requestToken()
        assertTrue(reply.getBoolean("error"))
        assertEquals("unknown", reply.getString("error_code"))
        assertEquals("fcm not supported", reply.getString("error_msg"))
    }
}
