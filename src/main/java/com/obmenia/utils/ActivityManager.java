/*
 * Once registered as lifecycle callbacks, this keeps a weak reference to the latest created or
 * resumed activity and clears it when exactly that activity is destroyed. Code without an activity
 * of its own can then ask for the current one.
 */
package com.obmenia.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Registered as the activity lifecycle callbacks; remembers the activity that was resumed last.
 */
public class ActivityManager implements Application.ActivityLifecycleCallbacks {

    private static final ActivityManager INSTANCE = new ActivityManager();

    /**
     * Weak so the reference does not keep a finished activity alive; get() can return null once it
     * is collected.
     */
    private WeakReference<Activity> mTopActivity;

    public static ActivityManager getInstance() {
        return INSTANCE;
    }

    /**
     * The activity most recently created or resumed, or null when none is alive.
     */
    public Activity getTopActivity() {
        return mTopActivity == null ? null : mTopActivity.get();
    }

    private void setTopActivity(Activity activity) {
        mTopActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Creation counts too, so an activity is top even before its first resume.
        setTopActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setTopActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is the one held: destroying A after B has
        // resumed leaves B in place.
        if (getTopActivity() == activity) {
            mTopActivity = null;
        }
    }
}
