/*
 * Runs a Google Play subscription purchase as a chain of suspending steps, all logged on one Step
 * object that gets a step name, a parameter, an enter call and a success or error call for each
 * stage. buySubscription runs the stages in order: check that billing is supported, ask the
 * backend for the plan and purchase status, reuse a matching unconsumed Play purchase or launch
 * the billing flow, acknowledge it, then report it to the backend. Callback-based helper calls
 * become suspending calls through suspendCancellableCoroutine. Failures come back as
 * BusinessException, which buySubscription stores on the step before rethrowing.
 */
package com.obrovan.iap

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.http.HttpTask
import com.obmenia.http.callOrThrow
import com.obmenia.iap.GoogleIapHelper
import com.obmenia.ktx.extension.resumeSafely
import com.obmenia.ktx.extension.resumeWithExceptionSafely
import com.obmenia.utils.AppContext
import com.obmenia.utils.BusinessException
import com.obmenia.utils.JsonUtil
import com.obrovan.utils.ResponseListener
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * The class holds no state besides the log tag, and each purchase builds its own Step, so separate
 * calls share no progress data.
 */
class GooglePayStrategy {

    private val tag = "IAP-GooglePayStrategy"

    /**
     * Returns null when the backend says the product is already bought. Otherwise it returns the
     * receipt map of the purchase that was acknowledged and reported. productId is the backend's
     * identifier; productIdInStore is the Play product id used to match and launch purchases.
     */
    suspend fun buySubscription(activity: Activity,
                                productType: String,
                                productId: String,
                                productIdInStore: String): Map<String, Any?>? {
        val step = Step(tag).apply {
            // For example, productId "vip" and productType "subs" give the parameter "vip@subs".
            param = String.format(Locale.ENGLISH, "%s@%s", productId, productType)
        }
        step.onStart()
        var receipt: Map<String, Any?>? = null
        try {
            // 获取商品购买状态
            checkPurchaseAvailable(step)
            // The backend is asked before Play is queried, so an entitlement the server already
            // knows about ends the flow without any billing call.
            val planAndStatus = getPlanAndStatus(step, productId)
            // 已购买，不需要重复购买
            if (planAndStatus.hasBought()) {
                step.onComplete()
                // receipt is still null here, so on this path the step stores no receipt and the
                // caller gets null.
                step.receipt = receipt
                return receipt
            }
            // 若用户未购买，则查询GooglePlay是否存在购买记录
            val originItemList = getAvailableItemByType(step, productType)
            // An unconsumed purchase whose first product id equals productIdInStore is reused. A
            // purchase that was paid earlier but never finished therefore goes straight to
            // acknowledgement and reporting instead of a second charge. The billing UI opens only
            // when no purchase matches.
            val originItem = originItemList.find { (it["productId"] as? String) == productIdInStore }
                    ?: buyItemByType(step, activity, productType, productIdInStore)
            // 确认购买
            acknowledgePurchase(step, originItem["purchaseToken"].toString())
            purchase(step, productType, productId, originItem)
            receipt = originItem
            step.receipt = receipt
            step.onComplete()
            return receipt
        } catch (e: BusinessException) {
            step.error = e
            step.onComplete()
            throw e
        }
    }

    /**
     * Suspends until the helper says whether billing is available. True resumes with true. False
     * or null fails with code "-2" and the localized not-supported message, so a caller never
     * receives false.
     */
    private suspend fun checkPurchaseAvailable(step: Step): Boolean {
        return suspendCancellableCoroutine {
            step.step = "checkPurchaseAvailable"
            step.onStepEnter()
            GoogleIapHelper.supported(object: ResponseListener<Boolean> {
                override fun onResponse(response: Boolean?) {
                    step.onStepSuccess(response.toString())
                    if (response == true) {
                        it.resumeSafely(true)
                    } else {
                        it.resumeWithExceptionSafely(BusinessException("-2", AppContext.getContext().getString(R.string.iap_not_supported)))
                    }
                }

                override fun onError(code: String?, msg: String?, cause: Throwable?) {
                    step.onStepError(code, msg, cause)
                    it.resumeWithExceptionSafely(BusinessException(code, msg, cause))
                }
            })
        }
    }

