/*
 * Runs a block on each element in index order; getJSONObject throws JSONException for any
 * non-object element.
 */
package com.obmenia.ktx.extension

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun JSONArray.forEachJSONObject(block: (obj: JSONObject) -> Unit) {
    for (i in 0 until length()) {
        block(getJSONObject(i))
    }
}
