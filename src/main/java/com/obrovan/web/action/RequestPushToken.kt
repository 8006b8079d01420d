/*
 * Registers the device with ZenroDorClient and sends the registration id and upper-cased platform
 * name back to the page. On a BusinessException it sends an error reply with the same action name
 * instead. The work runs in a coroutine, so execute returns at once.
 */
package com.obrovan.web.action

import com.obmenia.utils.BusinessException
import com.zenrodor.core.ZenroDorClient
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class RequestPushToken : Action("request_token") {
    override fun execute(actionRequester: ActionRequester, raw: JSONObject) {
        // Each call creates a new MainScope, and nothing here cancels it.
        MainScope().launch {
            try {
                val context = actionRequester.activity.applicationContext
                ZenroDorClient.register(context)
                val token = ZenroDorClient.getRegisterId(context)
                val platform = ZenroDorClient.getPlatformName()
                actionRequester.resolve(JSONObject().run {
                    put("action", "received_token")
                    put("data", JSONObject().run {
                        put("token", token)
                        // Locale.ENGLISH keeps upper-casing the same on every device locale, for
                        // example under Turkish dotted-i rules.
                        put("platform", platform.uppercase(Locale.ENGLISH))
                        this
                    })
                    this
                }.toString())
            } catch (e: BusinessException) {
                actionRequester.resolve(JSONObject().run {
                    put("action", "received_token")
                    put("error", true)
                    // A null code or message is sent as "unknown".
                    put("error_code", e.code ?: "unknown")
                    put("error_msg", e.message ?: "unknown")
                    this
                }.toString())
            }
        }
    }
}
