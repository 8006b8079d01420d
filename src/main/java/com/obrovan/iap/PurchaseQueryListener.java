/*
 * Turns the billing library's list of owned purchases into plain maps and emits the whole list as
 * one value; errors become a BusinessException holding only the code and message.
 */
package com.obrovan.iap;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.obrovan.utils.ResponseListener;

import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PurchaseQueryListener implements ResponseListener<List<Purchase>> {

    final ElisiIapHelper helper;
    final String type;
    final ObservableEmitter emitter;

    PurchaseQueryListener(ElisiIapHelper helper, String type, ObservableEmitter emitter) {
        this.helper = helper;
        this.type = type;
        this.emitter = emitter;
    }

    @Override
    public void onResponse(List<Purchase> response) {


        // An empty purchase list yields an empty map list, which is still emitted and lets the
        // purchase flow fall through to the billing flow.
        List<Map<String, Object>> purchaseMaps = new ArrayList<>();
        for (Purchase purchase : response) {
            Map<String, Object> map = new HashMap<>();
            // Only the first SKU of each purchase is recorded; the purchase flow matches this
            // productId against the requested store id.
            map.put("productId", purchase.getSkus().get(0));
            map.put("transactionId", purchase.getOrderId());
            map.put("transactionDate", purchase.getPurchaseTime());
            map.put("transactionReceipt", purchase.getOriginalJson());
            map.put("orderId", purchase.getOrderId());
            map.put("purchaseToken", purchase.getPurchaseToken());
            map.put("developerPayloadAndroid", purchase.getDeveloperPayload());
            map.put("signatureAndroid", purchase.getSignature());
            map.put("purchaseStateAndroid", purchase.getPurchaseState());
            map.put("isAcknowledgedAndroid", purchase.isAcknowledged());

            // Auto-renew state is added only when the query type is the subscription type, so
            // in-app maps lack this key.
            if (type.equals(BillingClient.SkuType.SUBS)) {
                map.put("autoRenewingAndroid", purchase.isAutoRenewing());
            }
            purchaseMaps.add(map);
        }

        emitter.onNext(purchaseMaps);
    }

    @Override
    public void onError(String code, String msg, Throwable error) {
        emitter.onError(new ElisiIapHelper.BusinessException(code, msg));
    }
}
