package com.obrovan.uprade.app

/**
 * The newest app version as the remote config describes it (see AppUpgradeManager).
 */
class UpgradeInfo(
    val versionCode: Int,
    val note: String?,
    val force: Boolean,
    val md5: String?,
    val url: String
) {
    /** Without an APK url the upgrade goes through the store page. */
    fun needUpgradeWithAppstore(): Boolean = url.isEmpty()
}
