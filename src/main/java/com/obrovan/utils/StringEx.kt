package com.obrovan.utils

import org.json.JSONObject

/**
 * Joins with exactly one "/": "https://a.b/" and "/x" give "https://a.b/x".
 */
fun String.appendPath(path: String): String =
    trimEnd('/') + "/" + path.trimStart('/')

/**
 * The text parsed as a JSON object, or null when it is null or not an object.
 */
fun String?.toJSONObjectOrNull(): JSONObject? {
    if (this == null) {
        return null
    }
    return try {
        JSONObject(this)
    } catch (e: Exception) {
        null
    }
}
