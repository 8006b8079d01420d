/*
 * Handles the "update_version" request: it reads the update file name and flags from the request's
 * data object and asks NewWebVersionManager to check for and download that file. When the request
 * sets force, it also shows a loading dialog, reports failures in a dialog or toast, and restarts
 * the process after a download that returns a config. The progressDialog field carries the loading
 * dialog from checkUpgradeAndDownload to its finally block. executeV2 always returns true, even
 * when a debug web URL turns updates off.
 */
package com.obrovan.web.action

import android.app.Activity
import android.os.Process
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.utils.ActivityManager
import com.obmenia.utils.RestartProcessActivity
import com.obmenia.utils.ToastHelper
import com.obrovan.MainActivity
import com.obrovan.uprade.NewWebVersionManager
import com.obrovan.web.ElisiWebServer
import com.obrovan.widget.CustomDialog
import kotlinx.coroutines.delay
import org.json.JSONObject

class UpdateJsAction : BaseV2Action<Boolean>("update_version") {
    /**
     * Kept in a field so that a dialog already showing is reused rather than stacked; the finally
     * block dismisses it whatever the outcome.
     */
    private var progressDialog: CustomDialog? = null

    override suspend fun executeV2(actionRequester: ActionRequester, raw: JSONObject): Boolean {
        if (!ElisiWebServer.WEB_DEBUG_URL.isNullOrEmpty()) {
            ToastHelper.show("Upgrade not available, because use debug web url")
            return true
        }

        val dataObj = raw.optJSONObject("data")
        // The "force" flag decides whether the user sees progress, errors and the restart prompt;
        // a missing data object or key gives false.
        val fromUser = dataObj?.optBoolean("force") ?: false
        NewWebVersionManager.setNextManifestHost(dataObj?.optString("host")
            ?: "")
        val fileName = dataObj?.optString("fileName")
        if (fileName.isNullOrEmpty()) {
            onError(ActivityManager.getInstance().topActivity, fromUser, RuntimeException("no update file"))
        } else {
            // dataObj cannot be null here, because a null object makes fileName null and takes the
            // branch above; replaceIfExist is passed on as forceDownload.
            val replaceIfExist = dataObj!!.optBoolean("replaceIfExist")
            checkUpgradeAndDownload(actionRequester, fileName, dataObj.optBoolean("force"), replaceIfExist)
        }
        return true
    }

    private suspend fun checkUpgradeAndDownload(actionRequester: ActionRequester, fileName: String, fromUser: Boolean, forceDownload: Boolean) {
        val activity = ActivityManager.getInstance().topActivity
        if (fromUser) {
            if (progressDialog?.dialog?.isShowing != true && activity != null) {
                val dialog = CustomDialog(activity, CustomDialog.Style.LOADING)
                dialog.setMessage(actionRequester.activity.getString(R.string.downloading_wait))
                progressDialog = dialog
                dialog.show()
            }
        }

        try {
            val config = NewWebVersionManager.checkUpgradeAndDownload(fileName, forceDownload)
            // With force false the download still runs, but nothing is shown and no restart
            // follows.
            if (fromUser && config != null) {
                restart(activity ?: actionRequester.activity)
            }
        } catch (e: Exception) {
            onError(activity, fromUser, e)
        } finally {
            progressDialog?.dismiss()
        }

    }

    private fun onError(activity: Activity?, fromUser: Boolean, e: Exception) {
        if (!fromUser) {
            return
        }
        if (activity == null) {
            ToastHelper.show("Update Error: ${e.localizedMessage}")
        } else {
            CustomDialog(activity, CustomDialog.Style.ERROR)
                .setMessage("Update Error: ${e.localizedMessage}")
                .setPositiveButton(R.string.ok) { d, _ ->
                    d.dismiss()
                }.show()
        }
    }

    private suspend fun restart(activity: Activity) {
        CustomDialog(activity, CustomDialog.Style.TIP)
            .setMessage(activity.getString(R.string.app_restart_to_apply_latest_version))
            .show()
        // Leaves the tip on screen for three seconds before the process restarts into
        // MainActivity.
        delay(3000)
        RestartProcessActivity.restart(activity, Process.myPid(), MainActivity::class.java.name)
    }
}
