/*
 * Runs downloads on three worker threads and fans their events out to listeners. Each URI maps to
 * at most one live DownloadTask in mTasks; start adds it, the task removes itself when it
 * finishes, and delete removes it early. The pool registers itself as each task's listener, so
 * every event passes through one method here that may record it with TrackHelper and then calls
 * the URI's own listeners plus the common ones.
 */
package com.obmenia.downloader;

import android.content.Context;
import android.text.TextUtils;

import com.obmenia.downloader.provider.DownloadInfo;
import com.obmenia.downloader.retry.RetryHandler;
import com.obmenia.downloader.task.DownloadListener;
import com.obmenia.downloader.task.DownloadTask;
import com.obmenia.downloader.track.TrackHelper;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadPool implements DownloadListener {

    /**
     * At most three downloads run at once; later ones wait in the executor's queue while already
     * held in mTasks as PENDING.
     */
    private static final int THREAD_SIZE = 3;

    private final Context mContext;
    private final ExecutorService mExecutor;
    /**
     * URI to the task queued or running for it; every check-then-act on it holds the map's own
     * monitor.
     */
    private final Map<String, DownloadTask> mTasks;
    /**
     * Listeners that hear events for one URI only.
     */
    private final Map<String, Set<DownloadListener>> mDownloadListeners;
    /**
     * Listeners that hear events for every URI.
     */
    private final Set<DownloadListener> mCommonDownloadListeners;
    private final RetryHandler mRetryHandler;

    public DownloadPool(Context context, RetryHandler retryHandler) {
        // Keeps the application context rather than whatever shorter-lived context the caller
        // passed.
        this.mContext = context.getApplicationContext();
        this.mRetryHandler = retryHandler;
        mExecutor = Executors.newFixedThreadPool(THREAD_SIZE);
        mTasks = new Hashtable<>();
        // Events arrive on the download threads while listeners change on others, so each event
        // iterates a copy of these concurrent sets.
        mDownloadListeners = new ConcurrentHashMap<>();
        mCommonDownloadListeners = ConcurrentHashMap.newKeySet();
    }

    public boolean isDownloading(String uri) {
        synchronized (mTasks) {
            return mTasks.containsKey(uri);
        }
    }

    public void start(final DownloadManager.Request request, DownloadListener listener) {
        // Registered before the duplicate check, so a second start for a URI already queued still
        // attaches its listener and then returns without creating a task.
        registerListener(request.getUri(), listener);
        synchronized (mTasks) {
            if (mTasks.get(request.getUri()) != null) {
                return;
            }

            // Reuses the stored record for this URI when there is one and overwrites only the
            // fields the request supplies.
            final DownloadInfo downloadInfo = createDownloadInfo(request);
            //记录任务创建
            TrackHelper.trackDownloadCreate(downloadInfo);
            // CREATE is set after tracking and replaced by PENDING once the task is in mTasks.
            downloadInfo.setState(Downloads.State.CREATE);

            final DownloadTask task = new DownloadTask(
                    mContext, downloadInfo, mRetryHandler, DownloadConfig.getInstance().getUrlParser()) {
                @Override
                protected void onFinish() {
                    super.onFinish();

                    // Frees the URI so a later start() can queue it again, unless delete() already
                    // freed it and a new task now holds it.
                    removeTask(request.getUri(), this);
                }
            };
            task.registerListener(this);
            mTasks.put(request.getUri(), task);
            downloadInfo.setState(Downloads.State.PENDING);
            // Listeners get onPending before the task is handed to a thread, so it always precedes
            // onStart; it runs on the caller's thread with the mTasks lock held.
            onPending(downloadInfo);
            mExecutor.execute(task);
        }
    }


    /**
     * The two-argument remove deletes the entry only while it still maps to this exact task, so an
     * old task finishing after delete can't drop a newer task started for the same URI.
     */
    private void removeTask(String uri, DownloadTask task) {
        synchronized (mTasks) {
            mTasks.remove(uri, task);
        }
    }

    public void pause(String uri) {
        synchronized (mTasks) {
            DownloadTask task = mTasks.get(uri);
            // A URI with no live task is ignored; the entry is not removed here.
            if (task != null) {
                task.pause();
            }
        }
    }

    /**
     * Removes the task first so isDownloading turns false at once, then deletes the record, taken
     * from the live task or, when none is running, from the database. The file goes too unless
     * retainFile is set, and onDelete fires only when a record was found.
     */
    public void delete(String uri, boolean retainFile) {
        synchronized (mTasks) {
            DownloadTask task = mTasks.remove(uri);
            DownloadInfo downloadInfo = null;
            if (task == null) {
                downloadInfo = DownloadManager.getInstance().queryByUri(uri);
                if (downloadInfo != null){
                    downloadInfo.delete();
                }
            } else {
                // The paused task's later onFinish finds no matching entry, because it is already
                // gone.
                task.pause();
                downloadInfo = task.getDownloadInfo();
                downloadInfo.delete();
            }
            if (!retainFile && downloadInfo != null && !TextUtils.isEmpty(downloadInfo.getFilePath())) {
                new File(downloadInfo.getFilePath()).delete();
            }
            if (downloadInfo != null){
                onDelete(downloadInfo);
            }
        }
    }

    /**
     * Builds the record a task runs with; setNewTask(false) marks a reused one. Example: a stored
     * record of 10 MB and a request size of 0 keeps 10 MB, while tag, extra, md5 and path are
     * replaced every time, even by null.
     */
    public DownloadInfo createDownloadInfo(DownloadManager.Request request) {
        DownloadInfo downloadInfo = DownloadManager.getInstance().queryByUri(request.getUri());
        if (downloadInfo == null) {
            downloadInfo = new DownloadInfo();
            downloadInfo.setRecord(true);
            downloadInfo.setUri(request.getUri());
            downloadInfo.setCreateTime(System.currentTimeMillis());
        }else{
            downloadInfo.setNewTask(false);
        }
        downloadInfo.setRecord(true);
        if (request.getSize() > 0) {
            downloadInfo.setSize(request.getSize());
        }
        downloadInfo.setTag(request.getTag());
        downloadInfo.setExtra(request.getExtra());
        downloadInfo.setMd5(request.getMd5());
        downloadInfo.setFilePath(request.getFilePath());
        return downloadInfo;
    }


    /**
     * Per-URI sets are made on demand under the map's lock so two threads can't each put their own
     * set for the same URI.
     */
    public void registerListener(String uri, DownloadListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mDownloadListeners) {
            Set<DownloadListener> downloadListeners = mDownloadListeners.get(uri);
            if (downloadListeners == null) {
                downloadListeners = ConcurrentHashMap.newKeySet();
                mDownloadListeners.put(uri, downloadListeners);
            }
            downloadListeners.add(listener);
        }
    }

    public void registerListener(DownloadListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mCommonDownloadListeners) {
            mCommonDownloadListeners.add(listener);
        }
    }

    /**
     * Removes the listener from the common set and from every per-URI set; emptied per-URI sets
     * stay in the map.
     */
    public void unregisterListener(DownloadListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mCommonDownloadListeners) {
            mCommonDownloadListeners.remove(listener);
        }
        synchronized (mDownloadListeners) {
            for (Map.Entry<String, Set<DownloadListener>> entry : mDownloadListeners.entrySet()) {
                entry.getValue().remove(listener);
            }
        }
    }

    @Override
    public void onPending(DownloadInfo downloadInfo) {
        Set<DownloadListener> downloadListeners = mDownloadListeners.get(downloadInfo.getUri());
        downloadListeners = downloadListeners == null ? new HashSet<>() : new HashSet<>(downloadListeners);
        downloadListeners.addAll(mCommonDownloadListeners);
        for (DownloadListener downloadListener : downloadListeners) {
            downloadListener.onPending(downloadInfo);
        }
    }

    @Override
    public void onStart(DownloadInfo downloadInfo) {
        //记录任务开始
        TrackHelper.trackDownloadStart(downloadInfo);

        Set<DownloadListener> downloadListeners = mDownloadListeners.get(downloadInfo.getUri());
        downloadListeners = downloadListeners == null ? new HashSet<>() : new HashSet<>(downloadListeners);
        downloadListeners.addAll(mCommonDownloadListeners);
        for (DownloadListener downloadListener : downloadListeners) {
            downloadListener.onStart(downloadInfo);
        }
    }

    @Override
    public void onStep(DownloadInfo downloadInfo) {
        Set<DownloadListener> downloadListeners = mDownloadListeners.get(downloadInfo.getUri());
        downloadListeners = downloadListeners == null ? new HashSet<>() : new HashSet<>(downloadListeners);
        downloadListeners.addAll(mCommonDownloadListeners);
        for (DownloadListener downloadListener : downloadListeners) {
            downloadListener.onStep(downloadInfo);
        }
    }


    @Override
    public void onProgress(DownloadInfo downloadInfo) {
        Set<DownloadListener> downloadListeners = mDownloadListeners.get(downloadInfo.getUri());
        downloadListeners = downloadListeners == null ? new HashSet<>() : new HashSet<>(downloadListeners);
        downloadListeners.addAll(mCommonDownloadListeners);
        for (DownloadListener downloadListener : downloadListeners) {
            downloadListener.onProgress(downloadInfo);
        }
    }

    @Override
    public void onPause(DownloadInfo downloadInfo) {
        //记录任务暂停
        TrackHelper.trackDownloadPause(downloadInfo);

        Set<DownloadListener> downloadListeners = mDownloadListeners.get(downloadInfo.getUri());
        downloadListeners = downloadListeners == null ? new HashSet<>() : new HashSet<>(downloadListeners);
        downloadListeners.addAll(mCommonDownloadListeners);
        for (DownloadListener downloadListener : downloadListeners) {
            downloadListener.onPause(downloadInfo);
        }
    }

    @Override
    public void onSuccess(DownloadInfo downloadInfo) {
        //记录任务成功
        TrackHelper.trackDownloadSuccess(downloadInfo);

        Set<DownloadListener> downloadListeners = mDownloadListeners.get(downloadInfo.getUri());
        downloadListeners = downloadListeners == null ? new HashSet<>() : new HashSet<>(downloadListeners);
        downloadListeners.addAll(mCommonDownloadListeners);
        for (DownloadListener downloadListener : downloadListeners) {
            downloadListener.onSuccess(downloadInfo);
        }
    }

    @Override
    public void onFail(DownloadInfo downloadInfo) {
        //记录任务失败
        DownloadConfig.getInstance().getRetryHandler().onFail(downloadInfo);
        TrackHelper.trackDownloadFail(mContext, downloadInfo);

        Set<DownloadListener> downloadListeners = mDownloadListeners.get(downloadInfo.getUri());
        downloadListeners = downloadListeners == null ? new HashSet<>() : new HashSet<>(downloadListeners);
        downloadListeners.addAll(mCommonDownloadListeners);
        for (DownloadListener downloadListener : downloadListeners) {
            downloadListener.onFail(downloadInfo);
        }
    }

    @Override
    public void onDelete(DownloadInfo downloadInfo) {
        Set<DownloadListener> downloadListeners = mDownloadListeners.get(downloadInfo.getUri());
        downloadListeners = downloadListeners == null ? new HashSet<>() : new HashSet<>(downloadListeners);
        downloadListeners.addAll(mCommonDownloadListeners);
        for (DownloadListener downloadListener : downloadListeners) {
            downloadListener.onDelete(downloadInfo);
        }
    }
}
