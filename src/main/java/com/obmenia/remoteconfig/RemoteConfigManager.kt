/*
 * Keeps server-supplied string settings in memory, seeded from a JSON copy in preferences when the
 * object is first accessed. update fetches the full map and, on success, replaces both the
 * in-memory map and the stored copy; the getters read only the in-memory map.
 */
package com.obmenia.remoteconfig

import com.obmenia.http.HttpTask
import com.obmenia.utils.AppContext
import com.obmenia.utils.JsonUtil
import com.obmenia.utils.PreferenceUtil
import com.google.gson.reflect.TypeToken
import java.util.Locale

object RemoteConfigManager {
    private const val KEY_ALL = "all"
    private val configs = mutableMapOf<String, String>()
    private val prefUtil: PreferenceUtil.PreferencesAction = PreferenceUtil.open(AppContext.getAppContext(), "remote_config")

    init {
        val map: Map<String, String>? = JsonUtil.fromJson(prefUtil.getString(KEY_ALL), object : TypeToken<Map<String, String>>() {}.type)
        map?.let {
            configs.putAll(it)
        }
    }

    fun update() {
        object : HttpTask<Map<String, String>>("${HttpTask.URL}/api/config/all", object : TypeToken<Map<String, String>>() {}.type) {
            override fun onSuccess(response: Map<String, String>) {
                super.onSuccess(response)
                // Clearing first drops keys the server no longer returns.
                configs.clear()
                configs.putAll(response)
                prefUtil.putString(KEY_ALL, JsonUtil.toJson(response))
            }
        }.method.execute()
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        var value = configs[key] ?: defaultValue.toString()
        // Only a case-insensitive "true" is true; "1" or "yes" give false, and a missing key falls
        // back to the default.
        value = value.lowercase(Locale.ROOT)
        return "true" == value
    }

    fun getString(key: String, defaultValue: String? = null): String? {
        return configs[key] ?: defaultValue
    }
}
