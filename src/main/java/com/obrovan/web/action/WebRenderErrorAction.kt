/*
 * Records the render failure in MainActivity's start tracker when an instance exists, then posts
 * this action through postByRx so that listeners can react.
 */
package com.obrovan.web.action

import com.obmenia.extension.postByRx
import com.obrovan.MainActivity
import org.json.JSONObject

class WebRenderErrorAction : Action("web_render_failed") {
    companion object {
        private const val ACTION = "web_render_failed"
    }

    override fun execute(actionRequester: ActionRequester, raw: JSONObject) {
        MainActivity.instance?.startTracker?.addLog(ACTION)
        // WebJsChecker listens for this on RxBus, as for PongAction.
        postByRx()
    }
}
