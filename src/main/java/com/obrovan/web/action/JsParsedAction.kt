/*
 * Handles "js_parsed" by telling the main activity's start tracker, when both exist; no reply is
 * sent.
 */
package com.obrovan.web.action

import com.obrovan.MainActivity
import org.json.JSONObject

class JsParsedAction : Action(
    ACTION
) {
    companion object {
        private const val ACTION = "js_parsed"
    }

    override fun execute(actionRequester: ActionRequester, raw: JSONObject) {
        MainActivity.instance?.startTracker?.onJsParsed()
    }
}
