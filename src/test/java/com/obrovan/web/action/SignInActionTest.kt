/*
 * Checks that failed Google and WeChat sign-ins are reported to the page as a social_sign_in
 * message with error set and the provider's id.
 */
package com.obrovan.web.action

import android.app.Activity
import android.content.Intent
import com.obrovan.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInActionTest {

    @Test
    fun googleSignInFailureRepliesAnError() {
        val main = AppTest.startMain()
        // The action name is sent exactly as the app expects it.
        AppTest.send(main, """{"action":"google_sigin_in"}""")
        // Google's sign-in screen is started, and comes back without an account.
        var signIn: Intent? = null
        AppTest.waitFor {
            // Drains the activities started for a result until the Google sign-in hub activity
            // turns up.
            signIn = generateSequence { shadowOf(main).nextStartedActivityForResult?.intent }
                .firstOrNull { it.component?.className?.endsWith(".SignInHubActivity") == true }
            signIn != null
        }
        // The result comes back with no data, so no account is returned.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, null)
        AppTest.waitFor { AppTest.lastSent(main)?.optString("action") == "social_sign_in" }
        val data = AppTest.lastSent(main)!!.getJSONObject("data")
        assertEquals("google.com", data.getString("providerId"))
        assertTrue(data.getBoolean("error"))
        assertTrue(data.getString("error_code").isNotEmpty())
    }

    @Test
    fun weChatSignInFailureRepliesAnError() {
        val main = AppTest.startMain()
        AppTest.send(main, """{"action":"wechat_sigin_in"}""")
        // The WeChat failure reply is read right after send, with no waiting.
        val reply = AppTest.lastSent(main)!!
        assertEquals("social_sign_in", reply.getString("action"))
        val data = reply.getJSONObject("data")
        assertEquals("wechat.com", data.getString("providerId"))
        assertTrue(data.getBoolean("error"))
        // error_code is the number 500 here, not a string.
        assertEquals(500, data.getInt("error_code"))
    }
}
