/*
 * Gives read-only, typed access by index to a list of loosely typed values, returning null or 0
 * for null entries.
 */
package com.obmenia.collections;

import java.util.ArrayList;
import java.util.List;

public class ReadableArray {
    private final List<Object> mList = new ArrayList<>();

    public int size(){
        return mList.size();
    }

    public String getString(int index){
        Object value = mList.get(index);
        if (value == null) {
            return null;
        } else {
            return value.toString();
        }
    }

    public double getDouble(int index) {
        Object value = mList.get(index);
        if (value == null) {
            return 0;
        } else {
            // Parses the text form, so a stored "2.5" or 2.5 both give 2.5; non-numeric text
            // throws NumberFormatException.
            return Double.parseDouble(value.toString());
        }
    }

    public ReadableMap getMap(int index) {
        Object value = mList.get(index);
        if (value == null) {
            return null;
        } else {
            // A non-null entry must be a ReadableMap, or the cast throws.
            return (ReadableMap) value;
        }
    }
}
