/*
 * Wraps a string-keyed map with typed getters that treat a key mapped to null the same as a
 * missing key.
 */
package com.obmenia.collections;

import java.util.Map;

public class ReadableMap {

    private final Map<String, Object> mValues;

    public ReadableMap(Map<String, Object> values) {
        mValues = values;
    }

    public String getString(String key){
        return hasKey(key) ? mValues.get(key).toString() : null;
    }

    public boolean hasKey(String name) {
        return mValues.get(name) != null;
    }

    public boolean getBoolean(String name) {
        // Only text equal to "true", ignoring case, gives true; "1" or "yes" give false.
        return hasKey(name) && Boolean.parseBoolean(mValues.get(name).toString());
    }

    public ReadableArray getArray(String name){
        return hasKey(name) ? (ReadableArray) mValues.get(name) : null;
    }

    public boolean isNull(String key) {
        return getString(key) == null;
    }

    public int getInt(String key) {
        if (hasKey(key)){
            // The value must be a boxed Integer, or the cast throws; a missing key returns -1,
            // which looks the same as a stored -1.
            return (int) mValues.get(key);
        } else {
            return -1;
        }
    }

}
