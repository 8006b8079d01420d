/*
 * Wraps Android SharedPreferences for string reads and writes. Each open overload fills in
 * defaults and passes them to the three-argument form, which builds a PreferencesAction holding
 * the store and a single editor created up front. putString returns the same object so writes can
 * be chained, and each write is applied straight away rather than batched.
 */
package com.obmenia.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public final class PreferenceUtil {

    public static PreferencesAction open(Context context, String prefname, int mode) {
        return new PreferencesAction(context, prefname, mode);
    }

    public static PreferencesAction open(Context context, String prefname) {
        return open(context, prefname, Context.MODE_PRIVATE);
    }

    public static PreferencesAction open(Context context) {
        // A null name later selects the default preferences file in the constructor.
        return open(context, null);
    }

    public static class PreferencesAction {
        private final SharedPreferences mSharedPrefs;
        private final SharedPreferences.Editor mEdit;

        @SuppressLint("CommitPrefEdits")
        private PreferencesAction(Context context, String prefname, int mode) {
            super();

            // A null or empty name picks the app's default preferences, and the mode argument is
            // then ignored.
            if (TextUtils.isEmpty(prefname)) {
                mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            } else {
                mSharedPrefs = context.getSharedPreferences(prefname, mode);
            }

            // The editor is created once and reused by every putString, which calls apply itself;
            // that is why the lint warning about edit() without apply() is suppressed.
            mEdit = mSharedPrefs.edit();
        }

        public String getString(String key, String defValue) {
            return mSharedPrefs.getString(key, defValue);
        }

        public String getString(String key) {
            return getString(key, null);
        }

        public PreferencesAction putString(String key, String value) {
            mEdit.putString(key, value);
            mEdit.apply();
            return this;
        }


    }
}
