/*
 * Restarts another process of the app. restart launches this activity with a target pid and class
 * name. onCreate kills that pid, reopens the named class in this package after 500 ms, then kills
 * its own process after 1000 ms, so the relaunch is always posted first.
 */
package com.obmenia.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

public class RestartProcessActivity extends Activity {
    private static final String EXTRA_STR_COMPONENT_NAME = "componentName";
    private static final String EXTRA_INT_PID = "pid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pid = getIntent().getIntExtra(EXTRA_INT_PID, Process.myPid());
        Process.killProcess(pid);

        UIUtil.postToUiThreadDelayed(() -> {
            try {
                Intent intent = new Intent();
                // NEW_TASK is needed because the launch goes through the application context, not
                // an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(new ComponentName(getPackageName(), getIntent().getStringExtra(EXTRA_STR_COMPONENT_NAME)));
                getApplication().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 500);

        // Finally kill this helper process as well.
        UIUtil.postToUiThreadDelayed(()
                -> Process.killProcess(Process.myPid()), 1000);
    }

    public static void restart(Context context, int pid, String componentName) {
        Intent intent = new Intent(context, RestartProcessActivity.class);
        intent.putExtra(EXTRA_INT_PID, pid);
        intent.putExtra(EXTRA_STR_COMPONENT_NAME, componentName);
        // Set here too, since the caller's context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
