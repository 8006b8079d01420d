/*
 * Sends get_plan_price for a subscription and a one-off purchase and checks that a reply still
 * comes, with an empty data object, whether the Play Store is missing or present without working
 * billing.
 */
package com.obrovan.web.action

import android.content.pm.PackageInfo
import android.webkit.WebView
import com.obmenia.elisi.elisiwrapper.R
import com.obrovan.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GetSkuInfoActionTest {

    /**
     * Two plans, one with type inapp/sub and one with inapp/iap, so the subscription and one-off
     * queries are both asked for.
     */
    private val msg = """{"action":"get_plan_price","data":{"plan_list":[{"id":"com.app.pro.month","type":"inapp/sub"},{"id":"com.app.lifetime","type":"inapp/iap"}]}}"""

    @Test
    fun repliesWithoutPricesWhenPlayCannotGiveThem() {
        val main = AppTest.startMain()

        // No Play Store.
        AppTest.send(main, msg)
        // Without the Play Store the reply is read straight after send, with no waiting.
        val reply = AppTest.lastSent(main)!!
        assertEquals("get_plan_price", reply.getString("action"))
        assertEquals(0, reply.getJSONObject("data").length())

        // Play Store there, billing unavailable: both queries fail and the reply still comes.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        main.findViewById<WebView>(R.id.webview).evaluateJavascript("", null) // clears the last reply
        AppTest.send(main, msg)
        // With the Play Store installed, the reply only comes after the billing queries fail, so
        // the test waits for it.
        AppTest.waitFor { AppTest.lastSent(main)?.optString("action") == "get_plan_price" }
        assertEquals(0, AppTest.lastSent(main)!!.getJSONObject("data").length())
    }
}
