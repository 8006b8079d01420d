/*
 * Adapts the server call that reports a purchase into an RxJava emitter; the HTTP result serves
 * only as a success or failure signal.
 */
package com.obrovan.iap;

import com.obmenia.http.HttpTask;

import io.reactivex.ObservableEmitter;

import java.lang.reflect.Type;
import java.util.Map;

class PurchasedTask extends HttpTask<String> {

    final ElisiIapHelper helper;
    final ObservableEmitter emitter;
    final Map receipt;

    PurchasedTask(ElisiIapHelper helper, String url, Type pType, ObservableEmitter emitter, Map receipt) {
        super(url, pType);
        this.helper = helper;
        this.emitter = emitter;
        this.receipt = receipt;
    }

    @Override
    protected void onSuccess(String response) {
        super.onSuccess(response);
        // Emits the receipt given at construction instead of the server's string body, so the
        // chain ends with the store receipt.
        emitter.onNext(receipt);
    }

    @Override
    protected void onError(String responseCode, String responseMsg, Throwable error) {
        super.onError(responseCode, responseMsg, error);
        emitter.onError(new ElisiIapHelper.BusinessException(responseCode, responseMsg, error));
    }
}
