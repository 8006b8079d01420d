/*
 * Callbacks for the lifecycle of a download, covering start, progress, pause, pending, step,
 * success, failure and deletion, each given the DownloadInfo of the download concerned.
 */
package com.obmenia.downloader.task;

import com.obmenia.downloader.provider.DownloadInfo;

public interface DownloadListener {

    void onStart(DownloadInfo downloadInfo);

    void onProgress(DownloadInfo downloadInfo);

    void onSuccess(DownloadInfo downloadInfo);

    void onPause(DownloadInfo downloadInfo);

    void onFail(DownloadInfo downloadInfo);

    void onDelete(DownloadInfo downloadInfo);

    void onPending(DownloadInfo downloadInfo);

    void onStep(DownloadInfo downloadInfo);
}
