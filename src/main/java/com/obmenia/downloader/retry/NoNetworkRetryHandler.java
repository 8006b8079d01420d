/*
 * Watches connectivity broadcasts and posts a delayed message to a handler on the shared
 * QueryHandlerThread looper, which rechecks three seconds later whether Wi-Fi is connected.
 * startIfNeeded posts such a check when Wi-Fi is already up and registers the receiver only if
 * none is held; stop unregisters it. Each broadcast cancels any pending message before reposting,
 * so a burst of changes leads to a single check three seconds after the last one.
 */
package com.obmenia.downloader.retry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.obmenia.downloader.utils.ConnectionUtils;
import com.obmenia.downloader.utils.QueryHandlerThread;

public class NoNetworkRetryHandler implements Handler.Callback {

    private static final String TAG = "NoNetworkRetryHandler";

    private static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    private static final long DELAY_MS_TO_CHECK_NETWORK = 3 * 1000;
    private static final int MSG_RESTART_DOWNLOAD = 1000;

    private final Context mContext;
    private final Object mLock;
    private final Handler mHandler;
    private NetworkChangeReceiver mNetworkChangeReceiver;

    public NoNetworkRetryHandler(Context context) {
        mContext = context;
        mLock = new Object();
        // Passing this as the callback makes handleMessage run on the QueryHandlerThread looper
        // rather than on the caller's thread.
        mHandler = new Handler(QueryHandlerThread.getInstance().getLooper(), this);
    }

    public void startIfNeeded() {
        if (ConnectionUtils.isWifiConnected(mContext)) {
            mHandler.sendEmptyMessageDelayed(MSG_RESTART_DOWNLOAD, DELAY_MS_TO_CHECK_NETWORK);
        }
        if (mNetworkChangeReceiver != null) {
            return;
        }
        mNetworkChangeReceiver = new NetworkChangeReceiver();
        try {
            mContext.registerReceiver(mNetworkChangeReceiver, new IntentFilter(CONNECTIVITY_CHANGE_ACTION));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (mNetworkChangeReceiver == null) {
            return;
        }
        try {
            mContext.unregisterReceiver(mNetworkChangeReceiver);
            // The field is cleared only after unregistering succeeds, so a failed unregister
            // leaves the receiver recorded.
            mNetworkChangeReceiver = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        restartDownload();
        return true;
    }

    private void restartDownload() {
        if (!ConnectionUtils.isWifiConnected(mContext)) {
            return;
        }

        synchronized (mLock) {
        }
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            if (mHandler.hasMessages(MSG_RESTART_DOWNLOAD)) {
                mHandler.removeMessages(MSG_RESTART_DOWNLOAD);
            }
            mHandler.sendEmptyMessageDelayed(MSG_RESTART_DOWNLOAD, DELAY_MS_TO_CHECK_NETWORK);
        }
    }
}
