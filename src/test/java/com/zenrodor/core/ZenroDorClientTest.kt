package com.zenrodor.core

import com.obrovan.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZenroDorClientTest {

    @Test
    fun requestTokenWithoutPlayServicesRepliesWithTheError() {
        val main = AppTest.startMain()
        AppTest.send(main, """{"action":"request_token"}""")
        AppTest.waitFor { AppTest.lastSent(main)?.optString("action") == "received_token" }
        val reply = AppTest.lastSent(main)!!
        assertTrue(reply.getBoolean("error"))
        assertEquals("unknown", reply.getString("error_code"))
        assertEquals("fcm not supported", reply.getString("error_msg"))
    }
}
