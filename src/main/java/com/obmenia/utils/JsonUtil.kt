package com.obmenia.utils

import com.google.gson.Gson
import com.obmenia.utils.log.LogUtil
import java.lang.reflect.Type

object JsonUtil {
    private const val TAG = "JsonUtil"

    private val gson = Gson()

    /**
     * Null when obj cannot be serialised.
     */
    @JvmStatic
    fun toJson(obj: Any?): String? {
        return try {
            gson.toJson(obj)
        } catch (e: Exception) {
            LogUtil.e(TAG, "[toJson] error", e)
            null
        }
    }

    /**
     * Null for null or blank input and for text that does not parse as type.
     */
    @JvmStatic
    fun <T> fromJson(json: String?, type: Type): T? {
        if (json.isNullOrBlank()) {
            return null
        }
        return try {
            gson.fromJson<T>(json, type)
        } catch (e: Exception) {
            LogUtil.e(TAG, "[fromJson] error: $json", e)
            null
        }
    }

    @JvmStatic
    fun <T> fromJson(json: String?, clazz: Class<T>): T? {
        return fromJson(json, clazz as Type)
    }
}
