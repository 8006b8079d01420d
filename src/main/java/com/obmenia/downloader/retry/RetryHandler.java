/*
 * Decides retries for failed downloads; DefaultRetryHandler returns null to refuse and clears its
 * state in onFail.
 */
package com.obmenia.downloader.retry;

import com.obmenia.downloader.provider.DownloadInfo;

public interface RetryHandler {

    RetryStrategy getRetryStrategy(DownloadInfo downloadInfo);

    void onFail(DownloadInfo downloadInfo);
}
