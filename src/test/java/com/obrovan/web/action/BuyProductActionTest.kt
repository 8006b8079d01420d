/*
 * Drives the buy_product message through MainActivity's page bridge against a BackendServer on
 * loopback, and checks the reply the page gets for each set of installed pay apps. setUp seeds the
 * backend with one plan and WeChat settings, starts it, and stores its URL in the server_url
 * preference before MainActivity starts. tearDown stops the backend. Each test fakes installed
 * apps through the shadow package manager, sends the purchase and waits for the buy_product reply
 * via AppTest.lastSent. The backend's orders and receipts lists show whether an order or receipt
 * reached it.
 */
package com.obrovan.web.action

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.elisi.elisiwrapper.wxapi.WXPayEntryActivity
import com.obmenia.utils.PreferenceUtil
import com.obrovan.AppTest
import com.obrovan.MainActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.backend.BackendServer
import java.time.Duration

/** buy_product as the page sends it, against the backend stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class BuyProductActionTest {

    /**
     * Holds the backend's data file and files folder for one test; JUnit deletes both afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var backend: BackendServer
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // One active plan whose plan_id is pro_month, the same productId that send() puts in every
        // request.
        val data = tmp.newFile("data.json").apply {
            writeText(
                """{"plans": [{"plan_id": "pro_month", "hint": "Pro", "price": "18.00", "status": "active"}],
                   "wechat": {"appid": "wx0000000000000000", "partnerid": "1900000000", "key": "k"}}"""
            )
        }
        // Port 0 lets the server pick a free port, which is read back from backend.port for the
        // URL below.
        backend = BackendServer.start(0, data, tmp.newFolder("files"))
        // Written before startMain, so the activity starts with the preference already pointing at
        // this backend.
        PreferenceUtil.open(RuntimeEnvironment.getApplication())
            .putString("server_url", "http://127.0.0.1:${backend.port}")
        main = AppTest.startMain()
    }

    @After
    fun tearDown() {
        // Stops the server after each test, so every test starts with a fresh backend and empty
        // order lists.
        backend.stop()
    }

    @Test
    fun noPayAppRepliesNotSupported() {
        // Neither WeChat nor the Play Store is installed, so the app has no pay method to offer.
        val reply = buy()
        assertEquals("NOT_SUPPORTED", reply.getString("error_code"))
        // The app gives up before contacting the backend, so no order is created.
        assertTrue(backend.orders.isEmpty())
    }

    @Test
    fun googlePlayWithBillingUnavailableRepliesAnError() {
        // Only the Play Store is present, so the Google billing path is taken without a chooser.
        install("com.android.vending")
        val reply = buy()
        assertTrue(reply.getBoolean("error"))
        // GooglePayStrategy.checkPurchaseAvailable: the subscriptions feature is not there.
        assertEquals("-2", reply.getString("error_code"))
        assertEquals(main.getString(R.string.iap_not_supported), reply.getString("error_msg"))
        // The check fails before any purchase, so no receipt reaches the backend.
        assertTrue(backend.receipts.isEmpty())
        // The error must leave no dialog open on the page.
        assertNoDialogShowing()
    }

    @Test
    fun weChatRefusingThePayRequestEndsThePurchase() {
        install("com.tencent.mm")
        // Nothing in the fake WeChat takes the request.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val reply = buy()
        assertEquals("UNKNOWN", reply.getString("error_code"))
        // The order is created on the backend before WeChat is asked, so it stays at one even
        // though the purchase fails.
        assertEquals(1, backend.orders.size)
        assertNoDialogShowing()
    }

    @Test
    fun weChatPayResultEndsThePurchase() {
        // The pay entry WeChat declares, which the SDK reads before it starts WeChat.
        install("com.tencent.mm", Bundle().apply {
            // The class name that answerFromWeChat later expects as the component of the started
            // WeChat activity.
            putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayUI")
        })

        // The first purchase is cancelled in WeChat: errCode -2 yields USER_CANCELED.
        send()
        answerFromWeChat(-2)
        assertEquals("USER_CANCELED", awaitReply().getString("error_code"))

        // The second purchase succeeds with errCode 0 and runs through the same send and answer
        // steps.
        send()
        answerFromWeChat(0)
        // The app gives the backend 3 s to learn of the payment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The reply only arrives once the 3 s wait has been idled through on the main looper.
        val reply = awaitReply()
        assertFalse(reply.optBoolean("error"))
        assertTrue(reply.getBoolean("data"))
        // Two orders, one per send(), since each purchase creates its own order before WeChat
        // starts.
        assertEquals(2, backend.orders.size)
        assertNoDialogShowing()
    }

    @Test
    fun bothPayAppsLetTheUserChoose() {
        // Both apps are installed, so every purchase first shows the pay-way chooser; WeChat
        // launches still fail as in the refusal test.
        install("com.tencent.mm")
        install("com.android.vending")
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)

        send()
        // Dismissing the chooser without picking replies CANCEL_CHOOSE_PAY_WAY.
        ShadowDialog.getLatestDialog().cancel()
        assertEquals("CANCEL_CHOOSE_PAY_WAY", awaitReply().getString("error_code"))

        send()
        // Picking Google follows the billing-unavailable path: error -2 and no order.
        AppTest.clickDialogButton(ShadowDialog.getLatestDialog(), R.id.ll_google)
        assertEquals("-2", awaitReply().getString("error_code"))
        assertTrue(backend.orders.isEmpty())

        send()
        // Picking WeChat creates an order, then the launch fails and the reply is UNKNOWN.
        AppTest.clickDialogButton(ShadowDialog.getLatestDialog(), R.id.ll_wechat)
        assertEquals("UNKNOWN", awaitReply().getString("error_code"))
        assertEquals(1, backend.orders.size)
    }

    /**
     * Registers a package, with optional application meta-data, so package-manager lookups for pkg
     * find it.
     */
    private fun install(pkg: String, metaData: Bundle? = null) {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                this.metaData = metaData
            }
        })
    }

    private fun send() {
        main.webView().evaluateJavascript("", null) // marks where this purchase's reply starts
        AppTest.send(
            main,
            """{"action":"buy_product","data":{"productId":"pro_month","productIdMapping":"com.app.pro.month","type":"inapp/sub"}}"""
        )
    }

    /**
     * Sends one purchase and waits for its reply; used where no user step comes between them.
     */
    private fun buy(): JSONObject {
        send()
        return awaitReply()
    }

    /**
     * Polls until the page's last message is a buy_product reply, captures it inside the lambda
     * and returns it.
     */
    private fun awaitReply(): JSONObject {
        var reply: JSONObject? = null
        AppTest.waitFor { reply = AppTest.lastSent(main)?.takeIf { it.optString("action") == "buy_product" }; reply != null }
        return reply!!
    }

    /** WeChat has been started with the pay request; it answers through WXPayEntryActivity. */
    private fun answerFromWeChat(errCode: Int) {
        // Waits until the app has launched a WeChat activity, then checks it used the pay entry
        // class from the meta-data.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        AppTest.waitFor { app.peekNextStartedActivity()?.component?.packageName == "com.tencent.mm" }
        assertEquals("com.tencent.mm.PayUI", app.nextStartedActivity.component!!.className)
        // Lets pending main-thread work finish before the answer comes back.
        AppTest.idle()
        // Builds the entry activity as WeChat would start it and hands it the result through
        // onResp.
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        entry.onResp(PayResp().apply { this.errCode = errCode })
        AppTest.idle()
        // The entry activity closes itself once it has passed the result on.
        assertTrue(entry.isFinishing)
    }

    /**
     * Checks that every dialog shown so far has been dismissed, not just that none was ever shown.
     */
    private fun assertNoDialogShowing() {
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    /**
     * Shortcut to the activity's WebView, used by send() for its empty-script call.
     */
    private fun MainActivity.webView() = findViewById<android.webkit.WebView>(R.id.webview)
}
