package com.obrovan.web.action

import android.net.Uri
import com.obrovan.performance.NetworkReachableChecker
import org.json.JSONObject

class ReplicateTimeoutAction : Action(ACTION) {
    override fun execute(actionRequester: ActionRequester, raw: JSONObject) {
        // The timed-out URL is read as open_url reads its value; without one there is nothing to probe.
        val url = raw.optString("data").takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
        NetworkReachableChecker.checkPathReachable(url, "DB_REPLICATE_TIMEOUT")
    }

    companion object {
        /**
         * Kept in the companion so the action name is usable without an instance.
         */
        const val ACTION = "replicate_timeout"
    }
}
