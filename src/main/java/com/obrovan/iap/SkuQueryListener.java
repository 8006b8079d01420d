/*
 * Converts a SKU details query result into a single product map for the purchase flow, or into an
 * item-not-found BusinessException when nothing came back.
 */
package com.obrovan.iap;

import com.android.billingclient.api.SkuDetails;
import com.obrovan.utils.ResponseListener;

import io.reactivex.ObservableEmitter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SkuQueryListener implements ResponseListener<List<SkuDetails>> {

    final ElisiIapHelper helper;
    final ObservableEmitter emitter;

    SkuQueryListener(ElisiIapHelper helper, ObservableEmitter emitter) {
        this.helper = helper;
        this.emitter = emitter;
    }

    @Override
    public void onResponse(List<SkuDetails> response) {
        if (response != null && !response.isEmpty()) {
            // Only the first entry is used, because the purchase flow queries a single store id.
            SkuDetails sku = response.get(0);
            Map<String, Object> result = new HashMap<>();
            result.put("productId", sku.getSku());
            // Prices arrive in micros, so dividing by one million gives the amount: 4990000
            // becomes "4.99" and 5000000 becomes "5". Dividing by a power of ten always
            // terminates, so a divide without a rounding mode cannot throw here.
            result.put("price", BigDecimal.valueOf(sku.getPriceAmountMicros()).divide(BigDecimal.valueOf(1000000L)).toString());
            result.put("currency", sku.getPriceCurrencyCode());
            result.put("type", sku.getType());
            result.put("localizedPrice", sku.getPrice());
            result.put("title", sku.getTitle());
            result.put("description", sku.getDescription());
            result.put("introductoryPrice", sku.getIntroductoryPrice());
            result.put("subscriptionPeriodAndroid", sku.getSubscriptionPeriod());
            result.put("freeTrialPeriodAndroid", sku.getFreeTrialPeriod());
            result.put("introductoryPriceCyclesAndroid", sku.getIntroductoryPriceCycles());
            result.put("introductoryPricePeriodAndroid", sku.getIntroductoryPricePeriod());
            result.put("iconUrl", sku.getIconUrl());
            result.put("originalJson", sku.getOriginalJson());

            result.put("originalPrice", BigDecimal.valueOf(sku.getOriginalPriceAmountMicros()).divide(BigDecimal.valueOf(1000000L)).toString());

            emitter.onNext(result);
        } else {
            // A null or empty list is treated as a missing item; its empty code means no failure
            // dialog is offered.
            emitter.onError(new ElisiIapHelper.BusinessException("", "item not found"));
        }
    }

    @Override
    public void onError(String code, String msg, Throwable error) {
        emitter.onError(new ElisiIapHelper.BusinessException(code, msg));
    }
}
