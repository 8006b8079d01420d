package com.obrovan.taskmanager

import android.content.Context
import com.obmenia.http.HttpTask
import com.obmenia.http.callOrThrow
import com.obmenia.ktx.extension.forEachJSONObject
import com.obmenia.utils.AppContext
import com.obmenia.utils.JsonUtil
import com.obmenia.utils.TimeUtil
import com.obmenia.utils.log.LogUtil
import com.obrovan.appwidget.UpdateAppWidgetUtil
import com.obrovan.model.ElisiDate
import com.obrovan.repository.UserInfoRepository
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object TaskManager {

    const val TAG = "TaskManager"

    private const val WIDGET_TICK_RECORDS_FILE_NAME = "widget_done_tasks.txt"

    private val dir = File(AppContext.appContext.filesDir, "tasks")

    /**
     * All file writes run on this one thread, so writes queued by save and saveTickTaskRecord run
     * in launch order; the reads in this object still run on the caller's thread.
     */
    private val scope = CoroutineScope(Executors.newSingleThreadExecutor {
        Thread(it, TAG)
    }.asCoroutineDispatcher())

    /**
     * The folder is created when the object is first used, so every path below has an existing
     * parent.
     */
    init {
        if (!dir.exists()) dir.mkdirs()
    }


    /**
     * The non-today savers write TYPE.txt and the FromJs savers write TYPE_today.txt;
     * getTaskFileForRead chooses between these two files.
     */
    fun saveTodos(docs: JSONArray?) = save(
        docs,
        getTaskFileForSave(
            Task.Type.TODO,
            false
        )
    )

    fun saveTodayTodosFromJs(docs: JSONArray?) =
        save(docs, getTaskFileForSave(Task.Type.TODO, true))

    fun saveHabits(docs: JSONArray?) = save(
        docs,
        getTaskFileForSave(
            Task.Type.HABIT,
            false
        )
    )

    fun saveTodayHabitsFromJs(docs: JSONArray?) =
        save(docs, getTaskFileForSave(Task.Type.HABIT, true))

    fun savePeriods(docs: JSONArray?) = save(
        docs,
        getTaskFileForSave(
            Task.Type.PERIOD,
            false
        )
    )

    fun saveTodayPeriodsFromJs(docs: JSONArray?) =
        save(docs, getTaskFileForSave(Task.Type.PERIOD, true))

    private fun save(
        pDocs: JSONArray?,
        file: File
    ) {
        // A null list is saved as an empty list. The update_time object goes into the caller's
        // JSONArray as its last element, and it has no id or doc, so readers skip it.
        val docs = pDocs ?: JSONArray()
        val obj = JSONObject().apply {
            put("update_time", System.currentTimeMillis())
        }
        docs.put(obj)

        // save returns before the file is written, so a getTask call right after it can still read
        // the old content.
        scope.launch {
            file.writeText(docs.toString())
            UpdateAppWidgetUtil.update(AppContext.appContext, "$TAG-save-${file.name}")
        }
    }

    /**
     * T is reified so the same code can deserialize into T and pick the matching isMatch. It
     * returns null when the chosen file is missing or is not a JSON array, and returns an empty
     * list when nothing passes the filters.
     */
    inline fun <reified T : Task> getTask(
        dayTime: Long,
        type: Task.Type,
        status: Task.Status = Task.Status.ANY
    ): List<T>? {
        val array = try {
            val isSameDay = TimeUtil.isSameDay(dayTime, System.currentTimeMillis())
            JSONArray(getTaskFileForRead(type, isSameDay).readText())
        } catch (e: Exception) {
            LogUtil.e(TAG, "[getTask] error", e)
            return null
        }

        val list = mutableListOf<T>()
        val len = array.length()
        for (i in 0 until len) {
            // Each entry is expected to hold the task as a JSON string under "doc"; entries that
            // are not objects or that fail to deserialize are skipped.
            val obj = array.optJSONObject(i) ?: continue
            val doc = (obj.optString("doc") ?: continue)
            val task = JsonUtil.fromJson<T>(doc, T::class.java) ?: continue

            val match =
                when (T::class.java) {
                    Todo::class.java -> Todo.isMatch(dayTime, task as Todo)
                    Period::class.java -> Period.isMatch(dayTime, task as Period)
                    Habit::class.java -> Habit.isMatch(dayTime, task as Habit)
                    else -> false
                }
            if (!match) {
                continue
            }

            val taskStatus = task.status(dayTime)
            // This is a bitwise AND, so a task is kept when its status code shares at least one
            // set bit with the requested code.
            if (status.code and taskStatus.code == 0) {
                continue
            }
            // Only for UNDONE: a task the widget has ticked at least targetTickCount times is
            // dropped even if the task data still says undone. For example, target 3 with a TICKED
            // record of 3 is dropped and a record of 2 is kept. START_TICK and FAILED records
            // count as 0.
            if (status == Task.Status.UNDONE) {
                val tickCountByWidget = tickRecordByWidget(task, dayTime)?.let {
                    if (it.status == TickTaskRecordStatus.TICKED) {
                        it.tickCount
                    } else {
                        0
                    }
                } ?: 0
                if (tickCountByWidget >= task.targetTickCount()) {
                    LogUtil.d(TAG, "[getTask] done by widget, title: ${task.title}")
                    continue
                }
            }
            list.add(task)
        }
        return list
    }

    private fun getTaskFileForSave(
        type: Task.Type,
        isToday: Boolean
    ) = if (isToday) {
        File(dir, "${type.name}_today.txt")
    } else {
        File(dir, "${type.name}.txt")
    }

    /**
     * The today file is used only when it is strictly newer. lastModified is 0 for a missing file,
     * so a missing today file falls back to the db file.
     */
    fun getTaskFileForRead(
        type: Task.Type,
        isToday: Boolean
    ): File {
        val dbFile = File(dir, "${type.name}.txt")
        val todayFile = File(dir, "${type.name}_today.txt")
        return if (isToday && todayFile.lastModified() > dbFile.lastModified()) {
            todayFile
        } else {
            dbFile
        }
    }

    /**
     * Merges the db file with the today file by id. A today doc replaces a db doc only when its
     * updateAt is larger: db 100 and today 120 gives the today doc, while equal values keep the db
     * doc. A today-only id is added when its updateAt is above 0. Unreadable files count as empty.
     */
    fun getDocs(type: Task.Type, dayTime: Long): JSONArray {
        val dbArray = try {
            File(dir, "${type.name}.txt").takeIf { it.exists() }?.readText()?.let(::JSONArray)
                ?: JSONArray()
        } catch (e: Exception) {
            JSONArray()
        }
        val dbDocMap = mutableMapOf<String, JSONObject>()
        dbArray.forEachJSONObject {
            // "_id" is used when "id" is missing. Docs with neither are dropped, which includes
            // the update_time trailer, and a later duplicate id overwrites an earlier one.
            val id = it.optString("id", it.optString("_id"))
            if (id.isEmpty()) return@forEachJSONObject
            dbDocMap[id] = it
        }

        val isSameDay = TimeUtil.isSameDay(dayTime, System.currentTimeMillis())

        val todayFile = File(dir, "${type.name}_today.txt")
        val todayArray = try {
            if (isSameDay && todayFile.exists()) JSONArray(todayFile.readText()) else JSONArray()
        } catch (e: Exception) {
            JSONArray()
        }
        val todayDocMap = mutableMapOf<String, JSONObject>()
        todayArray.forEachJSONObject {
            val id = it.optString("id", it.optString("_id"))
            if (id.isEmpty()) return@forEachJSONObject
            todayDocMap[id] = it
        }
        todayDocMap.forEach { (id, obj) ->
            val oldLastModified =
                dbDocMap[id]
                    ?.optLong("updateAt") ?: 0
            val newLastModified = obj.optLong("updateAt")
            if (newLastModified > oldLastModified) {
                dbDocMap[id] = obj
            }
        }
        // mutableMapOf keeps insertion order, so db docs stay in file order and today-only docs
        // come after them.
        val mergeArray = JSONArray()
        dbDocMap.forEach {
            mergeArray.put(it.value)
        }
        return mergeArray
    }

    /**
     * 获取 widget 上对该任务的打卡记录；任务在记录之后有更新则返回 null
     */
    fun tickRecordByWidget(task: Task, time: Long): TickTaskRecord? {
        val file = File(dir, WIDGET_TICK_RECORDS_FILE_NAME).takeIf { it.exists() }
        val tickedRecordList =
            JsonUtil.fromJson<List<TickTaskRecord>>(
                file?.readText(),
                object :
                    TypeToken<List<TickTaskRecord>>() {}.type
            )?.toMutableList() ?: mutableListOf()
        val date = ElisiDate.from(time)
        val id =
            if (task is Period || task is Habit) "${task.id}_${date.year}-${date.week}-${date.day}" else task.id

        val tickedRecord = tickedRecordList.find { it.id == id } ?: return null
        val updateAt = task.updateAt?.toLongOrNull() ?: 0L
        // updateAt is read as seconds and the record time as milliseconds. For example, updateAt
        // "5" gives 5000 ms, which is later than a record at 4000 ms, so the record is ignored
        // because the task changed after the tick.
        if (updateAt * 1000 > tickedRecord.updateAtInMs) {
            return null
        }
        return tickedRecord
    }

    fun tickCount(task: Task, time: Long): Int {
        // Only TICKED records count here. For example, task count 1 and record count 2 gives 2.
        val tickCount = task.tickCount(time)
        val recordTickCount = tickRecordByWidget(task, time)
            ?.takeIf { it.status == TickTaskRecordStatus.TICKED }?.tickCount ?: 0
        // The larger of the two is used, so a widget tick the server took still shows before the
        // task data catches up.
        return max(tickCount, recordTickCount)
    }

    suspend fun completeTaskByWidget(context: Context, task: Task, taskTime: Long) {
        LogUtil.i(TAG, "[completeTaskByWidget] taskType: ${task.type}, task: $task, taskTime: $taskTime")
        // When the user is not logged in, nothing is recorded or sent.
        if (!UserInfoRepository.isLogin()) {
            LogUtil.e(TAG, "[completeTaskByWidget] error, not login")
            return
        }
        val date = ElisiDate.from(taskTime)
        val id =
            if (task is Period || task is Habit) "${task.id}_${date.year}-${date.week}-${date.day}" else task.id
        if (id.isNullOrEmpty()) {
            LogUtil.e(TAG, "[completeTaskByWidget] id is null")
            return
        }
        // START_TICK is saved before the request so the widget shows the tick at once; the catch
        // turns it back with FAILED.
        saveTickTaskRecord(context, task, id, TickTaskRecordStatus.START_TICK)
        try {
            // doc_id is the plain task id, not the per-day record id, and the day is sent as a
            // yyyy-MM-dd date.
            HttpTask<String>(HttpTask.URL + "/api/remote_doc/docs/widget/tick", String::class.java)
                .postMethod()
                .param("doc_id", task.id ?: "")
                .param("date", SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(taskTime))
                .callOrThrow(1)
            saveTickTaskRecord(context, task, id, TickTaskRecordStatus.TICKED)
        } catch (e: Exception) {
            LogUtil.e(TAG, "[completeTaskByWidget] error task: $task", e)
            saveTickTaskRecord(context, task, id, TickTaskRecordStatus.FAILED)
        }
    }

    private fun saveTickTaskRecord(
        context: Context,
        task: Task,
        id: String,
        status: TickTaskRecordStatus
    ) {
        LogUtil.d(TAG, "[saveTickTaskRecord] status: $status")
        val file = File(dir, WIDGET_TICK_RECORDS_FILE_NAME)
        val tickedRecordList =
            JsonUtil.fromJson<List<TickTaskRecord>>(
                file.takeIf { it.exists() }?.readText(),
                object :
                    TypeToken<List<TickTaskRecord>>() {}.type
            )?.toMutableList() ?: mutableListOf()
        // Keeps one record per id: the old one is removed. START_TICK counts the tick, TICKED keeps
        // that count and FAILED takes the tick back.
        val oldRecord = tickedRecordList.find { it.id == id }?.apply {
            tickedRecordList.remove(this)
        }
        // Worked counts: with no old record START_TICK gives 1, TICKED after that keeps 1, and
        // FAILED after START_TICK goes back to 0. The record time is now, which tickRecordByWidget
        // compares with the task's updateAt.
        val newRecord = TickTaskRecord(
            id,
            task.title,
            task.type,
            System.currentTimeMillis(),
            (oldRecord?.tickCount ?: 0) + when (status) {
                TickTaskRecordStatus.START_TICK -> 1
                TickTaskRecordStatus.TICKED -> 0
                TickTaskRecordStatus.FAILED -> -1
            },
            status
        )
        tickedRecordList.add(newRecord)
        scope.launch {
            // When serialization returns null, an empty array is written, which clears all
            // records.
            val json = JsonUtil.toJson(tickedRecordList) ?: JSONArray().toString()
            file.writeText(json)
            UpdateAppWidgetUtil.update(context, "$TAG-saveTickTaskRecord-${status}", false)
        }
    }
}
