/*
 * Decides whether a failed download is retried, keeping per-URI counters so a download gets at
 * most ten retries and is refused once its progress stays unchanged over too many consecutive
 * attempts. getRetryStrategy first checks that the failure cause is a retryable network error,
 * then reads and updates the URI's Snapshot. onFail drops that Snapshot, so a later download of
 * the same URI starts from zero. Both methods are synchronized because they share the map.
 */
package com.obmenia.downloader.retry;

import com.obmenia.downloader.provider.DownloadInfo;
import com.obmenia.downloader.utils.ExceptionUtils;
import com.obmenia.utils.log.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class DefaultRetryHandler implements RetryHandler {

    private static final String TAG = "DefaultRetryHandler";

    private static final int MAX_RETRY_COUNT = 10;
    private static final int MAX_SAME_PROGRESS_RETRY_COUNT = 5;
    private static final long WAIT_TIME_IN_MILLIS_TO_RETRY = 2000;

    /**
     * Keyed by download URI; entries are removed only by onFail, so a refused retry leaves its
     * counters in place.
     */
    private final Map<String, Snapshot> mSnapshotMap = new HashMap<>();

    @Override
    public synchronized RetryStrategy getRetryStrategy(DownloadInfo downloadInfo) {
        Throwable throwable = downloadInfo.getThrowable();
        if (!canHandleException(throwable)) {
            return null;
        }
        final String uri = downloadInfo.getUri();
        Snapshot snapshot = mSnapshotMap.get(uri);
        if (snapshot == null) {
            snapshot = new Snapshot();
            mSnapshotMap.put(uri, snapshot);
        }
        // The count is raised before the check, so with a limit of 10 the eleventh call returns
        // null; refused calls never store the count.
        int totalRetryCount = snapshot.totalRetryCount + 1;
        if (totalRetryCount > MAX_RETRY_COUNT) {
            LogUtil.d(TAG, "beyond max retry count, can not retry");
            return null;
        }

        int sameProgressRetryCount = snapshot.sameProgressRetryCount;

        final long progress = downloadInfo.getProgress();
        // A new Snapshot starts at progress 0, so a download that fails before receiving any bytes
        // counts as stalled on its first call. For a download stuck at 500, the first call gives 0
        // because 500 differs from 0, calls two to six give 1 to 5, and the seventh gives 6 and is
        // refused.
        if (snapshot.lastProgress == progress) {
            sameProgressRetryCount = sameProgressRetryCount + 1;
        } else {
            sameProgressRetryCount = 0;
        }

        if (sameProgressRetryCount > MAX_SAME_PROGRESS_RETRY_COUNT) {
            LogUtil.d(TAG, "beyond max retry count for same progress, can not retry");
            return null;
        }

        snapshot.lastProgress = progress;
        snapshot.totalRetryCount = totalRetryCount;
        snapshot.sameProgressRetryCount = sameProgressRetryCount;

        RetryStrategy strategy = new RetryStrategy();
        strategy.waitTime = WAIT_TIME_IN_MILLIS_TO_RETRY;

        LogUtil.d(TAG, "retry download : " + downloadInfo.getUri() + ", throwable: " + throwable.getClass().getSimpleName());
        return strategy;
    }

    private boolean canHandleException(Throwable throwable) {
        if (throwable == null) {
            LogUtil.d(TAG, "throwable is null, can not retry");
            return false;
        }
        return ExceptionUtils.isTimeoutException(throwable)
                || ExceptionUtils.isUnexpectedEndOfStreamException(throwable)
                || ExceptionUtils.isConnectionResetException(throwable)
                || ExceptionUtils.isConnectionClosedException(throwable);
    }

    @Override
    public synchronized void onFail(DownloadInfo downloadInfo) {
        mSnapshotMap.remove(downloadInfo.getUri());
    }

    private class Snapshot {
        public long lastProgress;
        public int sameProgressRetryCount;
        public int totalRetryCount;
    }
}
