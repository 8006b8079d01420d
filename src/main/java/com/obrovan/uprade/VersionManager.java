/*
 * Keeps the app's web bundle (index.html plus .js files) in per-version folders under files/server
 * and picks which one is current. init copies the packaged assets/web files into server/elisi and
 * repairs the stored current version. checkUpgrade then fetches a manifest, builds a VersionConfig
 * from it, and handleUpgradeResponse downloads any missing files into server/<version>.temp on
 * OkHttp's callback threads. Once every listed file exists, the temp folder is renamed to
 * server/<version> and that name is saved under the "server_version" preference. Those callbacks
 * share the singleton's in-flight names, start times and upgrading config, while old folders are
 * pruned on a background task.
 */
package com.obrovan.uprade;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.obmenia.utils.AppContext;
import com.obmenia.utils.AsyncTaskUtils;
import com.obmenia.utils.log.LogUtil;
import com.obrovan.bugly.BuglyHelper;
import com.obrovan.utils.ConnectionUtils;
import com.obmenia.utils.FileUtil;
import com.obmenia.utils.PreferenceUtil;
import com.track.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VersionManager {
    private Context mContext;
    private final File mServerRootDir;
    private OkHttpClient mOkHttpClient;
    /**
     * Holds manifest file names, not URLs, whose download is in flight; when a failure empties it,
     * the download round is reported as failed.
     */
    private final Set<String> mDownloadingUrls;
    /**
     * Config of the version being fetched, or null when the manifest matched the current version
     * or was already complete; download callbacks re-check completion against it.
     */
    private VersionConfig mUpgradingVersionConfig;
    /**
     * Keyed by version, holding elapsedRealtime milliseconds, so repeated checks for one version
     * keep the first start time.
     */
    private final Map<String, Long> mDownloadStart;    // 下载开始时间

    private static final String TAG = "VersionManager";
    /**
     * Pruning starts only once server holds at least this many entries, and then trims the sorted
     * list down to this count.
     */
    private static final int MAX_VERSION_DIR_COUNT = 5;
    private final static VersionManager INSTANCE;
    /**
     * Captured once by init, after any fallback to elisi, so later preference changes do not alter
     * it.
     */
    private String mInitVersionWhenAppStart;

    private static String HOST;

    //SERVER_VERSION_FILE_NAME,默认的 local bundle js文件
    private static final String SERVER_VERSION_FILE_NAME = "elisi";

    static {
        if (TextUtils.isEmpty("")) {
            //SIMPLIFIED_CHINESE 返回的是中文简体，国家，zh，CN
            if (Locale.SIMPLIFIED_CHINESE.equals(Locale.getDefault())
                    && TimeZone.getDefault().getRawOffset() == TimeZone.getTimeZone("GMT+08:00").getRawOffset()) {//返回国家和时区的偏移量
                // Chosen when the default locale equals zh_CN and the default zone's raw offset
                // equals GMT+08:00; any other combination takes the next host.
                HOST = "https://cn.app-server.example/";
            } else {
                HOST = "https://app-server.example/";
            }
        } else {
            HOST = "";
        }

        LogUtil.i(TAG, "host: " + HOST);

        // Created after HOST is assigned, and the constructor reads the application context, so it
        // must be available when this class loads.
        INSTANCE = new VersionManager();
    }

    // 1. 服务端版本检查：通过请求服务器获取最新的 manifest 文件，解析新版本信息。
    // 2. 本地版本比较：比较服务端版本与本地已有版本，如果有新版本则进行下载。
    // 3. 版本切换：将新下载的版本设置为当前激活版本。
    // 4. 版本清理：自动清理过期的历史版本文件，节省存储空间。

    private VersionManager() {
        // Both are changed by the download callbacks on OkHttp's threads.
        mDownloadingUrls = Collections.synchronizedSet(new HashSet<>());
        mOkHttpClient = new OkHttpClient();
        mContext = AppContext.getAppContext();
        mServerRootDir = new File(mContext.getFilesDir(), "server");
        mDownloadStart = Collections.synchronizedMap(new HashMap<>());

    }

    public static VersionManager getInstance() {
        return INSTANCE;
    }

    // 初始化，app 入口调用
    public void init() {
        // A failed asset copy is reported and swallowed, so the stored version is still validated
        // below.
        try {
            //1.拷贝assets/web到server/elisi
            initLocalJs();
        } catch (Exception e) {
            BuglyHelper.postCaughtException(e);
            LogUtil.e(TAG, null, e);
        }

        //2.读取pref中的server_version的，默认值为“elisi”
        String current = getCurrentVersion();

        //3.验证server/+current文件是否存在
        File dir = new File(mServerRootDir, current);
        // Example: the preference says "abc" but server/abc was removed; the current version falls
        // back to elisi and that value is written back to the preference.
        if (!dir.exists()) {
            // delete it when current version not found
            FileUtil.deleteFile(dir);
            LogUtil.i(TAG, "current version not found, delete it: " + dir);
            current = SERVER_VERSION_FILE_NAME;
            setCurrentVersion(current);
        }
        mInitVersionWhenAppStart = current;
        LogUtil.i(TAG, "current version: " + current);
    }

    private void initLocalJs() throws Exception {
        //删除旧的版本
        {
            // These legacy folders sit directly under filesDir, not under server, so server/elisi
            // is untouched here.
            File oldFile = new File(mContext.getFilesDir(), "elisi_server");
            if (oldFile.exists()) {
                LogUtil.d(TAG, "delete old server: " + oldFile);
                FileUtil.deleteFile(oldFile);
            }
            oldFile = new File(mContext.getFilesDir(), "elisi");//也要删除旧的elisi---local-bundle
            if (oldFile.exists()) {
                LogUtil.d(TAG, "delete old server: " + oldFile);
                FileUtil.deleteFile(oldFile);
            }
        }

        // assets/web/目录下的文件
        String[] fileNames = mContext.getAssets().list("web");
        if (fileNames == null || fileNames.length <= 0) {
            LogUtil.e(TAG, "no files in assets");
            return;
        }

        // compare files between assets and local file system 比较文件
        boolean folderExists = true;
        // server/elisi 目录
        File folder = new File(mServerRootDir, SERVER_VERSION_FILE_NAME);
        // Only the presence of each asset name is checked, not its content; one missing name
        // triggers a full recopy of the folder.
        for (String fileName : fileNames) {
            if (new File(folder, fileName).exists()) {
                continue;
            }
            folderExists = false;
            break;
        }

        if (folderExists) {
            LogUtil.i(TAG, "no need to upgrade local js");
        } else {
            //有缺失，进行拷贝。
            // copy assets to the corresponding folder when some files are missing
            FileUtil.deleteFile(folder);
            // The folder was just deleted, so it normally has to be recreated before the per-file
            // copies.
            if (folder.exists() || folder.mkdirs()) {
                for (String fileName : fileNames) {
                    FileUtil.copyAssetsToDst(mContext, "web/" + fileName, new File(folder, fileName).getAbsolutePath());
                }
                LogUtil.i(TAG, "success to copy assets web file");
            } else {
                LogUtil.e(TAG, "fail to create: " + folder);
            }
        }
    }

    //从pref中获取当前版本，初始时候，返回的就是SERVER_VERSION_FILE_NAME，也就是默认的 local bundle js文件名，这个是个固定值“elisi”
    public String getCurrentVersion() {
        // 从 pref 中获取当前版本，如果没取到，默认返回 elisi
        return PreferenceUtil.open(mContext).getString("server_version", SERVER_VERSION_FILE_NAME);
    }

    /**
     * Get default real version
     *
     * @return the version taken from the bundle.*.js file name in the elisi folder,
     * or "elisi" when there is none.
     */
    public String getDefaultRealVersion() {
        // Example: server/elisi holding bundle.abc123.js gives "abc123"; the first matching name
        // in listFiles order wins.
        File[] files = new File(mServerRootDir, SERVER_VERSION_FILE_NAME).listFiles();
        // The folder is missing when the assets were empty or could not be copied.
        for (File f : files == null ? new File[0] : files) {
            String fileName = f.getName();
            if (fileName.startsWith("bundle.")) {
                return f.getName().replace("bundle.", "").replace(".js", "");
            }
        }
        return SERVER_VERSION_FILE_NAME;
    }

    //更新当前版本
    private void setCurrentVersion(String version) {
        LogUtil.i(TAG, "set current version: " + version);
        PreferenceUtil.open(mContext).putString("server_version", version);
    }

    /**
     * Returns at once when offline; otherwise the manifest request runs asynchronously while
     * pruning of old folders starts right away, without waiting for the response.
     */
    public void checkUpgrade() {
        // 1. 如果网络不可用则直接返回
        if (!ConnectionUtils.isConnected(AppContext.getContext())) return;
        LogUtil.d(TAG, "checkUpgrade start");
        // Measured in elapsedRealtime so the reported cost is not affected by wall-clock changes.
        final long start = SystemClock.elapsedRealtime();
        Tracker.newTrackEvent("checkUpgrade_start").report();
        // 2. 发起异步请求获取最新版本的 manifest
        mOkHttpClient
                .newCall(new Request.Builder().url(HOST + "app-manifest.manifest").get().build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        LogUtil.e(TAG, "checkUpgrade error: " + e.toString());
                        trackCheckUpgradeResult(e.getLocalizedMessage(),
                                SystemClock.elapsedRealtime() - start);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // An error page is no manifest.
                        if (!response.isSuccessful()) {
                            // The response is closed before handing off to onFailure so its
                            // connection is released, and the HTTP code becomes the tracked error
                            // text.
                            response.close();
                            onFailure(call, new IOException("errorHttpCode: " + response.code()));
                            return;
                        }
                        // Taken before reading the body, so the tracked cost covers the request
                        // but not body reading or parsing.
                        final long end = SystemClock.elapsedRealtime();
                        // Parse or download-setup errors are reported and tracked as a failed
                        // check instead of escaping the callback thread.
                        try {
                            // 3. 处理升级响应
                            handleUpgradeResponse(response.body().string());
                            trackCheckUpgradeResult(null, end - start);
                        } catch (Exception e) {
                            BuglyHelper.postCaughtException(e);
                            LogUtil.e(TAG, "checkUpgrade exception: " + e.toString());
                            trackCheckUpgradeResult(e.getLocalizedMessage(), end - start);
                        }
                    }
                });
        // 4.清理之前保留的
        clearExpiredVersions();
    }

    private void trackCheckUpgradeResult(String error, long time) {
        Tracker track;
        if (error == null) {
            track = Tracker.newTrackEvent("checkUpgrade_success");
        } else {
            track = Tracker.newTrackEvent("checkUpgrade_error");
            track.put("error", error);
        }
        String country = Locale.getDefault().getCountry();
        // Milliseconds become whole seconds, e.g. 2600 ms gives 2.6f and rounds to 3.
        String cost = String.valueOf(Math.round(time / 1000.0f));
        // The country code is also used as a key, e.g. for DE the event carries DE=3, cost=3 and
        // country=DE.
        track.put(country, cost).put("cost", cost).put("country", country).report();
    }

    // 5.清理过期版本
    private void clearExpiredVersions() {
        AsyncTaskUtils.executeRunnableAsync(new Runnable() {
            @Override
            public void run() {
                File[] dirs = mServerRootDir.listFiles();
                // With exactly five entries nothing can be trimmed, so the sort is skipped too.
                if (dirs == null || dirs.length < MAX_VERSION_DIR_COUNT) return;
                List<File> list = new ArrayList<>(Arrays.asList(dirs));
                FileUtil.sortFileByModifyTime(list, true);
                // oldest first
                while (list.size() > MAX_VERSION_DIR_COUNT) {
                    // The elisi folder is popped but not deleted, yet it still counts toward the
                    // trim; e.g. seven entries with elisi oldest deletes only one folder, leaving
                    // six on disk.
                    final File dir = list.remove(0);
                    if (SERVER_VERSION_FILE_NAME.equals(dir.getName())) continue;
                    LogUtil.e(TAG, "clear expired version: " + dir);
                    FileUtil.deleteFile(dir);
                }
            }
        });
    }

    private void handleUpgradeResponse(String manifest) {
        //1.得到VersionConfig
        final VersionConfig config = new VersionConfig(manifest);
        //2.从pref中读取 当前默认为 elisi -- 即default real version
        String currentVersion = getCurrentVersion();
        // The stored name elisi stands for the packaged assets, so their real bundle version is
        // used for the comparison with the manifest.
        if (SERVER_VERSION_FILE_NAME.equals(currentVersion)) {
            //3. 获得默认目录中的真实version
            currentVersion = getDefaultRealVersion();
        }
        //4.目前没升级
        if (TextUtils.equals(currentVersion, config.version)) {
            // Example: assets hold bundle.abc.js and the manifest lists bundle.abc.js, so both
            // versions are "abc" and nothing is downloaded.
            LogUtil.d(TAG, "[handleUpgradeResponse] version not upgraded, ignore");
            mUpgradingVersionConfig = null;
            return;
        }
        //5.检查是否下载了，更新当前版本
        if (checkIfDownloaded(config)) {
            // All files already exist, so the version is switched without another request.
            LogUtil.d(TAG, "[handleUpgradeResponse] downloaded, ignore");
            setCurrentVersion(config.version);  // 更新当前版本
            mUpgradingVersionConfig = null;
            return;
        }
        //6
        LogUtil.d(TAG, "[handleUpgradeResponse] new version: " + config.version);
        // Set before downloads start, so every completing callback checks this config; a later
        // check that clears it stops earlier callbacks from switching versions.
        mUpgradingVersionConfig = config;
        {
            File versionDir = new File(getVersionDirPath(config.version));
            if (versionDir.exists()) return;//7.这个文件夹如果存在，直接return，说明下载过了
        }
        final File tempDir = new File(getVersionDirPath(config.version) + ".temp");//8.这是新版本
        // Reused across checks, so files saved by an earlier run are kept and only the missing
        // ones are requested.
        if (!tempDir.exists()) {
            tempDir.mkdirs();//创建这个文件夹，
        }
        Long start = mDownloadStart.get(config.version);// kept per new version, the key its completion removes
        if (start == null) {
            start = SystemClock.elapsedRealtime();
            mDownloadStart.put(config.version, start);
            Tracker.newTrackEvent("downloadUpgrade_start").report();//报告开始下载
        }
        final long startTime = start;
        //9 遍历新版本的文件
        for (final String name : config.fileNames) {
            // Files already saved under their final name count as done, which lets an interrupted
            // download resume.
            if (new File(tempDir, name).exists()) continue;//tempDir 是新版本所在的文件夹，注意是新版本
            // Keyed by file name, this stops a repeated checkUpgrade from requesting a file that
            // is still in flight.
            if (mDownloadingUrls.contains(name)) continue;//已在下载列表中
            mDownloadingUrls.add(name);
            // start download
            final String url = HOST + name;
            mOkHttpClient.newCall(new Request.Builder().url(url).get().build())
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            LogUtil.e(TAG, "[handleUpgradeResponse] download error: " + url, e);
                            // The failed file stays absent from the temp folder, so the next check
                            // requests it again.
                            mDownloadingUrls.remove(name);
                            if (mDownloadingUrls.isEmpty()) {
                                trackDownloadResult(e.getLocalizedMessage(),
                                        SystemClock.elapsedRealtime() - startTime);
                                // Clearing every start time makes the next attempt begin a fresh
                                // timer and report a new start event.
                                mDownloadStart.clear();
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                response.close();
                                onFailure(call, new IOException("errorHttpCode: " + response.code()));
                                return;
                            }
                            LogUtil.d(TAG, "[handleUpgradeResponse] download success: " + url);
                            mDownloadingUrls.remove(name);
                            // Writing to name.temp and then renaming means a partly written file
                            // never carries the final name that the existence checks treat as
                            // complete.
                            File newTempFile = new File(tempDir, name + ".temp");
                            FileUtil.stringToFile(response.body().string(), newTempFile.getAbsolutePath());
                            // Each successful file re-runs the completion check; only the one that
                            // finds every file present renames the folder, tracks success and
                            // switches the current version.
                            if (newTempFile.renameTo(new File(tempDir, name))) {
                                // update current upgrading version
                                // because mUpgradingVersionConfig maybe null when rename a asynchronous task
                                if (mUpgradingVersionConfig != null && checkIfDownloaded(mUpgradingVersionConfig)) {
                                    LogUtil.i(TAG, "version: " + mUpgradingVersionConfig.version + " download completed");
                                    trackDownloadResult(null, SystemClock.elapsedRealtime() - startTime);
                                    setCurrentVersion(mUpgradingVersionConfig.version);
                                    mDownloadStart.remove(mUpgradingVersionConfig.version);
                                }
                            } else {
                                LogUtil.e(TAG, "[handleUpgradeResponse] rename error: " + newTempFile.getAbsolutePath());
                            }
                        }
                    });
        }
    }

    private void trackDownloadResult(String error, long time) {
        Tracker track;
        if (error == null) {
            track = Tracker.newTrackEvent("downloadUpgrade_success");
        } else {
            track = Tracker.newTrackEvent("downloadUpgrade_error");
            track.put("error", error);
        }
        String country = Locale.getDefault().getCountry();
        String cost = String.valueOf(Math.round(time / 1000.0f));
        track.put(country, cost).put("cost", cost).put("country", country).report();
    }

    //检查文件夹是否下载过了
    private boolean checkIfDownloaded(VersionConfig config) {
        File versionDir = new File(getVersionDirPath(config.version));
        if (versionDir.exists()) return true;//1.server/<version>存在，说明已经下载完了，不需要再下载了
        File tempDir = new File(getVersionDirPath(config.version) + ".temp");
        // listFiles returns null when the temp folder does not exist, i.e. no download has started
        // for this version.
        if (tempDir.listFiles() == null) return false;//2.临时目录不存在，说明还没下载
        boolean downloaded = true;
        for (String name : config.fileNames) {
            if (!new File(tempDir, name).exists()) {//3.如果不存在这个文件
                downloaded = false;
                break;
            }
        }
        // The rename result is returned, so a failed rename reports the version as not yet
        // downloaded.
        if (downloaded) {
            //4.文件都已下载，把临时目录重命名为 server/<version>
            return tempDir.renameTo(new File(tempDir.getParentFile(), config.version));
        }
        return false;
    }

    private String getVersionDirPath(String version) {
        return new File(mServerRootDir, version).getAbsolutePath();  //server/<version>
    }

    public static class VersionConfig {
        public final String version;
        public final List<String> fileNames = new ArrayList<>();

        public VersionConfig(String manifest) {
            // index.html is always first, so fileNames is never empty even for an empty manifest.
            fileNames.add("index.html"); // index.html是入口文件
            //读出manifest，一行一行，只保留 .js 文件
            for (String line : manifest.split("\n")) {
                // Each non-empty manifest line ending in ".js" is kept as a path relative to HOST
                // and to the version folder.
                if (!TextUtils.isEmpty(line) && line.endsWith(".js")) {
                    fileNames.add(line);
                }
            }

            String v = "unknown";
            for (String name : fileNames) {
                // Example: a manifest of "bundle.9f2.js" and "vendor.js" gives version "9f2";
                // without a bundle entry the version stays "unknown".
                if (name.startsWith("bundle")) {
                    v = name.replace("bundle.", "").replace(".js", "");//bundle文件中的
                    break;
                }
            }
            version = v;   // new version


        }
    }
}
