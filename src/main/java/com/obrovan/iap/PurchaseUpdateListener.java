/*
 * Receives the billing flow result and feeds it into an RxJava emitter. On an OK response each
 * purchase becomes its own receipt map and its own onNext; any other response code is wrapped in a
 * BusinessException.
 */
package com.obrovan.iap;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.obmenia.iap.IapHelper;

import io.reactivex.ObservableEmitter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PurchaseUpdateListener implements PurchasesUpdatedListener {

    final ElisiIapHelper helper;
    final ObservableEmitter emitter;

    PurchaseUpdateListener(ElisiIapHelper helper, ObservableEmitter emitter) {
        this.helper = helper;
        this.emitter = emitter;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

        if (billingResult.getResponseCode() == OK) {
            for (Purchase purchase : purchases) {
                Map<String, Object> map = new HashMap<>();
                // Keys follow the purchase-query maps, including purchaseToken, which the
                // acknowledge step reads; dataAndroid repeats the original JSON, and orderId and
                // the developer payload are not included.
                map.put("productId", purchase.getSkus().get(0));
                map.put("transactionId", purchase.getOrderId());
                map.put("transactionDate", purchase.getPurchaseTime());
                map.put("transactionReceipt", purchase.getOriginalJson());
                map.put("purchaseToken", purchase.getPurchaseToken());

                map.put("dataAndroid", purchase.getOriginalJson());
                map.put("signatureAndroid", purchase.getSignature());

                map.put("autoRenewingAndroid", purchase.isAutoRenewing());
                map.put("isAcknowledgedAndroid", purchase.isAcknowledged());
                map.put("purchaseStateAndroid", purchase.getPurchaseState());

                emitter.onNext(map);
            }
        } else {
            // The numeric response code is turned into a string, for example 1 becomes "1", which
            // is the exact value the failure dialog check compares against.
            emitter.onError(new ElisiIapHelper.BusinessException(String.valueOf(billingResult.getResponseCode()), IapHelper.getErrorMsg(billingResult.getResponseCode())));
        }
    }
}
