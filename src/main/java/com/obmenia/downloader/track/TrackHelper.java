/*
 * Builds analytics events for each stage of a download (create, start, pause, success, fail) and
 * hands them to the tracker held by DownloadConfig. Each public track method fills a fresh map by
 * calling the append helpers in turn, then passes the shared event id, a stage label and the map
 * to track. The site comes from the configured DownloadDelegate, or else from the host of the
 * download uri. Progress, size and time are rounded into coarse buckets. Failures add error
 * details whose keys carry the site as a suffix.
 */
package com.obmenia.downloader.track;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.obmenia.downloader.DownloadConfig;
import com.obmenia.downloader.DownloadDelegate;
import com.obmenia.downloader.Downloads;
import com.obmenia.downloader.provider.DownloadInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * measure the download info and report it to the configured tracker
 */
public class TrackHelper {

    private static final class EventId {
        public static final String EVENT_ID = "download_module";
    }

    private static final class Key {
        public static final String SIZE_COST = "size_cost";
        public static final String ERROR_ID = "error_id";
        public static final String ERROR_MESSAGE = "error_msg";
        public static final String URL = "url";
        public static final String SIZE_AVAILABLE_SPACE = "size_available_space";
        public static final String NEW_TASK = "new_task";
        public static final String PROGRESS = "progress";
        public static final String SITE = "site";
    }

    private static final class Label {
        public static final String CREATE = "create";
        public static final String START = "start";
        public static final String PAUSE = "pause";
        public static final String SUCCESS = "success";
        public static final String FAIL = "fail";
    }

    private static void appendSourceInfo(DownloadInfo downloadInfo, Map<String, Object> values) {
        values.put(Key.SITE, getSite(downloadInfo));
    }

    /**
     * Asks the delegate first. If there is no delegate, or it returns null or empty, the host
     * parsed from the download uri is used, and any parse failure is printed and swallowed. The
     * result is never empty, because 'N/A' is returned when both sources give nothing.
     */
    private static String getSite(DownloadInfo downloadInfo) {
        String site = null;
        DownloadDelegate downloadDelegate = DownloadConfig.getInstance().getDownloadDelegate();
        if (downloadDelegate != null) {
            site = downloadDelegate.getSite(downloadInfo);
        }
        if (TextUtils.isEmpty(site)) {
            try {
                site = Uri.parse(downloadInfo.getUri()).getHost();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        return TextUtils.isEmpty(site) ? "N/A" : site;
    }

    private static void appendProgress(DownloadInfo downloadInfo, Map<String, Object> values) {
        // Without a positive size no percentage can be computed, so the key is left out rather
        // than dividing by zero.
        if (downloadInfo.getSize() < 1) {
            return;
        }

        // Percent is rounded to the nearest 10: 37 of 100 bytes gives 37, then 3.7, which rounds
        // to 4, times 10 is 40.
        values.put(Key.PROGRESS, String.valueOf(Math.round(downloadInfo.getProgress() * 100F / downloadInfo.getSize() / 10F) * 10));
    }

    private static void appendSizeCost(DownloadInfo downloadInfo, Map<String, Object> values) {
        if (downloadInfo.getSize() < 1) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        // unit : MB
        builder.append(Math.round(downloadInfo.getSize() * 1F / 1024 / 1024));
        builder.append("_");
        // unit : second, Round to the nearest 15 seconds
        builder.append(Math.round(downloadInfo.getCostTime() / 1000L / 15F) * 15);
        values.put(Key.SIZE_COST, builder.toString());
    }

    public static void trackDownloadCreate(DownloadInfo downloadInfo) {
        Map<String, Object> values = new HashMap<>();
        appendSourceInfo(downloadInfo, values);
        appendProgress(downloadInfo, values);
        appendSizeCost(downloadInfo, values);
        // Only the create event records whether the task is new.
        values.put(Key.NEW_TASK, String.valueOf(downloadInfo.isNewTask()));

        track(EventId.EVENT_ID, Label.CREATE, values);
    }

    public static void trackDownloadStart(DownloadInfo downloadInfo) {
        HashMap<String, Object> values = new HashMap<>();
        appendSourceInfo(downloadInfo, values);
        appendProgress(downloadInfo, values);
        appendSizeCost(downloadInfo, values);

        track(EventId.EVENT_ID, Label.START, values);
    }

    public static void trackDownloadPause(DownloadInfo downloadInfo) {
        HashMap<String, Object> values = new HashMap<>();
        appendSourceInfo(downloadInfo, values);
        appendProgress(downloadInfo, values);
        appendSizeCost(downloadInfo, values);

        track(EventId.EVENT_ID, Label.PAUSE, values);
    }

    public static void trackDownloadSuccess(DownloadInfo downloadInfo) {
        HashMap<String, Object> values = new HashMap<>();
        appendSourceInfo(downloadInfo, values);
        // Unlike the other stages, success carries no progress key.
        appendSizeCost(downloadInfo, values);

        track(EventId.EVENT_ID, Label.SUCCESS, values);
    }

    public static void trackDownloadFail(Context context, DownloadInfo downloadInfo) {
        HashMap<String, Object> values = new HashMap<>();
        appendSourceInfo(downloadInfo, values);
        appendProgress(downloadInfo, values);
        appendSizeCost(downloadInfo, values);
        // Error details go in last; appendError needs the Context only to format sizes.
        appendError(context, downloadInfo, values);

        track(EventId.EVENT_ID, Label.FAIL, values);
    }

    private static void appendError(Context context, DownloadInfo downloadInfo, Map<String, Object> values) {
        String site = getSite(downloadInfo);
        // The error code is joined to the site with '_', so the same code seen on different sites
        // gives different values.
        values.put(Key.ERROR_ID, downloadInfo.getError() + "_" + site);

        Throwable throwable = downloadInfo.getThrowable();
        if (throwable != null) {
            // The key itself is the exception's simple class name plus '_' and the site, so each
            // exception type gets its own key. A null or empty message is stored as 'N/A'.
            values.put(throwable.getClass().getSimpleName() + "_" + site, TextUtils.isEmpty(throwable.getMessage()) ? "N/A" : throwable.getMessage());
        }

        // add error message, if one is set
        if (!TextUtils.isEmpty(downloadInfo.getErrorMsg())) {
            values.put(Key.ERROR_MESSAGE + "_" + site, downloadInfo.getErrorMsg());
        }

        // Only storage failures record the required size and the free external space, both
        // formatted for reading and joined by '_'.
        if (downloadInfo.getError() == Downloads.Error.NO_AVAILABLE_STORAGE) {
            // add current storage info
            values.put(Key.SIZE_AVAILABLE_SPACE + "_" + site, Formatter.formatFileSize(context, downloadInfo.getSize()) + "_" + Formatter.formatFileSize(context, getAvailableExternalStorageSpaceInByte()));
        }
    }

    private static long getAvailableExternalStorageSpaceInByte() {
        File externalStorageDir = Environment.getExternalStorageDirectory();
        StatFs fs = new StatFs(externalStorageDir.getPath());
        long blockSize = fs.getBlockSizeLong();
        long availableBlocks = fs.getAvailableBlocksLong();
        // Bytes available to apps are the block size times the available block count.
        return blockSize * availableBlocks;
    }

    private static void track(String event, String label, Map<String, Object> values) {
        // Forwards to whichever tracker DownloadConfig returns at call time, passing the map as
        // built.
        DownloadConfig.getInstance().getTracker().track(event, label, values);
    }
}
