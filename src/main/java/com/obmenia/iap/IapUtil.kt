/*
 * Runs an in-app purchase. pay reads product fields from a JSONObject and lists the channels whose
 * package is installed. It lets the user pick a channel when there are two, then starts the chosen
 * strategy while a loading dialog is shown. Channel choice is a suspending wrapper around a dialog
 * and resumes from its dismiss listener. isSupported caches the install check on first read, so
 * later installs or removals are not seen.
 */
package com.obmenia.iap

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.ktx.extension.resumeSafely
import com.obmenia.ktx.extension.resumeWithExceptionSafely
import com.obmenia.utils.BusinessException
import com.obmenia.utils.IntentUtils
import com.obrovan.MainActivity
import com.obrovan.iap.GooglePayStrategy
import com.obrovan.iap.WXPayStrategy
import com.obrovan.widget.CustomDialog
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

object IapUtil {

    /**
     * null means not yet checked; after that it holds the first result for the object's lifetime.
     */
    private var supported: Boolean? = null

    val isSupported: Boolean
        get() {
            if (supported == null) {
                supported = IntentUtils.isInstalled("com.tencent.mm") || IntentUtils.isInstalled("com.android.vending")
            }
            return supported!!
        }

    suspend fun pay(activity: Activity, data: JSONObject) {
        // optString does not throw on missing keys, so absent fields flow on to the strategies
        // without failing here.
        val productId = data.optString("productId")
        val productIdMapping = data.optString("productIdMapping")
        val type = data.optString("type")

        // SkuType type
        // "inapp" 表示一次性商品购买
        // "subs" 表示自动续费类商品购买
        val iabType = if (SkuType.SUB.type.equals(type, ignoreCase = true)) "subs" else "inapp"

        val payWays = getPayWays()

        // An empty channel list resumes with null, which becomes NOT_SUPPORTED here, while closing
        // the chooser without a pick throws CANCEL_CHOOSE_PAY_WAY from choosePayWay.
        val way = choosePayWay(activity, payWays) ?: throw BusinessException(ErrorCode.NOT_SUPPORTED.name, "")
        val loading = CustomDialog(activity, CustomDialog.Style.LOADING).apply {
            setMessage(activity.getString(R.string.please_wait))
        }
        // finally closes the loading dialog whether the purchase returns, throws or is cancelled.
        try {
            loading.show()
            when (way) {
                PayWay.WeChat -> gotoWechat(productId)
                // Only this path receives iabType and productIdMapping; the WeChat path gets just
                // productId.
                PayWay.GooglePlay -> gotoGoogleIap(iabType, productId, productIdMapping)
            }
        } finally {
            loading.dismiss()
        }
    }


    private fun getPayWays(): List<PayWay> {
        val ways = mutableListOf<PayWay>()
        if (IntentUtils.isInstalled("com.tencent.mm")) {
            ways.add(PayWay.WeChat)
        }
        if (IntentUtils.isInstalled("com.android.vending")) {
            ways.add(PayWay.GooglePlay)
        }
        return ways
    }

    private suspend fun choosePayWay(activity: Activity, payWays: List<PayWay>): PayWay? = suspendCancellableCoroutine { cont ->
        when {
            // With zero or one channel no dialog is shown; for example, only GooglePlay installed
            // resumes at once with GooglePlay.
            payWays.size <= 1 -> cont.resumeSafely(payWays.firstOrNull())
            else -> {
                // Written by a click and read once in the dismiss listener; each click sets it
                // before dismissing, so a close without a click leaves it null.
                var payWay: PayWay? = null
                val mDialog = CustomDialog(activity).apply {
                    setPositiveButton(null, null)
                    setNegativeButton(null, null)
                }
                val view: View = LayoutInflater.from(activity).inflate(R.layout.dialog_choose_pay_way, null).apply {
                    findViewById<View>(R.id.ll_wechat).setOnClickListener {
                        payWay = PayWay.WeChat
                        mDialog.dismiss()
                    }
                    findViewById<View>(R.id.ll_google).setOnClickListener {
                        payWay = PayWay.GooglePlay
                        mDialog.dismiss()
                    }
                }
                // Clicks dismiss the dialog and so reach this listener, which turns the recorded
                // choice into the coroutine's result or a cancellation error.
                mDialog.dialog.setOnDismissListener {
                    when (payWay) {
                        null -> cont.resumeWithExceptionSafely(BusinessException(ErrorCode.CANCEL_CHOOSE_PAY_WAY.name, ""))
                        else -> cont.resumeSafely(payWay)
                    }
                }
                mDialog.apply {
                    setContentView(view)
                    setTitle(R.string.pls_choose_pay_way)
                    // Letting the user back out or tap outside is what produces the
                    // CANCEL_CHOOSE_PAY_WAY path.
                    setCanceledOnTouchOutside(true).setCancelable(true)
                    show()
                }

            }
        }
    }


    private suspend fun gotoWechat(productId: String) {
        WXPayStrategy().buy(productId)
    }


    private suspend fun gotoGoogleIap(type: String, productId: String, productIdMapping: String): Boolean {
        // Needs MainActivity.instance to be non-null; the activity passed to pay is not used
        // here. Always returns true.
        GooglePayStrategy().buySubscription(MainActivity.instance!!, type, productId, productIdMapping)
        return true
    }
}
