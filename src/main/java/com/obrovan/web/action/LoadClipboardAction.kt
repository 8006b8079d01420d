/*
 * Returns the clipboard text read by ClipboardUtil, possibly null, as the "load_pasteboard"
 * result.
 */
package com.obrovan.web.action

import com.obmenia.utils.ClipboardUtil
import org.json.JSONObject

class LoadClipboardAction : BaseV2Action<String?>("load_pasteboard") {
    override suspend fun executeV2(actionRequester: ActionRequester, raw: JSONObject): String? {
        return ClipboardUtil.readText(actionRequester.activity)
    }
}
