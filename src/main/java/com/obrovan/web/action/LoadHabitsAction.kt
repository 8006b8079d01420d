/*
 * Handles load_habits by wrapping each element of the request's data array as a string under "doc"
 * and passing the result to TaskManager's today-habits save. If data is missing, an empty array is
 * saved.
 */
package com.obrovan.web.action

import com.obrovan.taskmanager.TaskManager
import org.json.JSONArray
import org.json.JSONObject

class LoadHabitsAction : Action(ACTION) {
    companion object {
        private const val ACTION = "load_habits"
    }

    override fun execute(
        actionRequester: ActionRequester,
        raw: JSONObject
    ) {
        val data = raw.optJSONArray("data")
        val list = JSONArray()
        data?.let {
            for (i in 0 until data.length()) {
                val jsonObj = JSONObject()
                jsonObj.put("doc", data.getJSONObject(i).toString())
                list.put(jsonObj)
            }
        }
        TaskManager.saveTodayHabitsFromJs(list)
    }
}
