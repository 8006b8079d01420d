/*
 * Measures app startup timing. It stamps elapsed-realtime marks when the activity is created and
 * when the server start ends, then reports log events with durations measured from those marks.
 * onActivityCreated should run first, because every later duration subtracts sCreateAt, which
 * stays 0 until then. onWebLoadEnd likewise needs one of the server-start callbacks to have set
 * sServerStartEndAt.
 */
package com.obrovan;

import android.os.SystemClock;
import android.webkit.WebView;

import com.obmenia.logreport.LogEvent;
import com.obmenia.utils.log.LogUtil;

public class StartTrackUtil {
    private static long sCreateAt;
    private static long sServerStartEndAt;

    public static void onActivityCreated(WebView webView) {
        sCreateAt = SystemClock.elapsedRealtime();
        new LogEvent("native_created").msg("webUA: " + webView.getSettings().getUserAgentString()).report();
        LogUtil.d("StartTrackUtil", "onActivityCreated");
    }

    public static void onServerStartSuccess(boolean isNew) {
        sServerStartEndAt = SystemClock.elapsedRealtime();
        new LogEvent("native_server_start").value("server_duration", (SystemClock.elapsedRealtime() - sCreateAt))
                .report();
        LogUtil.d("StartTrackUtil", "onServerStartSuccess, newServer: " + isNew);
    }

    /**
     * Success and error both stamp the server-end mark, so web_duration runs from whichever of
     * them came last.
     */
    public static void onServerStartError(Throwable throwable) {
        sServerStartEndAt = SystemClock.elapsedRealtime();
        new LogEvent("native_server_start_error").value("server_duration", (SystemClock.elapsedRealtime() - sCreateAt))
                .msg(throwable.getLocalizedMessage())
                .report();
        LogUtil.d("StartTrackUtil", "onServerStartError, error: " + throwable);
    }

    public static void onWebLoadStart(String ua) {
        LogUtil.d("StartTrackUtil", "onWebLoadStart, ua: " + ua);
    }

    public static void onJsParsed() {
        new LogEvent("web_js_parsed").value("duration", SystemClock.elapsedRealtime() - sCreateAt).report();
    }

    /**
     * Example: created at 1000 ms, server finished at 1800 ms, rendered at 2500 ms gives
     * web_duration 700 and duration 1500.
     */
    public static void onWebLoadEnd() {
        new LogEvent("native_web_rendered")
                .value("web_duration", SystemClock.elapsedRealtime() - sServerStartEndAt)
                .value("duration", SystemClock.elapsedRealtime() - sCreateAt).report();
        LogUtil.d("StartTrackUtil", "onWebLoadEnd");
    }
}
