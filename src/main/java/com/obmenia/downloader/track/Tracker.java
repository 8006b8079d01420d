/*
 * Receives download analytics as an event id, a stage label and a key-value map; DEFAULT_INSTANCE
 * ignores every call.
 */
package com.obmenia.downloader.track;

import java.util.Map;

public interface Tracker {

    Tracker DEFAULT_INSTANCE = new Tracker() {
        @Override
        public void track(String event, String label, Map<String, Object> values) {

        }
    };

    void track(String event, String label, Map<String, Object> values);

}
