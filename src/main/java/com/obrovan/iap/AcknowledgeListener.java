/*
 * Bridges the billing acknowledge callback into an RxJava emitter: on success it re-emits the
 * receipt it was built with and ignores the response string, and on failure it raises a
 * BusinessException carrying the code, message and cause.
 */
package com.obrovan.iap;

import com.obrovan.utils.ResponseListener;

import io.reactivex.ObservableEmitter;

import java.util.Map;

class AcknowledgeListener implements ResponseListener<String> {

    final ElisiIapHelper helper;
    final ObservableEmitter emitter;
    final Map receipt;

    AcknowledgeListener(ElisiIapHelper helper, ObservableEmitter emitter, Map receipt) {
        this.helper = helper;
        this.emitter = emitter;
        this.receipt = receipt;
    }


    @Override
    public void onResponse(String response) {
        emitter.onNext(receipt);
    }

    @Override
    public void onError(String code, String msg, Throwable error) {
        emitter.onError(new ElisiIapHelper.BusinessException(code, msg, error));
    }
}
