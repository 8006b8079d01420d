package com.obrovan.gouch

import android.os.Build
import android.os.Handler
import com.obmenia.utils.APP_ENVIRONMENT
import com.obmenia.utils.AppContext
import com.obmenia.utils.log.LogUtil
import com.obrovan.taskmanager.TaskManager
import com.obrovan.taskmanager.TaskUtil
import com.obrovan.uprade.WebVersionManager
import gouchlite.CouchDBAPI
import gouchlite.ErrorObserver
import gouchlite.GouchClient
import gouchlite.GouchClientOptions
import gouchlite.LocalDB
import gouchlite.StatusObserver
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class DBClient(val params: StartDBParams, val handler: Handler) : ErrorObserver, StatusObserver {

    internal var gouchClient: GouchClient? = null

    private var scope: CoroutineScope? = null
    /**
     * Status compares by enum declaration order, not by code. READY and every value declared after
     * it count as working, while NONE, STOP and ERROR do not.
     */
    private val _status: MutableStateFlow<Status> = MutableStateFlow(Status.NONE)

    private var readDocJob: Job? = null

    /**
     * Ignored while working. After stop or an error the status is below READY, so start may build
     * a new client. Any earlier scope is cancelled, and the new one runs on the handler's thread.
     */
    @Synchronized
    fun start() {

        if (_status.value >= Status.READY) {
            LogUtil.w(TAG, "[start] working, ignore")
            return
        }
        scope?.cancel()
        scope = CoroutineScope(handler.asCoroutineDispatcher())
        _status.value = Status.READY
        val dir = File(AppContext.appContext.filesDir, "/gouch")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // The local file is filesDir/gouch/<dbName>.db. The remote side gets the user id and token
        // as a JSON header string.
        val localDB = LocalDB(File(dir, params.dbName + ".db").absolutePath)
        val remoteDB = CouchDBAPI(
            params.url,
            params.dbName,
            JSONObject().apply {
                put("Elisi-Userid", params.uid)
                put("Elisi-Token", params.token)
            }.toString(),
            LogUtil.isDebug()
        )

        val options = GouchClientOptions()
        options.batchSize = 300
        options.sleepSeconds = 30
        options.appVersion = "8.42.0622"
        options.elisiToken = params.token
        options.userID = params.uid
        options.osVersion = Build.VERSION.RELEASE
        options.enableSentryDebugMode = LogUtil.isDebug()
        options.sentryEnv = APP_ENVIRONMENT.name.lowercase(Locale.ROOT)
        gouchClient = GouchClient(localDB, remoteDB, options).also {
            it.errorObserver = this
            it.statusObserver = this
        }
        startGouchDatabase()
    }

    private fun startGouchDatabase() {
        // readDoc runs before sync so stored documents reach TaskManager first. A failure in
        // readDoc is only logged, while a throw from sync sets the status to ERROR.
        scope?.launch {
            withContext(Dispatchers.IO) {
                try {
                    try {
                        readDoc()
                    } catch (e: Exception) {
                        LogUtil.d(TAG, "readInitialDocError", e)
                    }
                    gouchClient?.sync()
                } catch (e: Throwable) {
                    onWorkError(e)
                }
            }
        }
    }

    internal fun onWorkError(e: Throwable) {
        LogUtil.e(TAG, "[onWorkError]", e)
        _status.value = Status.ERROR
    }


    fun wakeUp() {
        // The client is woken only while working and not already in SYNCING.
        if (_status.value >= Status.READY && _status.value != Status.SYNCING) {
            gouchClient?.wakeUp()
        }
    }

    /**
     * The observers are detached before exit, so the client stops reporting to this object.
     */
    fun stop(from: String) {
        LogUtil.i(TAG, "[stop] from: %s", from)
        _status.value = Status.STOP
        gouchClient?.delErrorObserver()
        gouchClient?.delStatusObserver()
        gouchClient?.exit()
    }

    override fun onError(e: Exception?) {
        LogUtil.e(TAG, "[onError]", e)
    }

    override fun onStatusUpdated(status: Int) {
        // Status writes are posted to the handler-bound scope. If start never ran, the scope is
        // null and the update is dropped.
        scope?.launch {
            _status.value = gouchInternalStatus(status)
            LogUtil.d(TAG, "[onStatusUpdated] status: %s, raw: %s", _status.value, status)
            if (_status.value == Status.SYNCED) {
                // A readDoc job still running is cancelled first. The new one runs in its own IO
                // scope, independent of the session scope.
                readDocJob?.cancel()
                readDocJob = CoroutineScope(Dispatchers.IO)
                    .launch {
                        readDoc()
                    }
            }
        }
    }

    private fun gouchInternalStatus(statusCode: Int): Status {
        // Raw codes are matched against each entry's code field; an unknown code such as 7 becomes
        // OTHER.
        return Status.values().firstOrNull {
            statusCode == it.code
        } ?: Status.OTHER
    }


    private enum class Status(val code: Int) {
        NONE(0),
        STOP(10),
        ERROR(Int.MIN_VALUE),
        READY(1),
        RUNNING(2),
        SYNCING(3),
        SYNCED(4),
        NO_DATA_UPDATE(5),
        OTHER(Int.MAX_VALUE),
    }

    companion object {
        private const val TAG = "ElisiGouchService-DBClient"
    }

    internal fun readDoc() {
        LogUtil.d(TAG, "[readDoc] start")
        try {
            val allDocs =
                gouchClient?.getAllDocs("")
            if (allDocs.isNullOrEmpty()) {
                return
            }
            val array = JSONArray(allDocs)

            val todos = JSONArray()
            val habits = JSONArray()
            val periods = JSONArray()
            val curVersion = WebVersionManager.getPreferredVersion()
            for (index in 0 until array.length()) {
                val json = array.optJSONObject(index)
                if (filterDoc(json, curVersion)) {
                    continue
                }
                val convertresult = try {
                    TaskUtil.fixV1Doc(json)
                } catch (e: Exception) {
                    LogUtil.d(TAG, "fixV1Doc exception %s", e)
                    continue
                }
                when (convertresult.optString("doc_type")) {
                    "habit" -> {
                        habits.put(convertresult)
                    }

                    "todo" -> {
                        todos.put(convertresult)
                    }

                    "period" -> {
                        periods.put(convertresult)
                    }

                    else -> {
                    }

                }
            }

            TaskManager.saveTodos(todos)
            TaskManager.saveHabits(habits)
            TaskManager.savePeriods(periods)

            LogUtil.d(TAG, "[readDoc] success")
        } catch (e: Exception) {
            LogUtil.e(TAG, "[readDoc] error", e)
        }
    }

    //返回 true表示 不需要走入后续流程
    private fun filterDoc(json: JSONObject, curVersion: String): Boolean {
        // Deleted documents are always skipped. v0 requires a doc_type field, v1 requires docType,
        // and any other version keeps every document that is not deleted.
        if (json.optBoolean("_deleted", false)) {
            return true
        } else if (curVersion == "v0") {
            val type = json.optString("doc_type")
            if (type.isNullOrEmpty()) {
                return true
            }
        } else if (curVersion == "v1") {
            val type = json.optString("docType")
            if (type.isNullOrEmpty()) {
                return true
            }
        }
        return false
    }

    /**
     * True for READY and every status declared after it, including OTHER.
     */
    fun isRunning() = _status.value >= Status.READY
}
