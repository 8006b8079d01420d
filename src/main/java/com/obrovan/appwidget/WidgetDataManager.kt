/*
 * Keeps a cached list of habit and task items for the home-screen widget, covering today and
 * tomorrow. The list is loaded from a JSON file when the object is first used and then refreshed
 * from the server every five minutes or on request. refresh fetches both days through
 * getDataFromServer and parseWidgetData, swaps the shared list and persists it with saveData,
 * which also asks the widgets to redraw. completeTaskByWidget updates an item in place before
 * posting the tick, then clears or rolls back that change. getData serves the widgets a per-day
 * view of the same list.
 */
package com.obrovan.appwidget

import android.content.Context
import android.os.SystemClock
import com.obmenia.http.HttpTask
import com.obmenia.http.callOrThrow
import com.obmenia.ktx.extension.compatRemoveIf
import com.obmenia.ktx.extension.forEachJSONObject
import com.obmenia.utils.AppContext
import com.obmenia.utils.JsonUtil
import com.obmenia.utils.UIUtil
import com.obmenia.utils.log.LogUtil
import com.obrovan.repository.UserInfoRepository
import com.obrovan.taskmanager.Task
import com.obrovan.utils.ConnectionUtils
import com.obrovan.utils.toJSONObjectOrNull
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object WidgetDataManager {
    private const val TAG = "WidgetDataManager"

    /**
     * Gate read by saveDataFromJs; while false, that method returns before touching the list.
     */
    private const val RECEIVE_JS_DATA = false

    private const val WIDGET_DATA_FILE_NAME = "widget_datas.txt"
    /**
     * Shared by the init loader and saveData, so the file is read from and written to the same
     * "tasks" folder under the app's private files directory.
     */
    private val dir = File(AppContext.getAppContext().filesDir, "tasks")

    /**
     * Single shared list mutated by refresh, completeTaskByWidget and saveDataFromJs; getData only
     * reads it and hands out a filtered copy.
     */
    private val widgetDatas = mutableListOf<WidgetData>()

    /**
     * Measured on the monotonic elapsedRealtime clock, so wall-clock changes do not affect the
     * 60-second throttle in refresh.
     */
    private var lastRefreshTime = 0L

    /**
     * Set for the whole duration of a refresh so that overlapping calls return early.
     */
    private var refreshing = false

    init {
        // A missing file gives a null json; any null parse result leaves the list empty.
        val file = File(dir, WIDGET_DATA_FILE_NAME).takeIf { it.exists() }
        val json = file?.readText(Charsets.UTF_8)
        val widgetDatas = JsonUtil.fromJson<MutableList<WidgetData>>(json, object : TypeToken<MutableList<WidgetData>>() {}.type)
        if (widgetDatas != null) {
            this.widgetDatas.addAll(widgetDatas)
        }

        // 每5分钟自动刷新一次
        MainScope().launch {
            // The first automatic refresh waits 300000 ms (5 minutes). After that the loop runs
            // for the life of the process, and refresh's own checks decide whether a fetch
            // actually happens.
            delay(300000L)
            while (true) {
                refresh(AppContext.getAppContext(), RefreshFrom.AUTO)
                delay(300000L)
            }
        }
    }

    fun getData(dateTime: Long): List<WidgetData> {
        // Formats in the device's default time zone, the same way the stored dates are produced,
        // so the string comparison below matches.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(dateTime)
        // Keeps an item if it is unfinished or if a tick is in flight. For example, a habit with
        // perDay 3 and tickCount 3 is hidden, but stays visible while ticking is true.
        val filteredList = widgetDatas.filter { it.date == date && (it.tickCount < it.targetTickCount || it.ticking) }
        LogUtil.d(TAG, "[getData] date: $date, datas: $filteredList")
        return filteredList
    }

    suspend fun refresh(context: Context, from: RefreshFrom) {
        UIUtil.isUiThread()

        //屏蔽重复刷新请求
        if (refreshing) {
            LogUtil.d(TAG, "[refresh] from: $from, ignore, refreshing")
            return
        }
        //屏蔽没有Widget的情况
        if (BaseAppWidgetProvider.widgetCount <= 0) {
            LogUtil.d(TAG, "[refresh] from: $from, ignore, no widgets")
            return
        }
        //屏蔽没有网络的情况
        if (!ConnectionUtils.isConnected(context)) {
            LogUtil.e(TAG, "[refresh] from: $from, ignore, no network")
            return
        }
        //屏蔽未登录的情况
        if (!UserInfoRepository.isLogin()) {
            LogUtil.e(TAG, "[refresh] from: $from, ignore, not login")
            return
        }
        //60秒内刷新过，忽略Widget的onUpdate的刷新
        if (from == RefreshFrom.WIDGET_ON_UPDATE && SystemClock.elapsedRealtime() - lastRefreshTime < 60000L) {
            LogUtil.d(TAG, "[refresh] from: $from, ignore, too frequently")
            return
        }

        //标记开始刷新
        refreshing = true

        // Results are collected here first. If either request throws, the shared list is never
        // cleared and the old data survives.
        val tempDatas = mutableListOf<WidgetData>()

        LogUtil.d(TAG, "[refresh] start, from: $from")

        try {
            //获取今天、明天的数据
            val datasToday = getDataFromServer(System.currentTimeMillis())
            tempDatas.addAll(datasToday)

            // Tomorrow is taken as now plus 86,400,000 ms and then formatted to its date string.
            val datasTomorrow = getDataFromServer(System.currentTimeMillis() + 24 * 60 * 60 * 1000L)
            tempDatas.addAll(datasTomorrow)

            //清空旧数据，写入新数据
            widgetDatas.clear()
            widgetDatas.addAll(tempDatas)

            LogUtil.d(TAG, "[refresh] success, widgetDatas: ${JsonUtil.toJson(widgetDatas)}")

            //保存数据
            saveData(context, widgetDatas, "refresh")

            //标记最后一次刷新时间
            lastRefreshTime = SystemClock.elapsedRealtime()
        } catch (e: Exception) {
            LogUtil.e(TAG, "[refresh] error", e)
        } finally {
            //标记结束刷新
            refreshing = false
        }
    }

    private suspend fun getDataFromServer(dateTime: Long): List<WidgetData> {
        val datas = mutableListOf<WidgetData>()

        val date = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(dateTime)
        // Asks for both habit and task docs, unfinished only, for the given date in the device's
        // time zone.
        val params = "date=$date&type=habit&type=task&unfinished_only=true&timezone=${TimeZone.getDefault().id}"
        val url = HttpTask.URL + "/api/remote_doc/docs/widget?" + params
        val res = HttpTask(url, String::class.java).getMethod().withToken(true).callOrThrow()
        // A null or non-object response gives an empty list. A response object without "docs"
        // makes getJSONArray throw, which ends the refresh in its catch block.
        val dataJson = res.toJSONObjectOrNull()?.getJSONArray("docs")
        // Docs whose type is not recognised come back null and are dropped.
        dataJson?.forEachJSONObject { jsonObject ->
            val data = parseWidgetData(dateTime, jsonObject)
            if (data != null) {
                datas.add(data)
            }
        }

        return datas
    }

    private fun parseWidgetData(dateTime: Long, jsonObject: JSONObject): WidgetData? {
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(dateTime)
        // optString returns an empty string for a missing key, so an absent or empty title falls
        // back to name.
        val name = jsonObject.optString("title").takeIf { it.isNotEmpty() } ?: jsonObject.optString("name")
        val docType = jsonObject.optString("docType")
        val intervalType = jsonObject.optString("intervalType")
        // Order matters: a task with any intervalType becomes PERIOD before the plain-task branch
        // can match it.
        val taskType: Task.Type = when {
            docType == "task" && intervalType.isNotEmpty() -> {
                Task.Type.PERIOD
            }
            docType == "task" -> {
                Task.Type.TODO
            }
            docType == "habit" -> {
                Task.Type.HABIT
            }
            else -> {
                return null
            }
        }

        val id = jsonObject.optString("id").takeIf { it.isNotEmpty() } ?: jsonObject.optString("_id")

        val tickCount: Int
        val targetTickCount: Int
        when (taskType) {
            Task.Type.HABIT -> {
                tickCount = getTickCountOfHabit(date, jsonObject)
                targetTickCount = jsonObject.optInt("perDay")
            }
            Task.Type.PERIOD -> {
                tickCount = getTickCountOfPeriod(date, jsonObject)
                targetTickCount = 1
            }
            else -> {
                tickCount = 0
                targetTickCount = 1
            }
        }

        return WidgetData(id, name, date, taskType, tickCount, targetTickCount)
    }

    private fun getTickCountOfHabit(date: String, jsonObject: JSONObject): Int {
        val records = jsonObject.optJSONObject("records")
        val record = records?.optJSONObject(date)
        // Records are keyed by the same yyyy-MM-dd string; the "value" field is that day's tick
        // count.
        return record?.optInt("value") ?: 0
    }

    private fun getTickCountOfPeriod(date: String, jsonObject: JSONObject): Int {
        val records = jsonObject.optJSONObject("records")
        val record = records?.optJSONObject(date)
        val doneAt = record?.optInt("doneAt") ?: 0
        // Any positive doneAt counts as one completion for the day.
        return if (doneAt > 0) 1 else 0
    }

    suspend fun completeTaskByWidget(context: Context, task: WidgetData, taskTime: Long) {
        LogUtil.i(TAG, "[completeTaskByWidget] taskType: ${task.type}, task: $task, taskTime: $taskTime")
        //屏蔽没有网络的情况
        if (!ConnectionUtils.isConnected(context)) {
            LogUtil.w(TAG, "[completeTaskByWidget] error, no network")
            return
        }
        //屏蔽未登录的情况
        if (!UserInfoRepository.isLogin()) {
            LogUtil.e(TAG, "[completeTaskByWidget] error, not login")
            return
        }

        // Matches on both id and date, because the same doc can appear once for today and once for
        // tomorrow.
        val originTask = widgetDatas.firstOrNull { it.id == task.id && it.date == task.date }
        if (originTask != null) {
            // The change is applied and saved before the request, so the widget shows progress at
            // once; ticking keeps the item visible in getData.
            originTask.ticking = true
            originTask.tickCount++
            saveData(context, widgetDatas, "completeTaskByWidget")
        }

        try {
            withContext(Dispatchers.IO) {
                val url = HttpTask.URL + "/api/remote_doc/docs/widget/tick"
                val request = HttpTask(url, String::class.java).postMethod().param("doc_id", task.id)
                val tickDate = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(taskTime)
                request.param("date", tickDate).callOrThrow(1)
            }

            // On success the raised count stays until the next refresh replaces it.
            if (originTask != null) {
                originTask.ticking = false
                saveData(context, widgetDatas, "completeTaskByWidget")
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "[completeTaskByWidget] error task: $task", e)

            if (originTask != null) {
                originTask.ticking = false
                // Rolls back to the tick count carried by the caller's copy of the item.
                originTask.tickCount = task.tickCount
                saveData(context, widgetDatas, "completeTaskByWidget")
            }
        }
    }

    private fun saveData(context: Context, widgetDatas: List<WidgetData>, from: String) {
        LogUtil.d(TAG, "[saveData] from: $from")

        val file = File(dir, WIDGET_DATA_FILE_NAME)
        file.parentFile.mkdirs()
        // Falls back to an empty JSON array when serialisation yields null.
        val json = JsonUtil.toJson(widgetDatas) ?: JSONArray().toString()
        file.writeText(json, Charsets.UTF_8)

        // Every save also triggers a widget update, tagged with the caller name for the logs.
        UpdateAppWidgetUtil.update(context, "WidgetDataManager-saveData-$from", false)
    }

    fun saveDataFromJs(context: Context, dateTime: Long, datas: JSONArray) {
        if (!RECEIVE_JS_DATA) {
            LogUtil.d(TAG, "[saveDataFromJs] ignore, do not receive js data")
            return
        }

        val date = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(dateTime)
        datas.forEachJSONObject { item ->
            val widgetData = parseWidgetData(dateTime, item)
            if (widgetData != null) {
                // Replaces any entry with the same id for that day, so one date holds a single
                // copy per doc; the removal date equals the parsed item's date because both come
                // from dateTime.
                widgetDatas.compatRemoveIf { it.id == widgetData.id && it.date == date }
                widgetDatas.add(widgetData)
            }
        }
    }
}
