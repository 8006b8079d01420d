/*
 * Defines the shared contract for crash and log reporting backends: init replaces the stored
 * config map with a copy of the given one and logs it, while subclasses supply exception posting,
 * user info, custom keys and logging.
 */
package com.obmenia.analytics

import android.util.Log

abstract class AbsAnalytics(val name: String) {
    protected val tag = "AnalyticsUtil-" + name
    protected val configs = mutableMapOf<String, Any>()

    open fun init(configs: Map<String, Any>) {
        this.configs.clear()
        this.configs.putAll(configs)
        Log.d(tag, "[init] configs: $configs")
    }

    abstract fun postCaughtException(e: Throwable)

    abstract fun setUserInfo(infos: Map<String, Any>)

    abstract fun setCustomKeys(infos: Map<String, Any?>)

    abstract fun i(tag: String, msg: String)

    abstract fun e(tag: String, msg: String)
}
