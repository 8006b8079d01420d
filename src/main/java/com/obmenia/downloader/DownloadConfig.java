/*
 * Holds the downloader's pluggable pieces in one process-wide singleton: retry handler, URL
 * parser, tracker and delegate, each set through chainable setters. The retry handler and tracker
 * getters fall back to defaults when nothing was set, while the URL parser and delegate stay null
 * until set.
 */
package com.obmenia.downloader;

import android.content.Context;

import com.obmenia.downloader.retry.DefaultRetryHandler;
import com.obmenia.downloader.retry.RetryHandler;
import com.obmenia.downloader.track.Tracker;
import com.obmenia.downloader.urlparser.UrlParser;
import com.obmenia.utils.AppContext;

public class DownloadConfig {

    private static final DownloadConfig INSTANCE = new DownloadConfig();

    public static DownloadConfig getInstance() {
        return INSTANCE;
    }

    private DownloadConfig() {
    }

    public Context getApplicationContext() {
        return AppContext.getContext();
    }

    private RetryHandler mRetryHandler;
    private RetryHandler mDefaultRetryHandler;

    /**
     * Falls back to a DefaultRetryHandler built on first need and reused afterwards; a handler set
     * later takes over again. DownloadManager reads this once when it is built, so set it before
     * the first DownloadManager.getInstance() for the pool to use it.
     */
    public RetryHandler getRetryHandler() {
        RetryHandler retryHandler = mRetryHandler;
        if (retryHandler == null) {
            if (mDefaultRetryHandler == null) {
                mDefaultRetryHandler = new DefaultRetryHandler();
            }
            retryHandler = mDefaultRetryHandler;
        }
        return retryHandler;
    }

    public DownloadConfig setRetryHandler(RetryHandler retryHandler) {
        this.mRetryHandler = retryHandler;
        return this;
    }

    private UrlParser mUrlParser;

    /**
     * May be null; DownloadPool passes this value to each task it creates.
     */
    public UrlParser getUrlParser() {
        return mUrlParser;
    }

    public DownloadConfig setUrlParser(UrlParser parser) {
        this.mUrlParser = parser;
        return this;
    }

    private Tracker mTracker;

    public Tracker getTracker() {
        Tracker tracker = mTracker;
        if (tracker == null) {
            tracker = Tracker.DEFAULT_INSTANCE;
        }
        return tracker;
    }

    public DownloadConfig setTracker(Tracker tracker) {
        mTracker = tracker;
        return this;
    }

    private DownloadDelegate mDownloadDelegate;

    public DownloadDelegate getDownloadDelegate() {
        return mDownloadDelegate;
    }

    public DownloadConfig setDownloadDelegate(DownloadDelegate delegate) {
        this.mDownloadDelegate = delegate;
        return this;
    }
}
