// Stand-in for the com.track analytics SDK, which has no Maven coordinates. It accepts the calls
// and sends nothing.
package com.track;

import android.content.Context;

import java.util.Map;

public class TrackHelper {

    public static void init(Context context, String appId, String channel, boolean debug) {
    }

    public static void trackEvent(String event, String label, Map<String, Object> params) {
    }
}
