/*
 * Saves the periodic tasks array sent under "get_periodic_tasks" through WidgetDataManager,
 * stamped with the current time.
 */
package com.obrovan.web.action

import com.obrovan.appwidget.WidgetDataManager
import org.json.JSONObject

internal class LoadPeriodsActionV2 : Action(ACTION) {
    companion object {
        const val ACTION = "get_periodic_tasks"
    }

    override fun execute(actionRequester: ActionRequester, raw: JSONObject) {
        // A message without a "data" array is ignored, and no reply is sent.
        val data = raw.optJSONArray("data") ?: return
        WidgetDataManager.saveDataFromJs(
            actionRequester.activity,
            System.currentTimeMillis(),
            data
        )
    }
}
