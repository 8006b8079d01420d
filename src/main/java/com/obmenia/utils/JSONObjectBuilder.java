package com.obmenia.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSONObject with chained puts.
 */
public class JSONObjectBuilder {
    private final JSONObject mJSONObject = new JSONObject();

    public JSONObjectBuilder put(String key, Object value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            // Only a null key or a NaN/infinite number gets here.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSONObject build() {
        return mJSONObject;
    }
}
