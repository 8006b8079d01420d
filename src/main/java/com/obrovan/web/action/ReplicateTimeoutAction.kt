package com.obrovan.web.action

import org.json.JSONObject

class ReplicateTimeoutAction : Action(ACTION) {
    override fun execute(actionRequester: ActionRequester, raw: JSONObject) {
    }

    companion object {
        /**
         * Kept in the companion so the action name is usable without an instance.
         */
        const val ACTION = "replicate_timeout"
    }
}
