/*
 * Wraps one Google Play BillingClient in a process-wide object that connects on demand and offers
 * purchase queries, product lookups, the purchase flow, consumption and acknowledgement through
 * callbacks. Each public operation launches its own coroutine on the IO dispatcher and awaits
 * start() to reconnect. It then issues one billing call and turns a non-OK response code into a
 * text through getErrorMsg. Purchase results from the flow arrive through this object's own
 * onPurchasesUpdated, which forwards them to the listener stored by the latest launchBillingFlow
 * whose product lookup succeeded.
 */
package com.obmenia.iap

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.obmenia.ktx.extension.resumeSafely
import com.obmenia.utils.AppContext
import com.obmenia.utils.log.LogUtil
import com.obrovan.utils.ResponseListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

object GoogleIapHelper : PurchasesUpdatedListener {
    private const val TAG = "GoogleIapHelper"
    /**
     * Holds the listener from the most recent launchBillingFlow whose product lookup succeeded;
     * onPurchasesUpdated forwards to it, each such call replaces it, and dispose clears it.
     */
    private var purchasesUpdatedListener: PurchasesUpdatedListener? = null
    /**
     * Built with this object as the purchase listener and with pending purchases enabled for
     * one-time products; it is a var because start() may replace it.
     */
    private var billingClient = BillingClient.newBuilder(AppContext.getAppContext())
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()

    /**
     * Evaluated once during object initialisation, from the client built just above before any
     * startConnection call; as a plain val it does not follow later connection changes.
     */
    val setupDone = billingClient.connectionState == BillingClient.ConnectionState.CONNECTED

    /**
     * Connects, then reports whether the SUBSCRIPTIONS feature check returns OK; the listener is
     * called from the IO coroutine, not on the caller's thread.
     */
    fun supported(listener: ResponseListener<Boolean>) {
        CoroutineScope(Dispatchers.IO).launch {
            start()
            listener.onResponse(billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode == BillingClient.BillingResponseCode.OK)
        }
    }

