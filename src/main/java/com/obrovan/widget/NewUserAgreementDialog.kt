package com.obrovan.widget

import android.app.Activity
import android.os.Process
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.elisi.elisiwrapper.databinding.DialogContentAgreementBinding
import com.tencent.mmkv.MMKV

/**
 * The user agreement shown before the app sets itself up. Agreeing is stored, so it is asked once.
 */
object NewUserAgreementDialog {
    // Holds the time of agreement; 0 (absent) means not agreed.
    private const val KEY_AGREED_AT = "user_agreement_agreed_at"

    @JvmStatic
    fun isAgreed(): Boolean {
        return MMKV.defaultMMKV().decodeLong(KEY_AGREED_AT, 0L) > 0L
    }

    /**
     * Calls onAgreed at once when already agreed. Otherwise shows the agreement: agree stores it
     * and calls onAgreed, disagree exits the app.
     */
    fun showIfNeeded(activity: Activity, onAgreed: () -> Unit) {
        if (isAgreed()) {
            onAgreed()
            return
        }
        val content = DialogContentAgreementBinding.inflate(activity.layoutInflater)
        content.tvPrompt.setText(R.string.user_agreement_prompt)
        CustomDialog(activity)
            .setTitle(R.string.user_agreement_title)
            .setContentView(content.root)
            .setNegativeButton(R.string.disagree_exit) { dialog, _ ->
                dialog.dismiss()
                activity.finish()
                Process.killProcess(Process.myPid())
            }
            .setPositiveButton(R.string.agree) { dialog, _ ->
                MMKV.defaultMMKV().encode(KEY_AGREED_AT, System.currentTimeMillis())
                dialog.dismiss()
                onAgreed()
            }
            .show()
    }
}
