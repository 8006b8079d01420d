/*
 * Handles a pong message by passing this action object to AnyExKt.postByRx; the payload is ignored
 * and nothing is resolved.
 */
package com.obrovan.web.action;

import com.obmenia.extension.AnyExKt;

import org.json.JSONObject;

public class PongAction extends Action {
    private static final String ACTION = "pong";

    public PongAction() {
        super(ACTION);
    }

    @Override
    public void execute(ActionRequester actionRequester, JSONObject jsonData) {
        AnyExKt.postByRx(this);
    }
}
