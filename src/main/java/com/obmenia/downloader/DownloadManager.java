/*
 * Serves as the process-wide entry point of the downloader: start, pause, delete and listener
 * calls go by URI to one DownloadPool, and queries read stored DownloadInfo records through
 * DownloadDatabase's DAO. The first getInstance builds the pool with the retry handler
 * DownloadConfig holds at that moment, then resets every record left in CREATE, PENDING, RUNNING
 * or WAIT_FOR_RETRY to NO.
 */
package com.obmenia.downloader;

import android.content.Context;

import com.obmenia.downloader.provider.DownloadDatabase;
import com.obmenia.downloader.provider.DownloadInfo;
import com.obmenia.downloader.task.DownloadListener;

import java.util.List;

public class DownloadManager {

    private volatile static DownloadManager sInstance;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the inner check stops two threads that both saw null from building two
     * managers.
     */
    public static DownloadManager getInstance() {
        if (sInstance == null) {
            synchronized (DownloadManager.class) {
                if (sInstance == null) {
                    Context context = DownloadConfig.getInstance().getApplicationContext();
                    sInstance = new DownloadManager(context);
                }
            }
        }
        return sInstance;
    }

    private final DownloadPool mDownloadPool;

    private DownloadManager(Context context) {
        // The retry handler is read here once, so a later DownloadConfig.setRetryHandler does not
        // reach the handler given to tasks this pool creates.
        mDownloadPool = new DownloadPool(context, DownloadConfig.getInstance().getRetryHandler());

        //获取所有下载地址，处理初始状态
        List<DownloadInfo> infos = query();
        // States such as PAUSE, FAILED or SUCCESS are left as stored.
        for(DownloadInfo info : infos){
           switch (info.getState()){
               case PENDING:
               case RUNNING:
               case CREATE:
               case WAIT_FOR_RETRY:
                   info.setRecord(true);
                   //未完成的任务在重启APP后重置为 NO 状态
                   info.setState(Downloads.State.NO);
                   break;
           }
        }
    }

    public boolean isDownloading(String uri) {
        return mDownloadPool.isDownloading(uri);
    }

    /**
     * A second call for a URI that is already queued only adds the listener; see
     * DownloadPool.start.
     */
    public void start(Request request, DownloadListener listener) {
        mDownloadPool.start(request, listener);
    }

    public void pause(String uri) {
        mDownloadPool.pause(uri);
    }


    /**
     * With retainFile false the downloaded file is also removed from disk.
     */
    public void delete(String uri, boolean retainFile) {
        mDownloadPool.delete(uri, retainFile);
    }

    public void registerListener(String uri, DownloadListener listener) {
        mDownloadPool.registerListener(uri, listener);
    }

    public void unregisterListener(DownloadListener listener) {
        mDownloadPool.unregisterListener(listener);
    }

    public void registerListener(DownloadListener listener) {
        mDownloadPool.registerListener(listener);
    }

    public List<DownloadInfo> queryByTag(String tag) {
        return DownloadDatabase.Companion.getInstance().downloadInfoDao().queryByTag(tag);
    }

    public List<DownloadInfo> query() {
        return DownloadDatabase.Companion.getInstance().downloadInfoDao().queryAll();
    }

    public DownloadInfo queryByUri(String uri){
        List<DownloadInfo> list = DownloadDatabase.Companion.getInstance().downloadInfoDao().queryByUri(uri);
        // Returns the first match when several records share the URI, or null when none does.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Describes one download to start; the URI is the key for tasks, listeners and stored records,
     * and the size is applied only when above 0.
     */
    public static class Request {

        private String mUri;
        private String mMd5;
        private long mSize;
        private String mFilePath;
        private String extra;
        private String tag;

        public String getUri() {
            return mUri;
        }

        public Request setUri(String uri) {
            mUri = uri;
            return this;
        }

        public String getMd5() {
            return mMd5;
        }

        public Request setMd5(String md5) {
            mMd5 = md5;
            return this;
        }

        public long getSize() {
            return mSize;
        }

        public Request setSize(long size) {
            mSize = size;
            return this;
        }

        public String getFilePath() {
            return mFilePath;
        }

        public Request setFilePath(String filePath) {
            mFilePath = filePath;
            return this;
        }

        public String getExtra() {
            return extra;
        }

        /**
         * Unlike the other setters this returns void, so it can't be chained.
         */
        public void setExtra(String extra) {
            this.extra = extra;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }
    }
}
