/*
 * Runs a Google Play subscription or in-app purchase as one RxJava chain: check the server plan,
 * confirm the SKU exists, reuse an owned purchase or launch the billing flow, acknowledge it, then
 * report it to the server. Each stage method records its name and parameters in a shared Step
 * before returning its Observable, so a failure is tracked under the last stage entered. The
 * result or error is logged, tracked and reported through Step, then handed to the caller's
 * listener on the main thread. A failure with code "1" may also show a reason dialog.
 */
package com.obrovan.iap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;

import com.obmenia.http.HttpTask;
import com.obmenia.iap.IapHelper;
import com.obmenia.utils.AppContext;
import com.obmenia.utils.IntentUtils;
import com.obmenia.utils.JsonUtil;
import com.obmenia.utils.log.LogUtil;
import com.obrovan.bugly.BuglyHelper;
import com.obrovan.utils.BugKiller;
import com.obrovan.utils.ResponseListener;
import com.track.TrackHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElisiIapHelper {

    private static final String TAG = "ElisiIapHelper";

    /**
     * Progress record shared by every stage of one buySubscription run; each stage method
     * overwrites step and stepParam on entry, and onComplete reports success or failure from the
     * error field.
     */
    private static class Step {

        /**
         * Wraps the flow's error before it is posted through BuglyHelper as a caught exception.
         */
        private static class PurchaseError extends Throwable {
            public PurchaseError(Throwable error) {
                super(error);
            }
        }

        public String step;
        public String stepParam;
        /**
         * Formatted as itemId@type, for example itemId 42 and type subs give "42@subs"; it is set
         * once per run and repeated in every start, success and error log.
         */
        public String param;
        public Throwable error;
        public Map<String, Object> receipt;

        // Thrown when the plan is already bought; ends the flow as a success without a receipt
        private static class BoughtError extends RuntimeException {

            public BoughtError(String message) {
                super(message);
            }
        }

        public void onStart() {
            track("iap_start", "start", null);
            String msg = String.format(Locale.ENGLISH, "START, param: (%s)", param);
            LogUtil.d(TAG, msg);
            BugKiller.d(TAG, msg);
        }

        public void onStepEnter() {
            String msg = String.format(Locale.ENGLISH, "STEP: %s, stepParam: (%s)", step, stepParam);
            LogUtil.d(TAG, msg);
            BugKiller.d(TAG, msg);
        }

        /**
         * Success or failure is chosen only from error, so a BoughtError run, which leaves error
         * null, is tracked as iap_success with a null receipt.
         */
        public void onComplete() {
            if (error == null) {
                track("iap_success", "success", null);
                String msg = String.format(Locale.ENGLISH, "SUCCESS, param: (%s), receipt: (%s)", param, JsonUtil.toJson(receipt));
                LogUtil.d(TAG, msg);
                BugKiller.d(TAG, msg);
            } else {

                Map<String, Object> extra = new HashMap<>();
                // A BusinessException supplies its own code and raw message; any other throwable
                // is tracked by its class simple name and localized message.
                if (error instanceof BusinessException) {
                    extra.put("errorCode", String.valueOf(((BusinessException) error).code));
                    extra.put("errorMsg", String.valueOf(((BusinessException) error).message));
                    String msg = String.format(Locale.ENGLISH, "ERROR, param: (%s), code: %s, msg: %s",
                            param, ((BusinessException) error).code, ((BusinessException) error).message);
                    LogUtil.e(TAG, msg, error);
                    BugKiller.e(TAG, msg);
                } else {
                    extra.put("errorCode", error.getClass().getSimpleName());
                    extra.put("errorMsg", error.getLocalizedMessage());
                    String msg = String.format(Locale.ENGLISH, "ERROR, param: (%s)", param);
                    LogUtil.e(TAG, msg, error);
                    BugKiller.e(TAG, msg);
                }
                BuglyHelper.postCaughtException(new Step.PurchaseError(error));

                // The failure event's result is the name of the last stage entered, such as
                // getItemByType, which tells which stage failed.
                track("iap_fail", step, extra);
            }
        }

        /**
         * Adds Google Play presence and the device country to every event; a passed-in extra map
         * is modified in place.
         */
        private void track(String event, String result, Map<String, Object> extra){
            if (extra == null) {
                extra = new HashMap<>();
            }

            extra.put("hasGooglePlay", IntentUtils.isGooglePlayInstalled(AppContext.getContext()));
            extra.put("country", Locale.getDefault().getCountry());

            TrackHelper.trackEvent(event, result, extra);
        }
    }

    @SuppressLint("CheckResult")
    public void buySubscription(Activity activity, String type, String itemId, String storeId, ResponseListener<Map<String, Object>> responseListener) {

        // Wraps the caller's listener so that each failure is first forwarded and then checked for
        // the failed-reason dialog.
        ResponseListener<Map<String, Object>> listener = new ResponseListener<Map<String, Object>>() {
            @Override
            public void onResponse(Map<String, Object> response) {
                responseListener.onResponse(response);
            }

            @Override
            public void onError(String code, String msg, Throwable error) {
                responseListener.onError(code, msg, error);

                chooseFailedReason(activity, code);
            }
        };

        Step step = new Step();
        step.param = String.format(Locale.ENGLISH, "%s@%s", itemId, type);
        step.onStart();

        // getPlanAndStatus is called while the chain is built, so its stage is logged before
        // subscription; the later stage methods run inside the flatMap functions, and only when
        // the previous stage emits.
        Observable<Map<String, Object>> observable = getPlanAndStatus(step, itemId, null).flatMap(new Function<Plan, ObservableSource<Map<String, Object>>>() {
            @Override
            public ObservableSource<Map<String, Object>> apply(Plan plan) throws Exception {
                // A plan that is already bought ends the chain through BoughtError, which the
                // observer treats as success with no receipt.
                if (plan.hasBought()) {
                    throw new Step.BoughtError(plan.hint);
                } else {
                    return getItemByType(step, type, storeId);
                }
            }
        }).flatMap(new Function<Map<String, Object>, ObservableSource<List<Map<String, Object>>>>() {
            @Override
            public ObservableSource<List<Map<String, Object>>> apply(Map<String, Object> objects) {
               // The SKU details map is not used here; the previous stage only has to succeed, and
               // a missing SKU fails the chain with "item not found".
               return  getAvailableItemByType(step, type);
            }
        }).flatMap(new Function<List<Map<String, Object>>, ObservableSource<Map<String, Object>>>() {
            @Override
            public ObservableSource<Map<String, Object> > apply(List<Map<String, Object>> maps) {
                // Searches the owned purchases for one whose productId equals storeId; if none
                // matches, an empty map is passed on as a marker.
                Map<String, Object> receipt = null;
                for (Map<String, Object> map : maps) {
                    String pid = String.valueOf(map.get("productId"));
                    if (TextUtils.equals(storeId, pid)) {
                        receipt = map;
                        break;
                    }
                }

                if (receipt == null) {
                    receipt = new HashMap<>();
                }

                return Observable.just(receipt);
            }
        }).flatMap(new Function<Map<String, Object>, ObservableSource<Map<String, Object>>>() {
            @Override
            public ObservableSource<Map<String, Object>> apply(Map<String, Object> objects) {
                // No productId means that no owned purchase matched, so the billing flow is
                // launched; a matched purchase skips it and goes straight to acknowledgement.
                if (objects.get("productId") == null) {
                    return buyItemByType(step, activity, type, storeId);
                } else {
                    return Observable.just(objects);
                }
            }
        }).flatMap(new Function<Map<String, Object>, ObservableSource<Map<String, Object>>>() {
            @Override
            public ObservableSource<Map<String, Object>> apply(Map<String, Object> receipt) {
                // The nested flatMap passes the acknowledged receipt on unchanged.
                return acknowledgePurchase(step, receipt).flatMap(new Function<Map<String, Object>, ObservableSource<Map<String, Object>>>() {
                    @Override
                    public ObservableSource<Map<String, Object>> apply(Map<String, Object> receipt) throws Exception {
                        return Observable.just(receipt);
                    }
                });

            }
        }).flatMap(new Function<Map<String, Object>, ObservableSource<Map<String, Object>>>() {
            @Override
            public ObservableSource<Map<String, Object>> apply(Map<String, Object> receipt) {
                // Reports the receipt to the server under the plan's itemId, not the store id.
                return purchase(step, itemId, receipt);
            }
        });

        // The chain is subscribed on the RxJava single scheduler and its results are observed on
        // the Android main thread, so the listener and the dialog run there.
        observable.subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<Map<String, Object>>() {
            @Override
            public void onNext(Map<String, Object> objects) {
                // Each receipt that reaches the end is logged as a success and forwarded; because
                // the billing flow can emit one map per purchase, this can run more than once per
                // call.
                step.receipt = objects;
                step.onComplete();
                listener.onResponse(objects);
            }

            @Override
            public void onError(Throwable e) {
                // BoughtError is reported as success with a null response, and step.error stays
                // null.
                if (e instanceof Step.BoughtError) {
                    step.receipt = null;
                    step.onComplete();
                    listener.onResponse(null);
                } else {
                    step.error = e;
                    step.onComplete();
                    if (e instanceof BusinessException) {
                        listener.onError(((BusinessException) e).code, ((BusinessException) e).message, (BusinessException) e);
                    } else {
                        // Non-business errors carry an empty code, so they never open the
                        // failed-reason dialog.
                        listener.onError("", e.getLocalizedMessage(), e);
                    }
                }
            }

            @Override
            public void onComplete() {
                LogUtil.d(TAG, "rxjava onComplete ");
            }
        });
    }

    /**
     * Shows the failed-reason dialog only for code "1" and only when the device language is
     * English or Chinese; any other code, including null, returns at once.
     */
    public void chooseFailedReason(Activity activity, String code) {
        if (!String.valueOf(1).equals(code)) {
            return;
        }

        String language = Locale.getDefault().getLanguage();

        if (!"en".equalsIgnoreCase(language) && !"zh".equalsIgnoreCase(language)) {
            return;
        }

        new ChooseIapFailedReasonDialog(activity).show();
    }

    private Observable<Map<String, Object>> getItemByType(final Step step, final String type, final String storeId) {
        step.step = "getItemByType";
        step.stepParam = String.format(Locale.ENGLISH, "type: %s, storeId: %s", type, storeId);
        step.onStepEnter();

        // Queries details for the single storeId; SkuQueryListener emits one product map or fails.
        return Observable.create(emitter -> IapHelper.INSTANCE.querySku(type, Arrays.asList(storeId), new SkuQueryListener(ElisiIapHelper.this, emitter)));
    }

    private Observable<List<Map<String, Object>>> getAvailableItemByType(final Step step, final String type) {
        step.step = "getAvailableItemByType";
        step.stepParam = String.format(Locale.ENGLISH, "type: %s", type);
        step.onStepEnter();
        return Observable.create(emitter -> {
            // Queries purchases of this type through IapHelper; the listener emits them all as one
            // list.
            IapHelper.INSTANCE.queryPurchase(type, new PurchaseQueryListener(ElisiIapHelper.this, type, emitter));
        });
    }

    private Observable<Plan> getPlanAndStatus(final Step step, final String itemId, final JSONArray receipts) {
        step.step = "getPlanAndStatus";
        // buySubscription passes a null receipts, so the log shows null while an empty JSONArray
        // is sent.
        step.stepParam = String.format(Locale.ENGLISH, "id: %s, receipts: %s", itemId, receipts == null ? null : receipts.toString());
        step.onStepEnter();
        return Observable.create(emitter -> {
            // The plan URL ends with the itemId; PlanTask emits the parsed Plan or a
            // BusinessException.
            PlanTask planTask = new PlanTask(ElisiIapHelper.this, HttpTask.Companion.getURL() + "/api/iap/v1/get_plans_and_status/" + itemId, Plan.class, emitter);
            planTask.param("store", "google").param("receipts", receipts == null ? new JSONArray() : receipts).execute();
        });
    }

    private Observable<Map<String, Object>> buyItemByType(final Step step, final Activity activity, final String type, final String itemId) {
        step.step = "buyItemByType";
        step.stepParam = String.format(Locale.ENGLISH, "type: %s, storeId: %s", type, itemId);
        step.onStepEnter();
        // Launches the billing flow through IapHelper; PurchaseUpdateListener emits one receipt
        // map per returned purchase, or an error that carries the billing response code.
        return Observable.create(emitter -> IapHelper.INSTANCE.launchBillingFlow(activity, type, itemId, new PurchaseUpdateListener(ElisiIapHelper.this, emitter)));
    }

    private Observable<Map<String, Object>> acknowledgePurchase(final Step step, final Map<String, Object> receipt) {
        step.step = "acknowledgePurchase";
        step.stepParam = String.format(Locale.ENGLISH, "receipt: %s", JsonUtil.toJson(receipt));
        step.onStepEnter();
        // The purchase token is read from the receipt map, which holds it whether the map came
        // from the query or from the billing flow; on success the same receipt is emitted.
        return Observable.create(emitter -> IapHelper.INSTANCE.acknowledgePurchase((String) receipt.get("purchaseToken"), new AcknowledgeListener(ElisiIapHelper.this, emitter, receipt)));
    }

    private Observable<Map<String, Object>> purchase(final Step step, final String id, final Map<String, Object> receipt) {
        step.step = "purchase";
        step.stepParam = String.format(Locale.ENGLISH, "id: %s, receipt: %s", id, JsonUtil.toJson(receipt));
        step.onStepEnter();
        return Observable.create(emitter -> {
            PurchasedTask purchaseTask = new PurchasedTask(ElisiIapHelper.this, HttpTask.Companion.getURL() + "/api/iap/v1/purchased", String.class, emitter, receipt);
            // The receipt map is sent as a JSON object with store google; on success PurchasedTask
            // emits the receipt, not the server reply.
            purchaseTask.param("store", "google").param("receipt", new JSONObject(receipt)).execute();
        });
    }

    /**
     * Carries a string code and the raw message for tracking and listener callbacks; getMessage
     * returns the combined "code: ..., msg: ..." text instead of the raw message.
     */
    static class BusinessException extends RuntimeException {
        public String code;
        public String message;

        public BusinessException(String code, String message) {
            this(code, message, null);
        }

        public BusinessException(String code, String message, Throwable throwable) {
            super(String.format(Locale.ENGLISH, "code: %s, msg: %s", code, message), throwable);
            this.code = code;
            this.message = message;
        }
    }

}
