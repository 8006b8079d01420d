package com.obrovan.web.action;

import android.content.Context;
import android.os.Vibrator;

import com.obmenia.utils.AppContext;

import org.json.JSONObject;

public class ToggleTodoStatusAction extends Action {
    public ToggleTodoStatusAction() {
        super("toggle_todo_done_status");
    }

    @Override
    public void execute(ActionRequester actionRequester, JSONObject jsonData) {
        JSONObject data = jsonData.optJSONObject("data");
        // Requires a data object in the payload; a missing done flag reads as false.
        boolean done = data.optBoolean("done");
        if (done) {
            Vibrator vibrator = (Vibrator) AppContext.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            // 100 ms delay then 100 ms vibration; repeat index -1 plays it once.
            vibrator.vibrate(new long[]{100, 100}, -1);
        }
    }
}
