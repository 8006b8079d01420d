/*
 * Answers the web side's "get_plan_price" request with a map from product id to formatted Google
 * Play price. execute splits the requested plan_list into subscription ids and in-app ids. On an
 * IO coroutine it queries each group through querySkuDetails and resolves the requester once both
 * lists are back. Every reply has the shape {"action": ACTION, "data": {...}}. Without Google Play
 * or a plan list, data is empty and the reply is sent at once; otherwise execute returns before
 * any prices arrive.
 */
package com.obrovan.web.action

import com.android.billingclient.api.ProductDetails
import com.obmenia.iap.GoogleIapHelper
import com.obmenia.iap.SkuType
import com.obmenia.ktx.extension.resumeSafely
import com.obmenia.utils.IntentUtils
import com.obmenia.utils.log.LogUtil
import com.obrovan.utils.ResponseListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class GetSkuInfoAction : Action(ACTION) {
    companion object {
        private const val TAG = "GetSkuInfoAction"
        private const val ACTION = "get_plan_price"
    }

    override fun execute(actionRequester: ActionRequester, raw: JSONObject) {
        val skuJa = raw.optJSONObject("data")?.optJSONArray("plan_list")
        // A missing "plan_list" also replies no prices, even though the log mentions only Google Play.
        if (skuJa == null || !IntentUtils.isInstalled("com.android.vending")) {
            LogUtil.w(TAG, "google play not installed")
            actionRequester.resolve(JSONObject().put("action", ACTION).put("data", JSONObject()).toString())
            return
        }

        val subSkuIds = mutableListOf<String>()
        val iapSkuIds = mutableListOf<String>()
        for (j in 0 until skuJa.length()) {
            val skuObj = skuJa.getJSONObject(j)
            // An entry lacking "id" or "type" throws JSONException here, before any reply is sent.
            val skuId = skuObj.getString("id")
            // Any type value other than the subscription type, including a value of another JSON
            // type, counts as in-app.
            val isSub = skuObj.get("type") == SkuType.SUB.type
            if (isSub) {
                subSkuIds.add(skuId)
            } else {
                iapSkuIds.add(skuId)
            }
        }
        CoroutineScope(Dispatchers.IO).launch {
            val jsonData = JSONObject()
            // The subscription query finishes before the in-app query starts, because each call
            // suspends until its callback arrives.
            val subSkuList = querySkuDetails(SkuType.SUB, subSkuIds)
            val inAppSkuList = querySkuDetails(SkuType.IAP, iapSkuIds)

            (subSkuList + inAppSkuList).forEach {
                // A subscription takes the recurring (last) price of its first offer, the offer the
                // purchase uses. Products with neither map to "0". A repeated product id keeps the
                // last price put.
                jsonData.put(
                    it.productId,
                    it.oneTimePurchaseOfferDetails?.formattedPrice
                        ?: it.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice ?: "0"
                )
            }
            val resultObj = JSONObject().apply {
                put("action", ACTION)
                put("data", jsonData)
            }

            actionRequester.resolve(resultObj.toString())
        }
    }

    /**
     * Bridges GoogleIapHelper's callback into a suspend call. An error and an empty or null
     * response both resume with an empty list, so those ids have no entry in the reply.
     */
    private suspend fun querySkuDetails(type: SkuType, skuIds: List<String>): List<ProductDetails> =
        suspendCancellableCoroutine { continuation ->
            val skuType = if (type == SkuType.SUB) {
                "subs"
            } else {
                "inapp"
            }
            GoogleIapHelper.querySku(skuType, skuIds, object : ResponseListener<List<ProductDetails>> {
                override fun onResponse(response: List<ProductDetails>?) {
                    if (response.isNullOrEmpty()) {
                        continuation.resumeSafely(emptyList<ProductDetails>())
                        return
                    }
                    continuation.resumeSafely(response)
                }

                override fun onError(code: String?, errorMsg: String?, e: Throwable?) {
                    continuation.resumeSafely(emptyList<ProductDetails>())
                }
            })
        }

}
