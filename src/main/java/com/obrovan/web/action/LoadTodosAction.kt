package com.obrovan.web.action

import com.obrovan.taskmanager.TaskManager
import org.json.JSONArray
import org.json.JSONObject

class LoadTodosAction : Action(ACTION) {
    companion object {
        private const val ACTION = "load_todos"
    }

    override fun execute(
        actionRequester: ActionRequester,
        raw: JSONObject
    ) {
        val data = raw.optJSONArray("data")
        val list = JSONArray()
        // Each entry is wrapped as {"doc": element JSON text}. An absent "data" array gives an
        // empty list, which is still saved.
        data?.let {
            for (i in 0 until data.length()) {
                val jsonObj = JSONObject()
                jsonObj.put("doc", data.getJSONObject(i).toString())
                list.put(jsonObj)
            }
        }
        TaskManager.saveTodayTodosFromJs(list)
    }
}