    /**
     * 获取内购商品
     */
    private suspend fun getItemByType(step: Step, type: String, storeId: String): Map<String, Any?> {
        // Resolves with a map that holds only the productId of the first returned product. A null
        // or empty list fails with "item not found".
        return suspendCancellableCoroutine {
            step.step = "getItemByType"
            step.stepParam = String.format(Locale.ENGLISH, "type: %s, storeId: %s", type, storeId)
            step.onStepEnter()
            GoogleIapHelper.querySku(
                type,
                listOf(storeId),
                object: ResponseListener<List<ProductDetails>> {
                override fun onResponse(response: List<ProductDetails>?) {
                    if (response.isNullOrEmpty()) {
                        step.onStepError(null, "response is empty", null)
                        it.resumeWithExceptionSafely(BusinessException("", "item not found"))
                        return
                    }
                    val productDetail = response[0]
                    val data = linkedMapOf<String, Any?>(
                            "productId" to productDetail.productId)
                    step.onStepSuccess(JsonUtil.toJson(data))

                    it.resumeSafely(data)
                }

                override fun onError(code: String?, msg: String?, cause: Throwable?) {
                    step.onStepError(code, msg, cause)
                    it.resumeWithExceptionSafely(BusinessException(code, msg))
                }
            })
        }
    }

    /**
     * 获取所有可用（未消费掉）的商品
     */
    private suspend fun getAvailableItemByType(step: Step, type: String): List<Map<String, Any?>> {
        // Turns each purchase the helper returns for this type into a receipt map with the keys
        // the rest of the class reads, such as productId from the first sku and purchaseToken. A
        // missing orderId becomes an empty string in both transactionId and orderId.
        return suspendCancellableCoroutine {
            step.step = "getAvailableItemByType"
            step.stepParam = String.format(Locale.ENGLISH, "type: %s", type)
            step.onStepEnter()
            GoogleIapHelper.queryPurchase(type, object: ResponseListener<List<Purchase>> {
                override fun onResponse(response: List<Purchase>?) {
                    val data = response!!.map { purchase ->
                        val item = mapOf(
                                "productId" to purchase.skus[0],
                                "transactionId" to (purchase.orderId ?: ""),
                                "transactionDate" to purchase.purchaseTime,
                                "transactionReceipt" to purchase.originalJson,
                                "orderId" to (purchase.orderId ?: ""),
                                "purchaseToken" to purchase.purchaseToken,
                                "developerPayloadAndroid" to purchase.developerPayload,
                                "signatureAndroid" to purchase.signature,
                                "purchaseStateAndroid" to purchase.purchaseState,
                                "isAcknowledgedAndroid" to purchase.isAcknowledged).let {
                                    // Map plus returns a new map, so only subscription items get
                                    // autoRenewingAndroid and other types keep just the base keys.
                                    if (type == BillingClient.ProductType.SUBS) {
                                        it + mapOf("autoRenewingAndroid" to purchase.isAutoRenewing)
                                    } else {
                                        it
                                    }
                        }
                        item
                    }

                    step.onStepSuccess(JsonUtil.toJson(data))
                    it.resumeSafely(data)
                }

                override fun onError(code: String?, msg: String?, cause: Throwable?) {
                    step.onStepError(code, msg, cause)
                    it.resumeWithExceptionSafely(BusinessException(code, msg))
                }
            })
        }
    }

    /**
     * 获取支付计划及支付状态
     */
    private suspend fun getPlanAndStatus(step: Step, productId: String): Plan {
        // This stage is a plain HTTP call rather than a callback, so the step is set up directly
        // before the request.
        step.step = "getPlanAndStatus"
        step.stepParam = String.format(Locale.ENGLISH, "productId: %s", productId)
        step.onStepEnter()

        try {
            // Sends productId in the path, with store "google" and an empty receipts array, and
            // parses the response into Plan. A BusinessException from callOrThrow is logged on the
            // step and rethrown.
            val receipt = HttpTask<Plan>(HttpTask.URL + "/api/iap/v1/get_plans_and_status/" + productId, Plan::class.java)
                    .param("store", "google")
                    .param("receipts", JSONArray())
                    .callOrThrow()
            step.onStepSuccess(JsonUtil.toJson(receipt))
            return receipt
        } catch (e: BusinessException) {
            step.onStepError(e.code, e.message, e)
            throw e
        }
    }

