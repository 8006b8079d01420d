/*
 * Keeps the app's web bundle up to date. On first use the singleton unpacks the single zip under
 * assets/web_new into a version folder under serverRootDir. It then chooses the saved version if
 * that folder holds an index.html and is not older than the bundled one. checkUpgradeAndDownload
 * waits until no other download is running, then compares the requested zip's version with
 * currentVersion. A newer bundle is streamed through OkHttp into a "_temp" folder, renamed into
 * place and saved as the next version, so currentVersion, fixed for the process, only changes at
 * the next start. workingItems is the shared busy flag, and old version folders beyond five are
 * pruned in the background.
 */
package com.obrovan.uprade

import android.app.Application
import android.net.Uri
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.extension.fixSslChecker
import com.obmenia.http.HttpTask
import com.obmenia.http.callOrThrow
import com.obmenia.ktx.extension.resumeSafely
import com.obmenia.ktx.extension.resumeWithExceptionSafely
import com.obmenia.utils.AppContext
import com.obmenia.utils.BusinessException
import com.obmenia.utils.FileUtil
import com.obmenia.utils.LocaleUtil
import com.obmenia.utils.PreferenceUtil
import com.obmenia.utils.UIUtil
import com.obmenia.utils.ZipExtractor
import com.obmenia.utils.log.LogUtil
import com.obrovan.utils.ConnectionUtils
import com.tencent.mmkv.MMKV
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object NewWebVersionManager {
    /**
     * MMKV key for the manifest host. It is kept apart from PREF_KEY_SERVER_VERSION, which is
     * stored through PreferenceUtil.
     */
    private const val PREF_KEY_NEXT_MANIFEST_HOST = "PREF_KEY_NEXT_MANIFEST_HOST"
    private val application: Application = AppContext.getAppContext()
    private const val TAG = "WebVersionManager"
    private const val PREF_KEY_SERVER_VERSION = "server_version_new"
    /**
     * Number of extra version folders kept on top of the bundled and current ones.
     */
    private const val MAX_RETAIN_VERSION_COUNT = 5

    internal val serverRootDir: File = WebVersionManager.SERVER_DIR

    /**
     * Assigned only by initApkJs, which init calls first; reading it earlier would throw.
     */
    private lateinit var jsVersionInApk: String
    val currentVersion: String

    /**
     * Holds the zip name being downloaded, or nothing when idle. checkUpgradeAndDownload suspends
     * until it is empty.
     */
    private val workingItems = MutableStateFlow(emptyList<String>())  // only modify in main thread

    init {
        LogUtil.i(TAG, "[init] start")
        initApkJs()
        val pref = PreferenceUtil.open(application)
        // case 1：手机没有下载过任何js，那么取apk中内置的版本
        var currentVersionLocal = pref.getString(PREF_KEY_SERVER_VERSION, jsVersionInApk) ?: jsVersionInApk
        LogUtil.i(TAG, "[init] jsVersionInApk: %s, savedVersion: %s", jsVersionInApk, currentVersionLocal)
        val versionDirLocal = File(serverRootDir, currentVersionLocal)
        // The saved folder must contain an index.html, and the bundled version must not be newer.
        // For example, bundled rel_130 against saved rel_120 compares as 130 > 120, so the saved
        // folder is rejected.
        val valid = isValidVersionDir(versionDirLocal).also {
            if (!it) {
                LogUtil.i(TAG, "[init] invalid versionDir: %s", versionDirLocal)
            }
        } && run {
            val compareVersion = compareVersion(jsVersionInApk, currentVersionLocal)
            if (compareVersion > 0) {
                LogUtil.i(TAG, "[init] lower versionDir: %s", versionDirLocal)
            }
            compareVersion <= 0
        }
        if (!valid) {
            // case 2：手机下载的js版本已经被删除了
            LogUtil.i(TAG, "[init] useDefault version: %s", jsVersionInApk)
            // The rejected folder is deleted and the bundled version is persisted, so the next
            // start skips this check for it.
            FileUtil.deleteFile(versionDirLocal)
            currentVersionLocal = jsVersionInApk
            setNextVersion(currentVersionLocal)
        }
        currentVersion = currentVersionLocal
        LogUtil.i(TAG, "[init] end, current version: $currentVersion")
    }

    fun getNextManifestHost(): String {
        // Only scheme and host survive the parse, so any port, path or query in the stored value
        // is dropped.
        val host = MMKV.defaultMMKV().decodeString(PREF_KEY_NEXT_MANIFEST_HOST, null)
            .takeIf { !it.isNullOrEmpty() }?.let {
                try {
                    val uri = Uri.parse(it)
                    "${uri.scheme}://${uri.host}"
                } catch (e: Exception) {
                    LogUtil.e(TAG, "getNextManifestHost", e)
                    null
                }
            }
        // Falls back to a region default when nothing usable was stored.
        if (host.isNullOrEmpty()) {
            return if (LocaleUtil.isInChina()) "https://next.cn-server.example" else "https://next.global-server.example"
        }
        return host
    }

    fun setNextManifestHost(host: String) {
        LogUtil.i(TAG, "[setNextManifestHost] host: %s", host)
        // Affects later manifest fetches and every VersionConfig built afterwards.
        MMKV.defaultMMKV().encode(PREF_KEY_NEXT_MANIFEST_HOST, host)
    }

    internal fun setNextVersion(version: String) {
        // Only init reads this key, so the value takes effect at the next process start.
        LogUtil.i(TAG, "[setNextVersion] version: $version")
        PreferenceUtil.open(application)
            .putString(PREF_KEY_SERVER_VERSION, version)
    }

    /**
     * Compares the number after the first "_". "rel_130" vs "rel_45" gives 130 vs 45, which is
     * positive. A missing part or a non-numeric part counts as 0.
     */
    private fun compareVersion(v1: String?, v2: String?): Int {
        val ver1 = v1?.split("_")?.getOrNull(1)?.toLongOrNull() ?: 0L
        val ver2 = v2?.split("_")?.getOrNull(1)?.toLongOrNull() ?: 0L
        return ver1.compareTo(ver2)
    }

    internal fun isValidVersionDir(dir: File): Boolean {
        // Looks only at top-level entries. A missing directory gives a null listing and so false.
        return dir.listFiles()?.find { it.name.contains("index.html") } != null
    }

    private fun initApkJs() {
        // Any failure here throws, which makes the object's initialisation fail.
        val zippedFileNames = try {
            application.assets.list("web_new")?.filter { it.endsWith(".zip") }
        } catch (e: IOException) {
            throw RuntimeException(e)  // there should be no exception
        }
        if (zippedFileNames.isNullOrEmpty()) {
            throw RuntimeException("[initApkJs] no web zip files in assets")
        }
        // Exactly one zip is allowed, because its name fixes jsVersionInApk.
        if (zippedFileNames.size > 1) {
            throw RuntimeException("[initApkJs] more than one zip file in assets")
        }
        val fileName = zippedFileNames.first()
        val versionName = getBundleVersion(fileName)
        if (versionName == null) {
            throw RuntimeException("[initApkJs] invalid zip file")
        }
        jsVersionInApk = versionName
        LogUtil.i(TAG, "[initApkJs] version: %s", versionName)
        val versionDir = File(serverRootDir, versionName)
        if (versionDir.exists()) {
            // Any non-empty existing folder is reused without checking its contents; an empty one
            // is deleted and unpacked again.
            val hasUnzippedFiles = versionDir.listFiles()?.size ?: 0 > 0
            if (hasUnzippedFiles) {
                LogUtil.i(TAG, "[initApkJs] no need to upgrade local js")
                return
            }
            LogUtil.i(TAG, "[initApkJs] unzip files not exists, unzip again")
            if (!FileUtil.deleteFile(versionDir)) {
                throw RuntimeException("failed to delete $versionDir")
            }
        }

        // Unpacking into a "_temp" sibling and then renaming keeps a half-written bundle from ever
        // appearing under the version name.
        val cacheDir = File(serverRootDir, "${versionName}_temp")
        if (cacheDir.exists()) {
            LogUtil.d(TAG, "[initApkJs] delete temp dst dir")
            FileUtil.deleteFile(cacheDir)  // delete old temp files
        }
        // copy file to cache dir
        try {
            application.assets.open("web_new/$fileName").use {
                ZipExtractor.unzip(it, cacheDir.absolutePath)  // unzip to cacheDir
            }
        } catch (e: Exception) {
            throw RuntimeException(e)  // there should be no exception
        }
        if (!cacheDir.renameTo(versionDir)) {
            throw RuntimeException("[initApkJs] rename error")
        }
        // The check runs after the rename, so an invalid bundle still ends up under its version
        // name before the exception.
        if (!isValidVersionDir(versionDir)) {
            throw RuntimeException("[initApkJs] invalid apk js")
        }
        LogUtil.i(TAG, "[initApkJs] success to copy assets web file")
    }

    private fun getBundleVersion(zipFileName: String): String? {
        // Needs exactly three dot-separated parts and returns the middle one: "web.rel_130.zip"
        // gives "rel_130". "web.zip" and "a.b.c.zip" both give null.
        val split = zipFileName.split(".")
        if (split.size != 3) return null
        return split[1]
    }

    @WorkerThread
    suspend fun getOnlineLatestVersion(): String {
        // Requests native-manifest.txt under the current manifest host and returns the body as a
        // String.
        val manifestHost = getNextManifestHost()
        return HttpTask<String>(
            "$manifestHost/native-manifest.txt",
            String::class.java
        )
            .pureRequest(true)
            .withToken(false)
            .method
            .let {
                it.callOrThrow()
            }
    }

    @MainThread
    @Throws(BusinessException::class)
    suspend fun checkUpgradeAndDownload(jsZipFileName: String, replaceIfExist: Boolean = false): VersionConfig? {
        LogUtil.i(TAG, "[checkUpgradeAndDownload] jsZipFileName: $jsZipFileName, replaceIfExist: $replaceIfExist")
        // Pruning is launched before the thread check, so it also starts on a wrong-thread call.
        clearExpiredVersions()
        if (!UIUtil.isUiThread()) {
            LogUtil.e(TAG, "[checkUpgradeAndDownload] not un ui thread")
            throw AssertionError("call on main thread")
        }
        // Fails fast with a localized error when there is no connection.
        if (!ConnectionUtils.isConnected(AppContext.getContext())) {
            LogUtil.e(TAG, "[checkUpgradeAndDownload] no network")
            throw BusinessException(null, application.getString(R.string.network_error))
        }
        val isDownloading = workingItems.value.isNotEmpty()
        if (isDownloading) {
            LogUtil.d(TAG, "[checkUpgradeAndDownload] downloading")
        }
        // Suspends while another call's download is in progress, then handles this request.
        workingItems.first {
            it.isEmpty()
        }
        // Returns null when the version is not newer. Otherwise it returns the config, either
        // already on disk or freshly downloaded.
        return handleUpgradeResponse(jsZipFileName, replaceIfExist)
    }

    @MainThread
    private fun clearExpiredVersions() {
        // Runs on a new IO scope that is not awaited, so checkUpgradeAndDownload does not wait for
        // deletion.
        CoroutineScope(Dispatchers.IO).launch {
            val listToClear = serverRootDir.listFiles()?.let {
                it.filter { f ->
                    f.name != jsVersionInApk && f.name != currentVersion
                }.toMutableList()
            }
            // Temp folders count too. With 7 candidates the 2 least recently modified are deleted;
            // with exactly 5, take(0) deletes nothing.
            if (listToClear != null && listToClear.size >= MAX_RETAIN_VERSION_COUNT) {
                listToClear.sortBy { file ->
                    file.lastModified()
                }
                listToClear.take(listToClear.size - MAX_RETAIN_VERSION_COUNT)
                    .forEach { f ->
                        LogUtil.d(TAG, "[clearExpiredVersions] delete version: ${f.name}")
                        FileUtil.deleteFile(f)
                    }
            }
        }
    }

    @MainThread
    @Throws(BusinessException::class)
    private suspend fun handleUpgradeResponse(jsZipFileName: String, replaceIfExist: Boolean): VersionConfig? {
        LogUtil.i(TAG, "[handleUpgradeResponse] jsZipFileName: $jsZipFileName, replaceIfExist: $replaceIfExist")
        val versionConfig = VersionConfig(jsZipFileName)
        if (!versionConfig.isValid) {
            LogUtil.e(TAG, "[handleUpgradeResponse] version invalid, versionFileName: %s", jsZipFileName)
            throw BusinessException(null, "version invalid: $jsZipFileName")
        }
        // Positive means the running version is newer than the requested one.
        val compared = compareVersion(currentVersion, versionConfig.version)
        // 最新版本已经存在，或者要更新的版本已经存在且不替换
        if (compared > 0 || (compared == 0 && !replaceIfExist)) {
            LogUtil.d(TAG, "[handleUpgradeResponse] version not upgraded, ignore")
            return null
        }
        // 最新版本已下载
        if (!replaceIfExist && checkIfDownloaded(versionConfig)) {
            LogUtil.d(TAG, "[handleUpgradeResponse] downloaded, ignore")
            return versionConfig
        }
        LogUtil.d(TAG, "[handleUpgradeResponse] new version: ${versionConfig.version}")
        return try {
            // Marks the busy slot for waiting callers. The finally block clears it on success,
            // failure and cancellation alike.
            workingItems.value = listOf(jsZipFileName)
            return download(versionConfig, replaceIfExist)
        } finally {
            workingItems.value = emptyList()
        }
    }

    /**
     * Bridges OkHttp's callback API to a suspend call. Every path through the callbacks resumes
     * the continuation exactly once, either with the config or with a BusinessException.
     */
    private suspend fun download(versionConfig: VersionConfig, replaceIfExist: Boolean): VersionConfig = suspendCancellableCoroutine { cont ->
        okHttpClient.newCall(Request.Builder().url(versionConfig.url).get().build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithExceptionSafely(BusinessException(null, "download failed: ${e.localizedMessage}"))
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                var dstDir: File? = null
                try {
                    if (!response.isSuccessful)
                        throw RuntimeException("download failed, invalid http code: ${response.code}")
                    LogUtil.d(TAG, "[handleUpgradeResponse] download success: ${versionConfig.url}")
                    // Any leftover temp folder from an earlier attempt is removed before
                    // unpacking.
                    dstDir = File("${getVersionDirPath(versionConfig.version!!)}_temp")  // 加上temp后缀，标记为临时文件
                    dstDir.deleteRecursively()
                    dstDir.mkdirs()
                    LogUtil.d(TAG, "[handleUpgradeResponse] unzip js start")
                    // unzip the file
                    response.body!!.byteStream().use {
                        ZipExtractor.unzip(it, dstDir.absolutePath)
                    }
                    LogUtil.d(TAG, "[handleUpgradeResponse] unzip js end")
                    if (!isValidVersionDir(dstDir)) {
                        throw RuntimeException("download error invalid version")
                    }
                    val newDstDir = File(getVersionDirPath(versionConfig.version))  // 移除temp后缀
                    // Clears the final folder so the rename can succeed when the same version is
                    // being replaced.
                    if (replaceIfExist) {
                        newDstDir.deleteRecursively()
                    }
                    if (dstDir.renameTo(newDstDir)) {
                        LogUtil.i(TAG, "[handleUpgradeResponse] download completed %s", versionConfig.version)
                        // Only the saved next version changes; currentVersion keeps its value
                        // until the next start.
                        setNextVersion(versionConfig.version)
                        cont.resumeSafely(versionConfig)
                        return
                    } else {
                        throw RuntimeException("download error, failed to rename file")
                    }
                } catch (e: Exception) {
                    LogUtil.e(TAG, "[handleUpgradeResponse] error", e)
                    // Closes the response and removes the partial temp folder before failing the
                    // caller.
                    response.close()
                    dstDir?.deleteRecursively()  // 删除可能的临时文件
                    cont.resumeWithExceptionSafely(BusinessException(null, e.localizedMessage))
                }
            }
        })
    }

    private fun checkIfDownloaded(versionConfig: VersionConfig): Boolean {
        return File(getVersionDirPath(versionConfig.version!!)).exists()
    }

    internal fun getVersionDirPath(version: String): String = File(serverRootDir, version).absolutePath

    /**
     * Built on first download. fixSslChecker is applied to the builder before build.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .apply { fixSslChecker() }
            .build()
    }

    /**
     * Describes one downloadable bundle derived from its zip name.
     */
    class VersionConfig(val jsZipFileName: String) {
        val version: String? = getBundleVersion(jsZipFileName)
        val isValid: Boolean = !version.isNullOrEmpty()
        val url = Uri.parse(getNextManifestHost())
            .buildUpon()
            .appendPath(jsZipFileName)
            .build()
            .toString()
    }
}
