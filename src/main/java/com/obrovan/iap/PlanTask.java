/*
 * Adapts an HTTP task whose response is parsed as a Plan into an RxJava emitter, so the plan
 * request can head an Observable chain.
 */
package com.obrovan.iap;

import com.obmenia.http.HttpTask;

import io.reactivex.ObservableEmitter;

import java.lang.reflect.Type;

class PlanTask extends HttpTask<Plan> {

    final ElisiIapHelper helper;
    final ObservableEmitter emitter;

    PlanTask(ElisiIapHelper helper, String url, Type pType, ObservableEmitter emitter) {
        super(url, pType);
        this.helper = helper;
        this.emitter = emitter;
    }

    @Override
    protected void onSuccess(Plan response) {
        super.onSuccess(response);
        emitter.onNext(response);
    }

    @Override
    protected void onError(String responseCode, String responseMsg, Throwable error) {
        super.onError(responseCode, responseMsg, error);
        // The HTTP code and message become the BusinessException fields that the purchase flow
        // logs and forwards.
        emitter.onError(new ElisiIapHelper.BusinessException(responseCode, responseMsg, error));
    }
}
