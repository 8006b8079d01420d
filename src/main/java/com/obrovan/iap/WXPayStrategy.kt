/*
 * Runs a WeChat purchase of one product as a chain of tracked steps. First the server is asked
 * whether the product is already owned, and if not, for signed pay parameters. Those parameters go
 * to the WeChat app, and the code then suspends until a pay result arrives on the RxBus. Every
 * helper overwrites the fields of one shared Step tracker before logging, so the steps must run
 * one after another. Server callbacks are bridged into suspending calls, and every failure leaves
 * buy as a BusinessException.
 */
package com.obrovan.iap

import android.content.Context

import com.obmenia.bus.RxBus
import com.obmenia.bus.RxSubscriptions
import com.obmenia.elisi.elisiwrapper.wxapi.WechatPayCompleteEvent
import com.obmenia.http.HttpTask
import com.obmenia.ktx.extension.resumeSafely
import com.obmenia.ktx.extension.resumeWithExceptionSafely
import com.obmenia.utils.AppContext
import com.obmenia.utils.BusinessException
import com.obmenia.utils.JsonUtil
import com.obrovan.model.WechatPayParam
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.Locale

import org.json.JSONArray

import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine

class WXPayStrategy {

    companion object {
        private const val TAG = "IAP-WXPayStrategy"
    }

    /**
     * One tracker for the whole purchase; each helper sets step and stepParam before onStepEnter,
     * so log entries follow call order.
     */
    private val step = Step(TAG)

    /**
     * Returns normally when the product is already owned or the payment succeeded; throws
     * BusinessException on cancel, on an unknown pay failure, or when a server call or the WeChat
     * hand-off fails.
     */
    suspend fun buy(productId: String) {
        step.param = String.format(Locale.ENGLISH, "%s", productId)
        step.onStart()

        // 检查是否已购买
        val hasBought = checkIfHasBought(productId)
        if (hasBought) {
            return
        }

        val payParam = requestPayParam(productId)
        gotoWechat(payParam)
        // Subscribes to the bus only after gotoWechat returns; first() takes the first
        // WechatPayCompleteEvent, then cancels the flow, which runs awaitClose and drops the
        // subscription.
        val payCompleteEvent = callbackFlow {
            val disposable = RxBus.getDefault().toObservable(WechatPayCompleteEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The Rx callback is not a coroutine, so trySendBlocking is used to hand each
                    // event into the flow's channel.
                    trySendBlocking(it)
                }
            RxSubscriptions.add(disposable)
            awaitClose {
                RxSubscriptions.remove(disposable)
            }
        }
            .onEach {
                // give the backend time to register a successful payment
                if (it.isSuccess) {
                    // Only successful results wait; cancelled and failed results reach first() at
                    // once.
                    delay(3000)
                }
            }
            .first()

        // The finally block makes onComplete run on success and on both thrown errors, which set
        // step.error so they are tracked as failures. The
        // already-bought return above exits before this point, so onComplete is not called on that
        // path.
        try {
            if (payCompleteEvent.isSuccess) {
                step.onStepSuccess("")
            } else {
                if (payCompleteEvent.isCanceled) {
                    // A cancel is logged with a null code, which keeps it apart from the UNKNOWN
                    // failure below.
                    step.onStepError(null, "canceled", null)
                    throw BusinessException("USER_CANCELED", payCompleteEvent.error).also { step.error = it }
                } else {
                    step.onStepError("UNKNOWN", payCompleteEvent.error, null)
                    throw BusinessException("UNKNOWN", payCompleteEvent.error).also { step.error = it }
                }
            }
        } finally {
            step.onComplete()
        }
    }

    private suspend fun checkIfHasBought(productId: String): Boolean =
        suspendCancellableCoroutine { send ->
            step.step = "checkIfHasBought"
            step.stepParam = "productId: $productId"
            step.onStepEnter()

            // Fetches the plan and status for this product; hasBought() on the parsed Plan decides
            // whether buy stops early.
            object : HttpTask<Plan>("${HttpTask.getURL()}/api/iap/v1/get_plans_and_status/$productId", Plan::class.java) {
                override fun onSuccess(response: Plan) {
                    super.onSuccess(response)

                    step.onStepSuccess("response: ${JsonUtil.toJson(response)}")
                    send.resumeSafely(response.hasBought())
                }

                override fun onError(errorCode: String, errorMsg: String, e: Throwable?) {
                    super.onError(errorCode, errorMsg, e)
                    step.onStepError(errorCode, errorMsg, e)
                    // A server error becomes a BusinessException carrying the server's code and
                    // message, and it propagates out of buy.
                    send.resumeWithExceptionSafely(BusinessException(errorCode, errorMsg))
                }
            }
                .param("store", "google")
                .param("receipts", JSONArray())
                .execute()
        }

    private suspend fun requestPayParam(productId: String): WechatPayParam =
        suspendCancellableCoroutine { send ->
            step.step = "requestPayParam"
            step.stepParam = "productId: $productId"
            step.onStepEnter()

            // Asks the payment endpoint for WeChat parameters for this plan; gotoWechat copies the
            // returned fields into the PayReq unchanged.
            object : HttpTask<WechatPayParam>("${HttpTask.getURL()}/api/payment/pay", WechatPayParam::class.java) {
                override fun onSuccess(response: WechatPayParam) {
                    super.onSuccess(response)

                    step.onStepSuccess("response: ${JsonUtil.toJson(response)}")
                    send.resumeSafely(response)
                }

                override fun onError(errorCode: String, errorMsg: String, e: Throwable?) {
                    super.onError(errorCode, errorMsg, e)
                    step.onStepError(errorCode, errorMsg, e)
                    send.resumeWithExceptionSafely(BusinessException(errorCode, errorMsg))
                }
            }
                .param("payment_method", "wechat")
                .param("client_type", "app")
                .param("plan_id", productId)
                .execute()
        }

    private fun gotoWechat(param: WechatPayParam) {
        step.step = "gotoWechat"
        step.stepParam = JsonUtil.toJson(param)
        step.onStepEnter()

        val req = PayReq()
        // The API is created and registered with the appid from the server response, and that same
        // appid goes into the request.
        val api: IWXAPI = WXAPIFactory.createWXAPI(
            AppContext.getAppContext() as Context,
            param.appid,
            false
        )
        api.registerApp(param.appid)
        req.appId = param.appid
        req.partnerId = param.partnerid
        req.prepayId = param.prepayid
        req.nonceStr = param.noncestr
        req.timeStamp = param.timestamp
        req.packageValue = param.packageValue
        req.sign = param.sign
        // Prefixes the server's trade number onto the request's extData.
        req.extData = "app data: " + param.trade_no
        // A refused request (e.g. WeChat not installed) brings no pay result, so fail here
        // instead of waiting for one.
        if (!api.sendReq(req)) {
            step.onStepError("UNKNOWN", "sendReq failed", null)
            throw BusinessException("UNKNOWN", "WeChat did not take the pay request")
        }
    }

}
