/*
 * Starts Google sign-in from the requester's activity and reports the outcome back through the
 * requester as a social_sign_in JSON message tagged with providerId google.com. Success carries
 * the returned ID token under accessToken. Failure carries an error flag, the error code and a
 * readable reason. The incoming jsonData is never read.
 */
package com.obrovan.web.action;

import com.obrovan.socialauth.GoogleSignHelper;
import com.obrovan.socialauth.SignListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignAction extends Action {
    public GoogleSignAction() {
        super("google_sigin_in");
    }

    @Override
    public void execute(ActionRequester actionRequester, JSONObject jsonData) {
        GoogleSignHelper.getInstance().signIn(actionRequester.getActivity(), new SignListener() {
            @Override
            public void onSuccess(String idToken) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", "social_sign_in");
                    JSONObject dataJSON = new JSONObject();
                    dataJSON.put("providerId", "google.com");
                    dataJSON.put("accessToken", idToken);
                    jsonObject.put("data", dataJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Resolves even when building the JSON threw, in which case the sent message may
                // lack the data object or even the action key.
                actionRequester.resolve(jsonObject.toString());
            }

            @Override
            public void onError(String errorCode, String reason) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", "social_sign_in");
                    JSONObject dataJSON = new JSONObject();
                    dataJSON.put("providerId", "google.com");
                    dataJSON.put("error", true);
                    dataJSON.put("error_code", errorCode);
                    dataJSON.put("reason_readable", reason);
                    jsonObject.put("data", dataJSON);
                    // Unlike the success path, resolve sits inside the try, so a JSON failure here
                    // leaves the requester unresolved.
                    actionRequester.resolve(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
