/*
 * Base for named actions: subclasses pass a fixed action string to the constructor and implement
 * execute on a JSON payload.
 */
package com.obrovan.web.action;

import org.json.JSONObject;

public abstract class Action {
    private final String mAction;

    public Action(String action) {
        this.mAction = action;
    }

    public String getAction() {
        return mAction;
    }

    public abstract void execute(ActionRequester actionRequester, JSONObject jsonData);
}
