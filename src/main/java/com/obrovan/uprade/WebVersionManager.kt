/*
 * Decides whether the app uses the old or the new web-bundle upgrade strategy, and routes version
 * queries and upgrade checks to the matching implementation. The choice lives in preferredVersion,
 * which is cached in memory and persisted in MMKV. isNewStrategy, currentVersion, checkUpgrade and
 * getBundleVersion all branch on it. A one-time token and its uid are stored alongside it as
 * MMKV-backed properties with no in-memory copy.
 */
package com.obrovan.uprade

import com.obmenia.utils.AppContext
import com.obmenia.utils.log.LogUtil
import com.tencent.mmkv.MMKV
import java.io.File

/**
 * Web 版本管理器
 * 负责版本策略决策（老/新），并委托给对应的具体实现类
 */
object WebVersionManager {
    private const val TAG = "WebVersionManager"

    //偏好版本 key
    const val PREFERRED_VERSION_0 = "v0" //老升级策略
    const val PREFERRED_VERSION_1 = "v1" //新升级策略

    //共享偏好 存储一次性 token
    private const val PREF_KEY_ONE_TIME_TOKEN = "one_time_token"
    //共享偏好 存储 token 对应的 uid
    private const val PREF_KEY_USER_UID_FOR_TOKEN = "token_uid"

    //用户本地偏好
    private const val PREF_KEY_USER_LOCAL_PREFERRED = "user_local_preferred_version"

    //老升级策略本地存储
    val SERVER_DIR = File(AppContext.getAppContext().filesDir, "server")

    //用户本地偏好版本
    var preferredVersion: String? = null
        get() {
            // On the first read the value is loaded from MMKV. If nothing is stored, an existing
            // SERVER_DIR marks an install that used the old strategy and gets "v0", otherwise
            // "v1". The result is saved, so later reads no longer depend on that directory.
            return field ?: run {
                field = MMKV.defaultMMKV().decodeString(PREF_KEY_USER_LOCAL_PREFERRED, null)
                if (field == null) {
                    field =
                        if (SERVER_DIR.exists()) {
                            PREFERRED_VERSION_0
                        } else {
                            PREFERRED_VERSION_1
                        }
                    MMKV.defaultMMKV().encode(PREF_KEY_USER_LOCAL_PREFERRED, field)
                }
                field
            }
        }
        set(value) {
            field = value
            MMKV.defaultMMKV().encode(PREF_KEY_USER_LOCAL_PREFERRED, value)
        }

    // 当前是否使用新策略
    val isNewStrategy: Boolean get() = preferredVersion == PREFERRED_VERSION_1

    // 当前版本
    val currentVersion: String
        get() {
            return if (isNewStrategy) {
                NewWebVersionManager.currentVersion
            } else {
                // On the old strategy, !! throws if the old manager reports no current version.
                OldWebVersionManager.getInstance().currentVersion!!
            }
        }

    var oneTimeToken: String?
        set(value) {
            MMKV.defaultMMKV().encode(PREF_KEY_ONE_TIME_TOKEN, value)
        }
        get() {
            return MMKV.defaultMMKV().decodeString(PREF_KEY_ONE_TIME_TOKEN, null)
        }

    var tokenUid: String?
        set(value) {
            MMKV.defaultMMKV().encode(PREF_KEY_USER_UID_FOR_TOKEN, value)
        }
        get() {
            return MMKV.defaultMMKV().decodeString(PREF_KEY_USER_UID_FOR_TOKEN, null)
        }

    fun determineStrategy() {
        // Reading preferredVersion here also triggers its first-time resolution and persistence if
        // that has not happened yet.
        LogUtil.i(TAG, "[determineStrategy] preferredVersion: $preferredVersion")
    }

    /**
     * 检查升级
     */
    fun checkUpgrade() {
        // Only the old strategy has an upgrade check here; under the new strategy this call does
        // nothing.
        if (!isNewStrategy) {
            OldWebVersionManager.getInstance().checkUpgrade()
        }
    }

    fun getBundleVersion(dir: File): String {
        return if (isNewStrategy) {
            // Under the new strategy, a bundle's version is simply the name of its directory.
            dir.name
        } else {
            OldWebVersionManager.getBundleVersion(dir)
        }
    }
}
