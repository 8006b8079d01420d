/*
 * Sends caught exceptions, the user id, custom key values and log lines to the Bugly crash
 * reporting library; init first stores the configs through the base class, then starts Bugly
 * unless the configs ask it not to.
 */
package com.obmenia.analytics

import com.obmenia.utils.AppContext
import com.tencent.bugly.crashreport.BuglyLog
import com.tencent.bugly.crashreport.CrashReport

object AnalyticsUtil : AbsAnalytics("Chinese") {

    override fun init(configs: Map<String, Any>) {
        super.init(configs)
        // A missing key becomes the string "null" here, so Bugly starts unless the value prints as
        // exactly "true".
        if ("true" == configs["noBugly"].toString()) {
            return
        }
        CrashReport.initCrashReport(AppContext.getAppContext(), "YOUR_BUGLY_APP_ID", false)
    }

    override fun setUserInfo(infos: Map<String, Any>) {
        // Only the "uid" entry is used; if it is absent, nothing is sent.
        infos["uid"]?.toString()?.let {
            CrashReport.setUserId(it)
        }
    }

    override fun setCustomKeys(infos: Map<String, Any?>) {
        // Null values are dropped first, and each remaining value is sent as its string form, e.g.
        // 3 becomes "3".
        infos.filter { (_, v) ->
            v != null
        }.map { (k, v) ->
            CrashReport.putUserData(AppContext.getAppContext(), k, v.toString())
        }
    }

    /**
     * 上报错误信息
     */
    override fun postCaughtException(e: Throwable) {
        CrashReport.postCatchedException(e)
    }

    override fun i(tag: String, msg: String) {
        BuglyLog.i(tag, msg)
    }

    override fun e(tag: String, msg: String) {
        BuglyLog.e(tag, msg)
    }
}