    /**
     * 购买商品
     */
    private suspend fun buyItemByType(step: Step, activity: Activity,
                                      type: String, storeId: String): Map<String, Any?> {
        // Launches the Play billing UI and suspends until the purchases listener fires. An OK
        // result with purchases resumes with a receipt map built from the purchase. An OK result
        // with no purchases, or any other response code, fails with the code as a string and the
        // helper's message for that code.
        return suspendCancellableCoroutine {
            step.step = "buyItemByType"
            step.stepParam = String.format(Locale.ENGLISH, "type: %s, storeId: %s", type, storeId)
            step.onStepEnter()
            GoogleIapHelper.launchBillingFlow(activity,
                    type,
                    storeId,
                    object : PurchasesUpdatedListener {
                        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                if (purchases.isNullOrEmpty()) {
                                    step.onStepError(billingResult.responseCode.toString(), null, null)
                                    it.resumeWithExceptionSafely(BusinessException(billingResult.responseCode.toString(), GoogleIapHelper.getErrorMsg(billingResult.responseCode)))
                                    return
                                }
                                purchases.forEach { purchase ->
                                    val data = hashMapOf<String, Any?>(
                                            "productId" to purchase.skus[0],
                                            "transactionId" to (purchase.orderId ?: ""),
                                            "transactionDate" to purchase.purchaseTime,
                                            "transactionReceipt" to purchase.originalJson,
                                            "purchaseToken" to purchase.purchaseToken,
                                            "dataAndroid" to purchase.originalJson,
                                            "signatureAndroid" to purchase.signature,
                                            "autoRenewingAndroid" to purchase.isAutoRenewing,
                                            "isAcknowledgedAndroid" to purchase.isAcknowledged,
                                            "purchaseStateAndroid" to purchase.purchaseState
                                    )
                                    step.onStepSuccess(JsonUtil.toJson(data))
                                    it.resumeSafely(data)
                                }
                            } else {
                                step.onStepError(billingResult.responseCode.toString(), null, null)
                                it.resumeWithExceptionSafely(BusinessException(billingResult.responseCode.toString(), GoogleIapHelper.getErrorMsg(billingResult.responseCode)))
                            }
                        }
                    })
        }
    }

    /**
     * Acknowledges the token through the helper. The string the helper returns is only logged, and
     * success resumes with true.
     */
    private suspend fun acknowledgePurchase(step: Step, purchaseToken: String): Boolean {
        return suspendCancellableCoroutine {
            step.step = "acknowledgePurchase"
            step.stepParam = String.format(Locale.ENGLISH, "purchaseToken: %s", purchaseToken)
            step.onStepEnter()
            GoogleIapHelper.acknowledgePurchase(purchaseToken, object: ResponseListener<String> {
                override fun onResponse(response: String?) {
                    step.onStepSuccess(response)
                    it.resumeSafely(true)
                }

                override fun onError(code: String?, msg: String?, cause: Throwable?) {
                    step.onStepError(code, msg, cause)
                    it.resumeWithExceptionSafely(BusinessException(code, msg, cause))
                }
            })
        }
    }

    /**
     * Reports the purchase to the backend with store "google" and the receipt map turned into a
     * JSONObject. type and id appear only in the step parameter, not in the request.
     */
    private suspend fun purchase(step: Step, type: String?, id: String, receipt: Map<String, Any?>) {
        step.step = "purchase"
        step.stepParam = String.format(Locale.ENGLISH, "type: %s, id: %s, receipt: %s", type, id, JsonUtil.toJson(receipt))
        step.onStepEnter()

        try {
            val response = HttpTask<String>(HttpTask.URL + "/api/iap/v1/purchased", String::class.java)
                    .param("store", "google")
                    .param("receipt", JSONObject(receipt))
                    .callOrThrow()
            // The response body is only logged; nothing is returned, and buySubscription uses its
            // own receipt map as the result.
            step.onStepSuccess(response)
        } catch (e: BusinessException) {
            step.onStepError(e.code, e.message, e)
            throw e
        }
    }
}
