/*
 * Opens the URL the page sends: in the system browser when "browser" is "system", otherwise in the
 * app's WebActivity. It first reports a tracking event for one host.
 */
package com.obrovan.web.action

import com.obmenia.utils.AppContext
import com.obmenia.utils.IntentUtils
import com.obrovan.widget.StartWebParams
import com.obrovan.widget.WebActivity
import com.track.Tracker
import org.json.JSONObject

class OpenUrlAction : Action("open_url") {
    override fun execute(actionRequester: ActionRequester, raw: JSONObject) {
        val url = raw.optString("data")
        // A substring test, so the host text anywhere in the URL, even in a query, counts.
        if (url.contains("www.patreon.com")) {
            Tracker.newTrackEvent("patreon").report()
        }
        if ("system" == raw.optString("browser")) {
            IntentUtils.openUrlInBrowser(actionRequester.activity, url)
        } else {
            WebActivity.start(AppContext.getAppContext(), StartWebParams(url))
        }
    }
}
