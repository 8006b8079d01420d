/*
 * Saves the payload's data string as the user token in the shared user-info repository, sending
 * nothing back.
 */
package com.obrovan.web.action;

import com.obrovan.repository.UserInfoRepository;

import org.json.JSONObject;

public class SendTokenAction extends Action {
    public SendTokenAction() {
        super("send_token");
    }

    @Override
    public void execute(ActionRequester actionRequester, JSONObject jsonData) {
        UserInfoRepository.INSTANCE.setToken(jsonData.optString("data"));
    }
}
