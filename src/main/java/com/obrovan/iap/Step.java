/*
 * Logs and tracks one purchase flow. onStart records a start event, the three step methods log
 * each step under the tag, and onComplete sends a success or failure event. Before each call the
 * caller sets the public fields: param for the whole flow, step and stepParam for the current
 * step, and receipt or error before onComplete, which picks its branch only by whether error is
 * null. Every tracked event also carries Google Play presence and the device country.
 */
package com.obrovan.iap;

import com.obmenia.utils.AppContext;
import com.obmenia.utils.BusinessException;
import com.obmenia.utils.ExceptionUtil;
import com.obmenia.utils.IntentUtils;
import com.obmenia.utils.JsonUtil;
import com.obmenia.utils.log.LogUtil;
import com.track.TrackHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Step {
    private final String mTag;
    public String step, param, stepParam;

    public Map<String, Object> receipt;
    public Throwable error;

    public Step(String tag) {
        mTag = tag;
    }

    public void onStart() {
        track("iap_start", "start", null);
        String log = String.format(Locale.ENGLISH, "START, param: (%s)", param);
        LogUtil.i(mTag, log);
    }

    public void onStepEnter() {
        String log = String.format(Locale.ENGLISH, "STEP: %s, start, stepParam: (%s)", step, stepParam);
        LogUtil.i(mTag, log);
    }

    public void onStepSuccess(String response) {
        String log = String.format(Locale.ENGLISH, "STEP: %s, success, response: (%s)", step, response);
        LogUtil.i(mTag, log);
    }

    public void onStepError(String code, String message, Throwable t) {
        LogUtil.e(mTag, "STEP: %s, error, code: %s, msg: %s, exception: %s", step, code, message,
                ExceptionUtil.getStackTraceString(t));
    }

    public void onComplete() {
        if (null == error) {
            track("iap_success", "success", null);
            String log = String.format(Locale.ENGLISH, "SUCCESS, param: (%s), receipt: (%s)", param, JsonUtil.toJson(receipt));
            LogUtil.i(mTag, log);

        } else {
            Map<String, Object> paramMap = new HashMap<>();
            // A BusinessException reports its own code and message as text; for example code 3
            // with a null message sends "3" and "null", since String.valueOf turns null into that
            // word.
            if (error instanceof BusinessException) {
                paramMap.put("errorCode", String.valueOf(((BusinessException) error).code));
                paramMap.put("errorMsg", String.valueOf(((BusinessException) error).message));

                String log =
                    String.format(Locale.ENGLISH, "ERROR, param: (%s), code: %s, msg: %s", param, ((BusinessException) error).code, ((BusinessException) error).message);
                LogUtil.e(mTag, log, error);

            } else {
                // Other errors use the class simple name as the code, so an IOException is
                // reported as "IOException".
                paramMap.put("errorCode", error.getClass().getSimpleName());
                paramMap.put("errorMsg", error.getLocalizedMessage());

                String log = String.format(Locale.ENGLISH, "ERROR, param: (%s)", param);
                LogUtil.e(mTag, log, error);
            }

            // The failure event is labelled with the step that was running, while the start and
            // success events use fixed labels.
            track("iap_fail", this.step, paramMap);
        }
    }

    /**
     * A map passed in is filled in place, so the caller's failure map also gains the two device
     * fields.
     */
    private void track(String event, String step, Map<String, Object> paramMap) {
        if (null == paramMap) {
            paramMap = new HashMap<>();
        }
        paramMap.put("hasGooglePlay", IntentUtils.isGooglePlayInstalled(AppContext.getContext()));
        paramMap.put("country", Locale.getDefault().getCountry());
        TrackHelper.trackEvent(event, step, paramMap);
    }

    private static class PurchaseError extends Throwable {
        public PurchaseError(Throwable cause) {
            super(cause);
        }
    }
}
