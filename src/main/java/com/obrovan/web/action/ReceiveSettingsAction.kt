/*
 * Applies the dark-mode setting pushed by the page. It maps the state number to a DarkMode and
 * saves it through SettingsManager. It then asks the user to restart the process only when the
 * resulting colour scheme differs from the one the current activity shows.
 */
package com.obrovan.web.action

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Process
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.utils.ActivityManager
import com.obmenia.utils.AppContext
import com.obmenia.utils.RestartProcessActivity
import com.obrovan.MainActivity
import com.obrovan.app.Constants
import com.obrovan.model.DarkMode
import com.obrovan.utils.SettingsManager
import org.json.JSONObject

class ReceiveSettingsAction : Action("push_settings") {
    override fun execute(actionRequester: ActionRequester, raw: JSONObject) {
        val data = raw.optJSONObject("data")
        // A missing data object gives null, and a missing key gives 0 from optInt; both end up as
        // AUTO.
        handleDarkMode(actionRequester, data?.optInt("dark_mode_state"))
    }

    private fun handleDarkMode(actionRequester: ActionRequester, darkModeState: Int?) {
        // Only 1 and -1 choose a fixed mode; any other value, null included, means AUTO.
        val newDarkMode = when (darkModeState) {
            1 -> DarkMode.DARK
            -1 -> DarkMode.LIGHT
            else -> DarkMode.AUTO
        }
        // The requester's activity must be a MainActivity, or this cast throws.
        val isColorDarkMode = (actionRequester.activity as MainActivity).isDarkMode()
        // Example: AUTO with the system in dark mode while the activity is already dark gives true
        // == true, so no dialog.
        val isNewColorDarkMode = newDarkMode == DarkMode.DARK
                || newDarkMode == DarkMode.AUTO && Constants.isSystemDarkMode
        // Saved before the dialog, so the new mode persists even if the restart never happens.
        SettingsManager.setDarkMode(newDarkMode, action)
        if (isColorDarkMode != isNewColorDarkMode) {
            confirmToRestart()
        }
    }

    private fun confirmToRestart() {
        // Shown on the current top activity, not the requester's. It cannot be cancelled, so its
        // only button is restart.
        AlertDialog.Builder(ActivityManager.getInstance().topActivity)
            .setMessage(R.string.app_restart_to_apply_new_settings)
            .setPositiveButton(R.string.restart) { dialog: DialogInterface?, which: Int ->
                RestartProcessActivity.restart(AppContext.getAppContext(), Process.myPid(),
                    MainActivity::class.java.name)
            }
            .setCancelable(false)
            .create().show()
    }
}
