/*
 * Shows a non-cancelable progress dialog inside its own activity, driven by the static start and
 * dismiss calls. start dismisses any previous dialog, records a fresh request id and launches the
 * activity with the message. onCreate finishes at once if dismiss has cleared the id, covering a
 * dismiss that arrives before creation. Dismissing the dialog finishes the activity and clears the
 * static instance.
 */
package com.obrovan.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obmenia.elisi.elisiwrapper.R;
import com.obmenia.ktx.extension.ViewExKt;
import com.obmenia.utils.IntentUtils;
import com.obmenia.utils.UIUtil;

public class ProgressDialogActivity extends Activity {

    private static final String EXTRA_KEY_STR_MSG = "msg";

    private static ProgressDialogActivity sInstance;

    private static String sRequestId;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sRequestId == null) {
            finish();
            return;
        }
        sInstance = this;
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getIntent().getStringExtra(EXTRA_KEY_STR_MSG));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        mProgressDialog.setOnDismissListener(dialogInterface -> {
            finish();
            sInstance = null;
        });
    }

    public void dismissDialog() {
        UIUtil.runOnUiThread(() -> ViewExKt.dismissSafely(mProgressDialog));
    }

    @Override
    public void finish() {
        super.finish();
        // Uses the no_anim resource as exit animation instead of the default transition.
        overridePendingTransition(0, R.anim.no_anim);
    }

    public static void start(Context context, String msg) {
        dismiss();
        // Only null versus non-null is checked; the nanoTime value itself is never compared.
        sRequestId = String.valueOf(System.nanoTime());
        Intent intent = new Intent(context, ProgressDialogActivity.class);
        intent.putExtra(EXTRA_KEY_STR_MSG, msg);
        IntentUtils.startActivity(context, intent);
    }

    public static void dismiss() {
        sRequestId = null;
        ProgressDialogActivity instance = sInstance;
        if (instance != null) {
            instance.dismissDialog();
        }
    }
}
