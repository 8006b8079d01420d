/*
 * Registers the web_rendered action with an empty execute, exposing its name publicly as ACTION.
 */
package com.obrovan.web.action;

import org.json.JSONObject;

public class WebRenderedAction extends Action {
    public static final String ACTION = "web_rendered";

    public WebRenderedAction() {
        super(ACTION);
    }

    @Override
    public void execute(ActionRequester actionRequester, JSONObject jsonData) {
    }
}
