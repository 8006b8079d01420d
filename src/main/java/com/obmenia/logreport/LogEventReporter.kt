/*
 * Caches events as one JSON file each under the app's files directory and uploads them in batches.
 * add writes a file, and a coroutine started on first access to the object calls doReport every 30
 * seconds. doReport trims the cache, reads up to ten files from the end of the sorted list, signs
 * the batch and posts it, deleting the sent files only when the request succeeds. The directory is
 * the only state shared between writer and reporter.
 */
package com.obmenia.logreport

import android.text.TextUtils
import com.obmenia.http.HttpTask
import com.obmenia.http.callOrThrow
import com.obmenia.utils.AppContext
import com.obmenia.utils.BusinessException
import com.obmenia.utils.FileUtil
import com.obmenia.utils.JsonUtil
import com.obmenia.utils.log.LogUtil
import com.obrovan.repository.UserInfoRepository
import com.obrovan.utils.NetworkUtil
import com.obrovan.utils.SignatureUtil
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import kotlin.math.max

object LogEventReporter {
    private const val TAG = "LogEventReporter"
    private val dir = File(AppContext.getAppContext().filesDir, "log/events")

    private const val MAX_CACHE_COUNT = 100
    private const val MAX_REPORT_COUNT_EVERYTIME = 10

    init {
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // Report cached events every 30 seconds
        CoroutineScope(Dispatchers.IO).launch {
            // Runs once the object is first touched; the first report waits 30 seconds, and each
            // later one starts 30 seconds after the previous doReport returns.
            delay(30000)
            while (true) {
                doReport()
                delay(30000)
            }
        }
    }

    private suspend fun doReport() {
        if (!NetworkUtil.isConnected(AppContext.getAppContext())) {
            LogUtil.d(TAG, "[doReport] no network, ignore")
            return
        }
        val files = dir.listFiles()
        if (files.isNullOrEmpty()) {
            LogUtil.d(TAG, "[doReport] no event to be reported, ignore")
            return
        }
        val fileList = files.toMutableList()
        FileUtil.sortFileByModifyTime(fileList, true)
        val cacheCount = fileList.size
        LogUtil.d(TAG, "[doReport] cacheCount: %s", cacheCount)
        // Trims only past 150 files, back to 100: with 151 files the first 51 of the sorted list
        // are deleted.
        if (fileList.size > MAX_CACHE_COUNT * 1.5) {
            removeFiles(fileList.subList(0, fileList.size - MAX_CACHE_COUNT))
        }

        // Takes the last ten entries, or all of them when there are fewer: 7 files gives max(0,
        // -3) = 0, so all seven are taken.
        val reportFiles = fileList.subList(max(0, fileList.size - MAX_REPORT_COUNT_EVERYTIME), fileList.size).toMutableList()
        val recordArray = JSONArray()
        for (file in reportFiles) {
            val map: Map<String, Any>? = JsonUtil.fromJson(FileUtil.readString(file.absolutePath), object : TypeToken<Map<String, Any>>() {}.type)
            map?.let {
                // Unparseable or empty files add no record but stay in reportFiles, so they are
                // deleted along with the batch.
                if (it.isEmpty()) {
                    return@let
                }
                recordArray.put(JSONObject(map))
            }
        }
        if (recordArray.length() == 0) {
            // Deletes a batch with no usable record so it is not picked again every cycle.
            removeFiles(reportFiles)
            return
        }
        // Seconds with a millisecond fraction; this exact value is both sent and hashed into the
        // checksum, with the token (or a fixed prefix when there is none) and the record count.
        val timestamp = BigDecimal.valueOf((System.currentTimeMillis() / 1000.0))
        val checkSum = if (TextUtils.isEmpty(UserInfoRepository.getToken())) {
            SignatureUtil.getSHA256("elisi_device$timestamp${recordArray.length()}")!!
        } else {
            SignatureUtil.getSHA256(UserInfoRepository.getToken() + timestamp + recordArray.length())!!
        }
        object : HttpTask<String>("${HttpTask.URL}/api/log_event", String::class.java) {
            override fun isV1() = false

            override fun onSuccess(response: String) {
                super.onSuccess(response)
                // Files are deleted only here; after a caught BusinessException they stay on disk
                // and are retried next cycle.
                removeFiles(reportFiles)
            }

            override fun needReport(): Boolean {
                return false
            }
        }.param("upload_timestamp", timestamp).param("records", recordArray).param("checksum", checkSum).apply {
            try {
                callOrThrow()
                LogUtil.d(TAG, "[doReport] success, reportedCount: %s", recordArray.length())
            } catch (e: BusinessException) {
                LogUtil.e(TAG, "[doReport] error", e)
            }
        }
    }

    private fun removeFiles(fileList: List<File>) {
        fileList.forEach {
            it.delete()
        }
    }

    fun add(logEvent: LogEvent) {
        try {
            // Names the file by event time, so two events with the same time overwrite each other;
            // on IOException the event is dropped.
            FileUtil.stringToFile(JsonUtil.toJson(logEvent.getValues()), File(dir, logEvent.getTime().toString()).absolutePath)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
