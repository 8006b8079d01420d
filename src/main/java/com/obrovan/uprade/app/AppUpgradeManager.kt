package com.obrovan.uprade.app

import android.app.Activity
import com.obmenia.elisi.elisiwrapper.BuildConfig
import com.obmenia.remoteconfig.RemoteConfigManager
import com.obmenia.utils.log.LogUtil

/**
 * Offers the app upgrade described by the remote config (no upgrade endpoint exists): a newer
 * "app_upgrade_version_code" than this build shows AppUpgradeDialog with "app_upgrade_note",
 * "app_upgrade_force", "app_upgrade_md5" and "app_upgrade_url" (empty: store page).
 */
object AppUpgradeManager {
    private const val TAG = "AppUpgradeManager"

    private const val KEY_VERSION_CODE = "app_upgrade_version_code"
    private const val KEY_NOTE = "app_upgrade_note"
    private const val KEY_FORCE = "app_upgrade_force"
    private const val KEY_MD5 = "app_upgrade_md5"
    private const val KEY_URL = "app_upgrade_url"

    /**
     * Set by "later": the dialog is not offered again in this process, unless the upgrade is
     * forced.
     */
    private var postponed = false

    fun checkUpdateIfNeeded(activity: Activity) {
        if (AppUpgradeDialog.showing) {
            return
        }
        val info = getUpgradeInfo() ?: return
        if (postponed && !info.force) {
            return
        }
        LogUtil.i(TAG, "[checkUpdateIfNeeded] versionCode: ${info.versionCode}, force: ${info.force}")
        AppUpgradeDialog(activity).show(info)
    }

    fun upgradeLater() {
        postponed = true
    }

    private fun getUpgradeInfo(): UpgradeInfo? {
        val versionCode = RemoteConfigManager.getString(KEY_VERSION_CODE)?.toIntOrNull() ?: return null
        if (versionCode <= BuildConfig.VERSION_CODE) {
            return null
        }
        return UpgradeInfo(
            versionCode,
            RemoteConfigManager.getString(KEY_NOTE),
            RemoteConfigManager.getBoolean(KEY_FORCE),
            RemoteConfigManager.getString(KEY_MD5),
            RemoteConfigManager.getString(KEY_URL) ?: ""
        )
    }
}
