package com.obrovan.web.action

import android.webkit.WebView
import com.obmenia.utils.UIUtil
import com.obmenia.utils.log.LogUtil
import org.json.JSONObject

/**
 * Routes page messages to the action registered under their "action" name, and delivers native
 * messages into the page as a "message" event whose data is the message string.
 */
object ActionDispatcher {
    private const val TAG = "ActionDispatcher"

    /**
     * One instance per action, so an action keeps its state between messages.
     */
    private val actions: Map<String, Action> by lazy {
        listOf(
            BuyProductAction(),
            FetchCalendarEventsAction(),
            GetSkuInfoAction(),
            GoogleSignAction(),
            JsParsedAction(),
            LoadClipboardAction(),
            LoadHabitsAction(),
            LoadHabitsActionV2(),
            LoadPeriodsAction(),
            LoadPeriodsActionV2(),
            LoadTodosAction(),
            LoadTodosActionV2(),
            NotificationAction(),
            NotificationSettingsAction(),
            OpenUrlAction(),
            PongAction(),
            ReceiveSettingsAction(),
            ReplicateTimeoutAction(),
            RequestCalendarAccessAction(),
            RequestPushToken(),
            ReviewAppAction(),
            SaveImageAction(),
            SendTokenAction(),
            ToggleTodoStatusAction(),
            UpdateJsAction(),
            WebRenderErrorAction(),
            WebRenderedAction(),
            WechatSignAction(),
        ).associateBy { it.action }
    }

    /**
     * Returns the name of the action that handled msg, or null when msg is not JSON or names no
     * registered action.
     */
    fun execute(requester: ActionRequester, msg: String?): String? {
        val json = try {
            JSONObject(msg ?: return null)
        } catch (e: Exception) {
            LogUtil.e(TAG, "[execute] invalid message: %s", msg)
            return null
        }
        val name = json.optString("action")
        val action = actions[name]
        if (action == null) {
            LogUtil.w(TAG, "[execute] unknown action: %s", name)
            return null
        }
        try {
            action.execute(requester, json)
        } catch (e: Exception) {
            LogUtil.e(TAG, "[execute] $name failed", e)
        }
        return name
    }

    fun sendMsg(webView: WebView, msg: String) {
        val script = "window.dispatchEvent(new MessageEvent('message', {data: '${escapeJs(msg)}'}));"
        UIUtil.runOnUiThread { webView.evaluateJavascript(script, null) }
    }

    /**
     * Escapes msg once for a single-quoted JavaScript string literal.
     */
    private fun escapeJs(msg: String): String {
        val sb = StringBuilder(msg.length + 16)
        for (c in msg) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '\'' -> sb.append("\\'")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\u2028' -> sb.append("\\u2028")
                '\u2029' -> sb.append("\\u2029")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }
}
