/*
 * Watches the web page's JavaScript side with a ping-pong heartbeat and restarts the app process
 * when it stops answering. A main-looper handler on the singleton drives it. While resumed with a
 * bound delegate, message 1000 fires after five seconds and pings through the delegate, which arms
 * message 2000 as a three-second pong timeout. onPong cancels that timeout and queues the next
 * ping, and a timeout restarts the process. A failed web render also restarts when the two version
 * sources agree.
 */
package com.obrovan;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.obmenia.logreport.LogEvent;
import com.obmenia.utils.AppContext;
import com.obmenia.utils.RestartProcessActivity;
import com.obmenia.utils.UIUtil;
import com.obmenia.utils.log.LogUtil;
import com.obrovan.uprade.VersionManager;
import com.obrovan.web.ElisiWebServer;
import com.track.Tracker;

import java.util.Locale;

public class WebJsChecker {
    private final static WebJsChecker INSTANCE = new WebJsChecker();

    private WebJsChecker() {
    }

    public static WebJsChecker getInstance() {
        return INSTANCE;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                ping();
            } else if (msg.what == 2000) {
                restart("pongTimeout");
            }
        }
    };

    /**
     * If the delegate exists but hasn't started, no timeout is armed and the check is retried
     * after another five-second delay.
     */
    private void ping() {
        if (mPingPongDelegate == null) {
            LogUtil.d("WebJsChecker", "[ping] ignore, no delegate");
            return;
        }

        if (mPingPongDelegate.isStarted()) {
            LogUtil.d("WebJsChecker", "[ping]");
            mPingCount++;
            mPingPongDelegate.ping();
            // Example: a ping at time t arms the timeout for t+3000; a pong before then queues the
            // next ping five seconds after the pong.
            mHandler.sendEmptyMessageDelayed(2000, 3000);
        } else {
            LogUtil.d("WebJsChecker", "[ping] delay, delegate not started");
            delayToPing();
        }
    }

    /**
     * The restart is first reported to both logging channels with the ping count. It is then
     * delayed 500 ms on the UI thread before the current process id and MainActivity's class name
     * go to RestartProcessActivity.restart.
     */
    private void restart(String from) {
        LogUtil.i("WebJsChecker",
                String.format(Locale.ENGLISH, "[restart] after from: %s, pingTimes: %d", from, mPingCount));
        new LogEvent("WebJsChecker").value("action", "restart").value("from", from)
                .value("pingTimes", mPingCount).report();
        Tracker.newTrackEvent("restart").put("from", from).put("pingTimes", String.valueOf(mPingCount)).report();
        UIUtil.postToUiThreadDelayed(() -> RestartProcessActivity.restart(AppContext.getAppContext(),
                android.os.Process.myPid(),
                MainActivity.class.getName()), 500);
    }

    public void bindPingPongDelegate(PingPongDelegate delegate) {
        setPingPongDelegate(delegate);
    }

    /**
     * Only the currently bound instance can unbind, so a stale delegate cannot clear a newer one.
     */
    public void unbindPingPongDelegate(PingPongDelegate delegate) {
        if (delegate != null && mPingPongDelegate == delegate) {
            setPingPongDelegate(null);
        }
    }

    private void setPingPongDelegate(PingPongDelegate delegate) {
        LogUtil.d("WebJsChecker", "[setPingPongDelegate] " + delegate);
        // The ping count resets only when the delegate actually changes; rebinding the same
        // instance keeps it.
        if (mPingPongDelegate != delegate) {
            mPingCount = 0;
        }
        mPingPongDelegate = delegate;
        updateTask();
    }

    private void updateTask() {
        // Clearing every message also drops a pending pong timeout, so bind, unbind, pause and
        // resume never restart because of an earlier ping.
        mHandler.removeCallbacksAndMessages(null);
        delayToPing();
    }

    private void delayToPing() {
        // The hasMessages check keeps at most one ping queued when several callers reschedule.
        if (mResumed && mPingPongDelegate != null && !mHandler.hasMessages(1000)) {
            mHandler.sendEmptyMessageDelayed(1000, 5000);
        }
    }

    public void pause() {
        LogUtil.d("WebJsChecker", "[pause]");
        mResumed = false;
        updateTask();
    }

    public void resume() {
        LogUtil.d("WebJsChecker", "[resume]");
        mResumed = true;
        updateTask();
    }

    public void onWebRenderFailed() {
        LogUtil.e("WebJsChecker", "[onWebRenderFailed]");
        LogEvent logEvent = new LogEvent("WebJsChecker")
                .value("action", "webRenderFailed")
                .value("pingTimes", mPingCount);
        Tracker tracker = Tracker.newTrackEvent("web_render_failed");

        boolean sameVersion = TextUtils.equals(VersionManager.getInstance().getCurrentVersion(),
                ElisiWebServer.getInstance().getCurrentVersion());
        logEvent.value("sameVersion", sameVersion).report();
        tracker.put("sameVersion", sameVersion).report();

        if (sameVersion) {
            // 相同版本重启APP
            restart("webRenderFailed");
        }

    }

    public void onPong() {
        LogUtil.d("WebJsChecker", "[poooooong]");
        mHandler.removeMessages(2000);
        delayToPing();
    }

    private int mPingCount;
    private boolean mResumed;

    private PingPongDelegate mPingPongDelegate;

    public interface PingPongDelegate {
        boolean isStarted();

        void ping();
    }
}
