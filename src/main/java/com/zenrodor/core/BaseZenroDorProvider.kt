/*
 * Base contract for a push platform provider: a support check, suspend register, unregister and
 * registration ID lookup, a platform name, and a helper that reads manifest meta-data.
 */
package com.zenrodor.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.obmenia.utils.BusinessException

abstract class BaseZenroDorProvider {
    abstract fun isSupport(context: Context): Boolean

    @Throws(BusinessException::class)
    abstract suspend fun register(context: Context, type: RegisterType): Boolean

    abstract suspend fun unRegister(context: Context): Boolean

    @Throws(BusinessException::class)
    abstract suspend fun getRegisterId(context: Context): String?

    abstract val platformName: String

    protected fun getMetaData(context: Context, name: String?): String? {
        try {
            val info: ApplicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // Removes every "VALUE-" occurrence, so "VALUE-123" becomes "123"; a missing key gives
            // null.
            return info.metaData.getString(name)?.replace("VALUE-", "")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Reached when the own package name cannot be found.
        return null
    }
}
