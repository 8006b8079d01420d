/*
 * Answers the page's request by reporting whether the app's notifications are enabled, without
 * prompting the user. The companion function is public, so other code can push the same reply.
 */
package com.obrovan.web.action

import androidx.core.app.NotificationManagerCompat
import com.obmenia.utils.JSONObjectBuilder
import org.json.JSONObject

class NotificationSettingsAction : Action("request_notification_permission") {
    override fun execute(actionRequester: ActionRequester, raw: JSONObject) {
        sendNotificationSettings(actionRequester)
    }

    companion object {
        fun sendNotificationSettings(actionRequester: ActionRequester) {
            val enable = NotificationManagerCompat.from(actionRequester.activity).areNotificationsEnabled()
            // Reply shape:
            // {"action":"received_notification_permission","data":{"settings":"granted"}}, or
            // "denied".
            val response: String = JSONObjectBuilder()
                .put("action", "received_notification_permission")
                .put("data", JSONObjectBuilder()
                    .put("settings", if (enable) "granted" else "denied")
                    .build())
                .build().toString()
            actionRequester.resolve(response)
        }
    }
}
