/*
 * Opens this app's page in an app market and resolves the requester with a done_review action.
 */
package com.obrovan.web.action;

import com.obmenia.utils.AppContext;
import com.obmenia.utils.IntentUtils;
import com.obmenia.utils.JSONObjectBuilder;

import org.json.JSONObject;

public class ReviewAppAction extends Action {
    public ReviewAppAction() {
        super("request_review");
    }

    @Override
    public void execute(ActionRequester actionRequester, JSONObject jsonData) {
        // When gotoAppMarket returns false the requester is never resolved and no error is
        // reported.
        if (IntentUtils.gotoAppMarket(AppContext.getAppContext(), AppContext.getAppContext().getPackageName())) {
            String resultJson = new JSONObjectBuilder()
                .put("action", "done_review")
                .build()
                .toString();
            actionRequester.resolve(resultJson);
        }
    }
}
