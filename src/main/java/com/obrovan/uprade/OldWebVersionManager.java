/*
 * Maintains versions of the web bundle as folders under a server root directory, keeping the
 * chosen version name in preferences. Loading the class picks the download host and builds the
 * singleton, whose constructor seeds the default folder from the "web" assets and resets the
 * stored version if its folder holds no bundle file. checkUpgrade, on the main thread, fetches a
 * manifest; handleUpgradeResponse checks it, downloads every listed file into a ".temp" folder
 * and, once the last one arrives, renames that folder to the version name and makes it current.
 * mWorkingItems keeps a second check from starting meanwhile, and each check also prunes old
 * version folders in the background.
 */
package com.obrovan.uprade;

import android.content.Context;
import android.text.TextUtils;

import com.obmenia.utils.AppContext;
import com.obmenia.utils.AsyncTaskUtils;
import com.obmenia.utils.FileUtil;
import com.obmenia.utils.PreferenceUtil;
import com.obmenia.utils.UIUtil;
import com.obmenia.utils.log.LogUtil;
import com.obrovan.utils.ConnectionUtils;
import com.obrovan.utils.StringExKt;
import com.obrovan.web.ElisiWebServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class OldWebVersionManager {
    private static final String TAG = "WebVersionManager";

    private static final String DEFAULT_VERSION = "elisi";
    private static final String PREF_KEY_SERVER_VERSION = "server_version";
    private static String HOST;
    private static final int MAX_RETAIN_VERSION_COUNT = 5;

    private static final OldWebVersionManager INSTANCE;

    static {
        // A non-empty debug URL overrides everything; otherwise the regional host is used only
        // when the default locale equals zh_CN exactly and the zone's raw offset is +8 hours, so a
        // matching zone with any other locale still gets the general host.
        if (TextUtils.isEmpty(ElisiWebServer.WEB_DEBUG_URL)) {
            if (Locale.SIMPLIFIED_CHINESE.equals(Locale.getDefault()) &&
                    TimeZone.getDefault().getRawOffset() == TimeZone.getTimeZone("GMT+08:00").getRawOffset()) {
                HOST = "https://app-cn.example/";

            } else {
                HOST = "https://app.example/";
            }

        } else {
            HOST = ElisiWebServer.WEB_DEBUG_URL;
        }
        LogUtil.i(TAG, "host: " + HOST);

        // Built after HOST is set and at class load, so the disk work in init runs the first time
        // the class is used.
        INSTANCE = new OldWebVersionManager();
    }

    private final Context mContext;
    private final File mServerRootDir;
    private final OkHttpClient mOkHttpClient;
    /**
     * Acts as a busy flag. checkUpgrade does nothing while it holds TAG or any file still
     * downloading. The download callbacks change it on OkHttp's threads.
     */
    private final Set<String> mWorkingItems = Collections.synchronizedSet(new HashSet<>());

    private OldWebVersionManager() {
        mContext = AppContext.getAppContext();
        // The root comes from WebVersionManager, so both classes work on the same folders.
        mServerRootDir = WebVersionManager.INSTANCE.getSERVER_DIR();
        mOkHttpClient = new OkHttpClient();

        init();
    }

    /**
     * Assets are copied first so that, when the stored version is the default, its folder exists
     * before the check below. A stored version whose folder is missing or lacks a bundle file is
     * deleted and replaced by DEFAULT_VERSION; for example a stored "1.2" whose folder has no
     * bundle file is removed and the app falls back to the asset copy.
     */
    private void init() {
        // init local js
        try {
            initLocalJs();

        } catch (Exception e) {
            LogUtil.e(TAG, "initLocalJsError", e);
        }

        // check and delete invalid dir
        String currVersion = getCurrentVersion();
        File versionDir = new File(mServerRootDir, currVersion);
        if (!isValidVersionDir(versionDir)) {
            LogUtil.i(TAG, "invalid versionDir: %s, delete it", versionDir);
            FileUtil.deleteFile(versionDir);
            currVersion = DEFAULT_VERSION;
            setCurrentVersion(DEFAULT_VERSION);
        }

        LogUtil.i(TAG, "current version: " + currVersion);
    }

    private boolean isValidVersionDir(File versionDir) {
        if (!versionDir.exists()) {
            return false;
        }

        List<String> allFileNames = new ArrayList<>();
        // The filter only collects names and always returns false, so the array that list returns
        // is empty and ignored.
        versionDir.list((dir, name) -> {
            allFileNames.add(name);
            return false;
        });

        // Valid means some entry name starts with "bundle"; the other files are not checked.
        return getBundleVersion(allFileNames) != null;
    }

    public static OldWebVersionManager getInstance() {
        return INSTANCE;
    }

    private void initLocalJs() throws Exception {
        // delete old server dir
        File oldServer = new File(mContext.getFilesDir(), "elisi_server");
        // Both locations sit directly under the app files dir, outside the server root, and are
        // removed whenever they exist.
        if (oldServer.exists()) {
            LogUtil.d(TAG, "delete old server: " + oldServer);
            FileUtil.deleteFile(oldServer);
        }

        // delete old server version dir
        File oldServerDir = new File(mContext.getFilesDir(), DEFAULT_VERSION);
        if (oldServerDir.exists()) {
            LogUtil.d(TAG, "delete old server: " + oldServerDir);
            FileUtil.deleteFile(oldServerDir);
        }

        String[] fileNamesInAssets = mContext.getAssets().list("web");
        if (null == fileNamesInAssets || fileNamesInAssets.length <= 0) {
            LogUtil.e(TAG, "no files in assets");
            return;
        }

        File dir = new File(mServerRootDir, DEFAULT_VERSION);
        boolean needUpdate = false;
        // Only presence is compared: if every asset name already exists in the default folder
        // nothing is copied, even when the contents differ.
        for (String fileName : fileNamesInAssets) {
            if (!new File(dir, fileName).exists()) {
                needUpdate = true;
                break;
            }
        }

        if (!needUpdate) {
            LogUtil.d(TAG, "no need to upgrade local js");
            return;
        }

        // The folder is emptied first so no file from an earlier asset set stays beside the new
        // copies.
        FileUtil.deleteFile(dir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                LogUtil.e(TAG, "fail to create: " + dir);
                return;
            }
        }

        for (String fileName : fileNamesInAssets) {
            String srcPath = "web/" + fileName;
            File dstFile = new File(dir, fileName);
            FileUtil.copyAssetsToDst(mContext, srcPath, dstFile.getAbsolutePath());
        }

        LogUtil.i(TAG, "success to copy assets web file");
    }

    public String getCurrentVersion() {
        return PreferenceUtil.open(mContext).getString(PREF_KEY_SERVER_VERSION, DEFAULT_VERSION);
    }

    /**
     * Reports the bundle version inside the default folder, for example "3.1" for a file
     * "bundle.3.1.js", or DEFAULT_VERSION when no bundle file is found.
     */
    public String getDefaultRealVersion() {
        File[] files = new File(mServerRootDir, DEFAULT_VERSION).listFiles();
        List<String> allFileNames = new ArrayList<>();
        // The folder is missing when the assets were empty or could not be copied.
        for (File file : files == null ? new File[0] : files) {
            allFileNames.add(file.getName());
        }
        String bundleVersion = getBundleVersion(allFileNames);
        return TextUtils.isEmpty(bundleVersion) ? DEFAULT_VERSION : bundleVersion;
    }

    private void setCurrentVersion(String version) {
        LogUtil.i(TAG, "set current version: " + version);
        PreferenceUtil.open(mContext).putString(PREF_KEY_SERVER_VERSION, version);
    }

    public void checkUpgrade() {
        // The check and the add below are two steps, so this must run on the main thread.
        if (!UIUtil.isUiThread()) {
            throw new AssertionError("call on main thread");
        }

        if (!ConnectionUtils.isConnected(AppContext.getContext())) {
            return;
        }

        if (!mWorkingItems.isEmpty()) {
            return;
        }

        // TAG marks the manifest request itself; the file names are added later by
        // handleUpgradeResponse.
        mWorkingItems.add(TAG);

        LogUtil.d(TAG, "checkUpgrade start");
        Request request = new Request.Builder()
                .url(StringExKt.appendPath(HOST, "app-manifest.manifest"))
                .get()
                .build();

        mOkHttpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        LogUtil.e(TAG, "checkUpgrade: " + e);
                        mWorkingItems.remove(TAG);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // The body is parsed whatever the HTTP status; a body with no line
                            // starting "bundle" and ending ".js" fails validation and stops there.
                            handleUpgradeResponse(response.body().string());

                        } catch (Exception e) {
                            LogUtil.e(TAG, "checkUpgrade exception: " + e);
                        }

                        // TAG leaves only after handleUpgradeResponse returns, and by then the
                        // file names are already in the set, so no new check can start between the
                        // manifest and the downloads.
                        mWorkingItems.remove(TAG);
                    }
                });

        // Pruning starts on each accepted check, alongside the manifest request, and does not wait
        // for it.
        clearExpiredVersions();
    }

    /**
     * Runs off the main thread and does nothing below MAX_RETAIN_VERSION_COUNT entries. Entries
     * are taken from the front of the list sorted by modification time until five remain, but the
     * default and current folders are skipped while still leaving the list, so with 7 entries
     * whose first is current only one folder is deleted and six stay. Leftover ".temp" folders
     * count as entries too.
     */
    private void clearExpiredVersions() {
        AsyncTaskUtils.executeRunnableAsync(() -> {
            File[] fileList = mServerRootDir.listFiles();
            if (null == fileList || fileList.length < MAX_RETAIN_VERSION_COUNT) {
                return;
            }

            List<File> allFileList = new ArrayList<>(Arrays.asList(fileList));
            FileUtil.sortFileByModifyTime(allFileList, true);

            while (allFileList.size() > MAX_RETAIN_VERSION_COUNT) {
                File expiredFile = allFileList.remove(0);
                if (DEFAULT_VERSION.equals(expiredFile.getName())) {
                    continue;
                }

                if (TextUtils.equals(getCurrentVersion(), expiredFile.getName())) {
                    continue;
                }

                LogUtil.d(TAG, "clear expired version: " + expiredFile);
                FileUtil.deleteFile(expiredFile);
            }
        });
    }

    /**
     * Runs on an OkHttp callback thread while TAG is in the busy set. Nothing is written until the
     * version and every file name are known to resolve inside the server root; a version that
     * resolves to a parent path such as "../x" is rejected.
     */
    private void handleUpgradeResponse(String manifest) {
        VersionConfig versionConfig = new VersionConfig(manifest);
        if (!versionConfig.isValid()) {
            LogUtil.e(TAG, "[handleUpgradeResponse] version invalid");
            return;
        }

        if (!isInsideDir(mServerRootDir, new File(getVersionDirPath(versionConfig.version)))) {
            LogUtil.e(TAG, "[handleUpgradeResponse] invalid version path: " + versionConfig.version);
            return;
        }

        String current = getCurrentVersion();
        // The default folder is named DEFAULT_VERSION, not by its bundle version, so its real
        // bundle version is compared instead; a manifest matching the shipped assets then causes
        // no download.
        if (DEFAULT_VERSION.equals(current)) {
            current = getDefaultRealVersion();
        }
        if (TextUtils.equals(current, versionConfig.version)) {
            LogUtil.d(TAG, "[handleUpgradeResponse] version not upgraded, ignore");
            return;
        }

        // A folder already named for this version is switched to without downloading; only its
        // existence is checked.
        if (checkIfDownloaded(versionConfig)) {
            LogUtil.d(TAG, "[handleUpgradeResponse] downloaded, ignore");
            setCurrentVersion(versionConfig.version);
            return;
        }

        LogUtil.d(TAG, "[handleUpgradeResponse] new version: " + versionConfig.version);

        File tempDstDir = new File(getVersionDirPath(versionConfig.version) + ".temp");
        if (!isInsideDir(mServerRootDir, tempDstDir)) {
            LogUtil.e(TAG, "[handleUpgradeResponse] invalid temp dir: " + tempDstDir);
            return;
        }
        for (String name : versionConfig.fileNames) {
            // Each manifest name must resolve inside the temp folder; one bad name cancels the
            // whole update before any file is written.
            if (!isInsideDir(tempDstDir, new File(tempDstDir, name))) {
                LogUtil.e(TAG, "[handleUpgradeResponse] invalid file name: " + name);
                return;
            }
        }
        // A temp folder from an earlier unfinished attempt is removed so its files cannot mix with
        // this download.
        if (tempDstDir.exists()) {
            FileUtil.deleteFile(tempDstDir);
            LogUtil.d(TAG, "[handleUpgradeResponse] delete expired temp version dir");
        }

        tempDstDir.mkdirs();

        // The list counts down as files arrive; a file that fails stays in it, so the rename never
        // happens and the next check starts the version again from an empty temp folder.
        List<String> needDownloadFiles = new ArrayList<>(versionConfig.fileNames);
        // The names join the busy set before any request is sent, keeping checkUpgrade idle until
        // every download has ended either way.
        mWorkingItems.addAll(versionConfig.fileNames);

        for (String name : versionConfig.fileNames) {
            String url = HOST + name;

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            mOkHttpClient.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            LogUtil.e(TAG, "[handleUpgradeResponse] download error: " + url, e);
                            mWorkingItems.remove(name);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                response.close();
                                mWorkingItems.remove(name);
                                // onFailure is reused for its log line; its own remove of the name
                                // then changes nothing.
                                onFailure(call, new IOException("errorHttpCode: " + response.code()));
                                return;
                            }

                            // The name leaves the busy set even when reading the body fails.
                            try {
                                LogUtil.d(TAG, "[handleUpgradeResponse] download success: " + url);
                                File dstFile = new File(tempDstDir, name);
                                FileUtil.stringToFile(response.body().string(), dstFile.getAbsolutePath());

                                // Downloads finish on several threads; one of them sees the list
                                // empty.
                                synchronized (needDownloadFiles) {
                                    // Removal and the empty check happen under one lock, so only
                                    // the callback that removes the last name renames the folder.
                                    needDownloadFiles.remove(name);
                                    if (needDownloadFiles.isEmpty()) {
                                        // Here the version folder appears only through this
                                        // rename, after every file is written; if the rename fails
                                        // the temp folder stays and the current version is
                                        // unchanged.
                                        if (tempDstDir.renameTo(new File(getVersionDirPath(versionConfig.version)))) {
                                            LogUtil.i(TAG, "version: " + versionConfig.version + " download completed");
                                            setCurrentVersion(versionConfig.version);

                                        } else {
                                            LogUtil.e(TAG, "[handleUpgradeResponse] rename error: " + tempDstDir.getAbsolutePath());
                                        }
                                    }
                                }
                            } finally {
                                mWorkingItems.remove(name);
                            }
                        }
                    });
        }
    }

    private boolean checkIfDownloaded(VersionConfig versionConfig) {
        return new File(getVersionDirPath(versionConfig.version)).exists();
    }

    private String getVersionDirPath(String version) {
        return new File(mServerRootDir, version).getAbsolutePath();
    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved first. The separator
     * is added to the base so "/root/ab" is not taken as inside "/root/a", and the base itself
     * does not count as inside. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Takes the first name starting with "bundle", in list order, and strips every "bundle." and
     * ".js" in it, so "bundle.4.2.js" gives "4.2". Returns null when no name matches; for folder
     * listings the order the file system returns decides which bundle file wins.
     */
    public static String getBundleVersion(List<String> allFileNames) {
        for (String fileName : allFileNames) {
            if (fileName.startsWith("bundle")) {
                return fileName.replace("bundle.", "")
                        .replace(".js", "");
            }
        }

        return null;
    }

    /**
     * Same as the list form over a folder's entries; a missing folder yields no names and so null.
     */
    public static String getBundleVersion(File dir) {
        List<String> allFileNames = new ArrayList<>();
        dir.list((dir1, name) -> {
            allFileNames.add(name);
            return false;
        });

        return getBundleVersion(allFileNames);
    }

    /**
     * Parses the manifest as one name per line. index.html is always listed first, then every
     * non-empty line ending ".js"; other lines are dropped. For "bundle.4.2.js", "vendor.js" and
     * "style.css" on three lines the list is index.html, bundle.4.2.js, vendor.js and the version
     * is "4.2".
     */
    public static class VersionConfig {
        public final String version;
        public final List<String> fileNames = new ArrayList<>();

        public VersionConfig(String manifest) {
            fileNames.add("index.html");

            String[] split = manifest.split("\n");
            for (String name : split) {
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                if (!name.endsWith(".js")) {
                    continue;
                }

                fileNames.add(name);
            }

            version = getBundleVersion(fileNames);
        }

        /**
         * Valid only when some listed name gave a non-empty bundle version.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(version);
        }
    }
}
