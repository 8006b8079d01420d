/*
 * Wraps the Google Play Billing client in one shared object that queries owned purchases and SKU
 * details, starts purchase flows and acknowledges purchases. Each public call launches a new
 * coroutine on the IO dispatcher and first suspends in start() until the connection attempt
 * reports back. It then issues its billing request and hands the outcome to the caller's
 * ResponseListener, turning failures into the numeric code as a string plus a short text from
 * getErrorMsg. Purchase results arrive through this object, which is the client's
 * PurchasesUpdatedListener, and are forwarded to whichever listener the latest launchBillingFlow
 * call stored.
 */
package com.obmenia.iap

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.querySkuDetails
import com.obmenia.utils.AppContext
import com.obmenia.utils.log.LogUtil
import com.obrovan.utils.ResponseListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object IapHelper : PurchasesUpdatedListener {

    private val setupDone: Boolean
    /**
     * Set by launchBillingFlow only after its SKU query succeeds, and onPurchasesUpdated forwards
     * every update to it, so a later flow replaces the earlier receiver.
     */
    private var purchasesUpdatedListener: PurchasesUpdatedListener? = null
    private lateinit var billingClient: BillingClient

    init {
        billingClient = BillingClient.newBuilder(AppContext.getAppContext())
            .setListener(this)
            .enablePendingPurchases()
            .build()
        // Captured once here from the freshly built client, and because it is a val, later
        // connection changes never update it.
        setupDone = billingClient.connectionState == BillingClient.ConnectionState.CONNECTED
    }

    /**
     * Suspends until the state listener reports back: it returns true only when setup finishes
     * with response code OK, and false on any other code or on a disconnect.
     */
    suspend fun start() = suspendCoroutine<Boolean> { continuation ->
        if (!setupDone) {
            // When setupDone is false, the current client is ended and replaced by a new one with
            // the same listener and pending-purchase setting before connecting.
            billingClient.endConnection()
            billingClient = BillingClient.newBuilder(AppContext.getAppContext())
                .setListener(this)
                .enablePendingPurchases()
                .build()
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                LogUtil.e("IapHelper", "[onBillingServiceDisconnected]")
                continuation.resume(false)
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                LogUtil.d("IapHelper", "[onBillingSetupFinished] code: ${billingResult.responseCode}")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    continuation.resume(true)
                } else {
                    continuation.resume(false)
                }
            }

        })
    }

    /**
     * The result is delivered from the billing callback, not on the caller's thread. An OK code
     * passes on the purchase list, and any other code goes to onError with the code as a string,
     * its text and a null third argument.
     */
    fun queryPurchase(skuType: String, listener: ResponseListener<List<Purchase>>) {
        CoroutineScope(Dispatchers.IO).launch {
            start()
            billingClient.queryPurchasesAsync(skuType,
                object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(
                        billingResult: BillingResult,
                        purchases: MutableList<Purchase>
                    ) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            listener.onResponse(purchases)
                        } else {
                            listener.onError(
                                billingResult.responseCode.toString(),
                                getErrorMsg(billingResult.responseCode),
                                null
                            )
                        }
                    }
                }
            )
        }
    }


    /**
     * Follows the same pattern as queryPurchase, except that the skuDetails list from the callback
     * may be null and is passed on unchanged when the code is OK.
     */
    fun querySku(
        skuType: String,
        skus: List<String>,
        listener: ResponseListener<List<SkuDetails>>
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            start()
            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                .setSkusList(skus).setType(skuType).build(),
                object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(
                        billingResult: BillingResult,
                        skuDetails: MutableList<SkuDetails>?
                    ) {

                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            listener.onResponse(skuDetails)
                        } else {
                            listener.onError(
                                billingResult.responseCode.toString(),
                                getErrorMsg(billingResult.responseCode),
                                null
                            )
                        }
                    }
                }
            )
        }
    }

    /**
     * The purchase outcome is not returned from here. It reaches purchasesUpdatedListener directly
     * with a null purchase list when the SKU query or the launch fails, and otherwise arrives
     * later through onPurchasesUpdated.
     */
    fun launchBillingFlow(
        activity: Activity,
        skuType: String,
        skuId: String,
        purchasesUpdatedListener: PurchasesUpdatedListener?
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            start()
            // query the sku details first
            val skuDetailResult = billingClient.querySkuDetails(
                SkuDetailsParams.newBuilder().setType(skuType).setSkusList(mutableListOf(skuId))
                    .build()
            )
            if (skuDetailResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Stored before the flow is launched so that the update callback triggered by the
                // flow finds it.
                this@IapHelper.purchasesUpdatedListener = purchasesUpdatedListener

                // Buys the first entry of the list returned for the single requested skuId.
                val result = billingClient.launchBillingFlow(
                    activity,
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetailResult.skuDetailsList!![0])
                        .build()
                )
                // Only a failed launch is reported here, because a successful one delivers its
                // result through onPurchasesUpdated.
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    purchasesUpdatedListener?.onPurchasesUpdated(result, null)
                }
            } else {
                purchasesUpdatedListener?.onPurchasesUpdated(skuDetailResult.billingResult, null)
            }
        }
    }

    /**
     * On OK the same purchaseToken is echoed back, so the caller can match the response to its
     * request.
     */
    fun acknowledgePurchase(purchaseToken: String, listener: ResponseListener<String>) {
        CoroutineScope(Dispatchers.IO).launch {
            start()
            val result = billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
            )
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                listener.onResponse(purchaseToken)
            } else {
                listener.onError(
                    result.responseCode.toString(),
                    getErrorMsg(result.responseCode),
                    null
                )
            }
        }

    }


    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // If no listener has been stored yet, the update is dropped.
        purchasesUpdatedListener?.onPurchasesUpdated(billingResult, purchases)
    }


    /**
     * JvmStatic lets Java callers write IapHelper.getErrorMsg without going through INSTANCE.
     */
    @JvmStatic
    fun getErrorMsg(errorCode: Int): String {
        // For example, a USER_CANCELED code gives "user_canceled", while any code not listed here,
        // such as OK, falls to "unknown error".
        return when (errorCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "service_disconnected"
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "service_unavailable"
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "feature_not_supported"
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "service_timeout"
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "item_unavailable"
            BillingClient.BillingResponseCode.ERROR -> "error"
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "billing unavailable"
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "developer_error"
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "item_already_owned"
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "item_not_owned"
            BillingClient.BillingResponseCode.USER_CANCELED -> "user_canceled"
            else -> "unknown error"
        }
    }
}
