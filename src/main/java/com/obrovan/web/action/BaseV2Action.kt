package com.obrovan.web.action

import androidx.lifecycle.lifecycleScope
import com.obmenia.utils.BusinessException
import com.obmenia.utils.log.LogUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * An action whose result is always sent back to the page: {action, data} on success, or
 * {action, error: true, error_code, error_msg} when executeV2 throws.
 */
abstract class BaseV2Action<T>(action: String) : Action(action) {

    abstract suspend fun executeV2(actionRequester: ActionRequester, raw: JSONObject): T

    override fun execute(actionRequester: ActionRequester, jsonData: JSONObject) {
        // Runs on the main thread (some actions require it) and ends with the activity.
        actionRequester.activity.lifecycleScope.launch {
            val reply = JSONObject()
            reply.put("action", action)
            try {
                reply.put("data", executeV2(actionRequester, jsonData) ?: JSONObject.NULL)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LogUtil.e(TAG, "[execute] $action failed", e)
                reply.put("error", true)
                reply.put("error_code", (e as? BusinessException)?.code ?: "unknown")
                reply.put("error_msg", e.message ?: "unknown")
            }
            actionRequester.resolve(reply.toString())
        }
    }

    private companion object {
        const val TAG = "BaseV2Action"
    }
}