    /**
     * Suspends until the connection attempt reports back and resumes with true only for an OK
     * setup result; callers in this object await it but go on with their request without checking
     * the Boolean.
     */
    suspend fun start(): Boolean = suspendCancellableCoroutine<Boolean> { continuation ->
        // Rebuild the client when it was not connected at initialisation
        if (!setupDone) {
            // Ends the previous client before its reference is overwritten, since nothing else in
            // this object holds it afterwards.
            billingClient.endConnection()
            billingClient = BillingClient.newBuilder(AppContext.getAppContext())
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()
        }

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                LogUtil.d(TAG, "[onBillingSetupFinished] code: ${billingResult.responseCode}")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    continuation.resumeSafely(true)
                } else {
                    continuation.resumeSafely(false)
                }
            }
            // A disconnect ends the wait with false; no reconnect is attempted here, so the
            // returned value is the only signal.
            override fun onBillingServiceDisconnected() {
                LogUtil.e(TAG, "[onBillingServiceDisconnected]")
                continuation.resumeSafely(false)
            }
        })
    }

    fun queryPurchase(skuType: String, listener: ResponseListener<List<Purchase>>) {
        CoroutineScope(Dispatchers.IO).launch {
            start()
            // Non-OK results go to onError with the numeric code as a string and its text from
            // getErrorMsg, for example SERVICE_UNAVAILABLE gives its code plus
            // "service_unavailable".
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(skuType).build()) { billingResult, list ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    listener.onResponse(list)
                } else {
                    listener.onError("${billingResult.responseCode}", getErrorMsg(billingResult.responseCode), null)
                }
            }
        }

    }

    fun querySku(
        skuType: String,
        skus: List<String>,
        listener: ResponseListener<List<ProductDetails>>
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            start()

            // Builds one Product entry per id, all with the same skuType; for example skus [a, b]
            // with type "inapp" yields two entries looked up in a single request.
            val queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        mutableListOf<QueryProductDetailsParams.Product>().apply {
                            skus.forEach {
                                add(
                                    QueryProductDetailsParams.Product.newBuilder()
                                        .setProductType(skuType)
                                        .setProductId(it)
                                        .build()
                                )
                            }
                        }.toList()
                    )
                    .build()

            billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    listener.onResponse(productDetailsResult)
                } else {
                    listener.onError("${billingResult.responseCode}", getErrorMsg(billingResult.responseCode), null)
                }
            }
        }
    }
    /**
     * Looks up the single product, then opens the purchase UI. Failures before the UI opens go
     * straight to the given listener with null purchases, while purchases made in the UI arrive
     * later through onPurchasesUpdated.
     */
    fun launchBillingFlow(
        activity: Activity,
        skuType: String,
        skuId: String,
        purchasesUpdatedListener: PurchasesUpdatedListener?
    ) {
        // Compared with the literal "subs", the Play product type for subscriptions; any other
        // type is treated as one-time and gets no offer token.
        val isSubscribe = "subs".equals(skuType)
        CoroutineScope(Dispatchers.IO).launch {
            start()
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    ArrayList<QueryProductDetailsParams.Product>().apply {
                        add(QueryProductDetailsParams.Product.newBuilder().setProductId(skuId).setProductType(skuType).build())
                    }
                )
                .build()
            val productDetailsResult = billingClient.queryProductDetails(queryProductDetailsParams)

            // On a failed lookup the listener is called directly and not stored, so any previously
            // stored listener stays in place.
            if (productDetailsResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                purchasesUpdatedListener?.onPurchasesUpdated(productDetailsResult.billingResult, null)
                return@launch
            }

            // Qualified with the object name because the parameter shadows the field; it is stored
            // before launching so the later result callback can reach it.
            GoogleIapHelper.purchasesUpdatedListener = purchasesUpdatedListener

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    productDetailsResult.productDetailsList!!.map { productDetails ->
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .apply {
                                // Subscriptions need an offer token; this takes the token of the
                                // first entry in the product's subscriptionOfferDetails.
                                if (isSubscribe) setOfferToken(productDetails.subscriptionOfferDetails!!.first().offerToken)
                            }
                            .build()
                    }.toList()
                )
                .build()
            // A non-OK immediate result means the purchase UI did not open, so it is reported to
            // the listener with null purchases instead of through onPurchasesUpdated.
            val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                purchasesUpdatedListener?.onPurchasesUpdated(billingResult, null)
            }
        }
    }
    fun consume(purchaseToken: String, listener: ResponseListener<String>) {
        CoroutineScope(Dispatchers.IO).launch {
            start()
            // On success the token passed to the listener comes from the consume result rather
            // than from the argument.
            val consumeResult = billingClient.consumePurchase(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build())
            if (consumeResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                listener.onResponse(consumeResult.purchaseToken)
            } else {
                listener.onError("${consumeResult.billingResult.responseCode}", getErrorMsg(consumeResult.billingResult.responseCode), null)
            }
        }
    }
    fun acknowledgePurchase(purchaseToken: String, listener: ResponseListener<String>) {
        CoroutineScope(Dispatchers.IO).launch {
            start()
            val acknowledgePurchaseResult = billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build())
            if (acknowledgePurchaseResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Unlike consume, success hands back the token that was passed in.
                listener.onResponse(purchaseToken)
            } else {
                listener.onError("${acknowledgePurchaseResult.responseCode}", getErrorMsg(acknowledgePurchaseResult.responseCode), null)
            }
        }
    }
    @JvmStatic
    fun getErrorMsg(errorCode: Int): String = when (errorCode) {
        BillingClient.BillingResponseCode.USER_CANCELED -> {
            "user_canceled"
        }
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
            "service_unavailable"
        }
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
            "billing unavailable"
        }
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
            "item_unavailable"
        }
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
            "developer_error"
        }
        BillingClient.BillingResponseCode.ERROR -> {
            "error"
        }
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
            "item_already_owned"
        }
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
            "item_not_owned"
        }
        BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
            "service_timeout"
        }
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
            "feature_not_supported"
        }
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
            "service_disconnected"
        }
        else -> {
            "unknown error"
        }
    }
    /**
     * Called by the billing client for each purchase update; when no listener is stored, either
     * because no flow was launched yet or after dispose, the update is dropped.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        purchasesUpdatedListener?.onPurchasesUpdated(billingResult, purchases)
    }
    /**
     * Ends the current client but keeps the reference; later operations still call start(), which
     * builds a fresh client only when setupDone is false.
     */
    fun dispose() {
        purchasesUpdatedListener = null
        billingClient.endConnection()
    }
}
