/*
 * Resolves a human-readable device model name from Android system properties, a persistent device
 * identifier, and a language tag for API requests. The name lookup tries the property keys listed
 * for the lowercased manufacturer, then the "default" key list, then falls back to manufacturer
 * plus model. The identifier is held in memory in sDeviceId and in the default MMKV store under
 * "device_id", so later calls and later launches return the same value.
 */
package com.obmenia.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.tencent.mmkv.MMKV
import java.util.Locale
import java.util.UUID

object DeviceUtil {
    
    private var sDeviceId: String? = null

    /**
     * Property keys are tried in order for each lowercase manufacturer; the "default" list is
     * tried when the manufacturer's keys give nothing.
     */
    private val marketPropertyMap = mapOf<String,Array<String>>(
        "xiaomi" to arrayOf("ro.product.marketname", "ro.product.model", "ro.product.vendor.device", "ro.vendor.product.marketname"),
        "samsung" to arrayOf("ro.config.marketing_name", "ro.product.model", "ro.product.name", "ro.product.device"),
        "huawei" to arrayOf("ro.config.marketing_name", "ro.product.marketname", "ro.config.market_name", "ro.product.model"),
        "oppo" to arrayOf("ro.vendor.oplus.market.name", "ro.product.model", "ro.oplus.market.name", "ro.product.vendor.device"),
        "vivo" to arrayOf("ro.vivo.market.name", "ro.product.model", "ro.product.device"),
        "google" to arrayOf("ro.product.vendor.model", "ro.product.model"),
        "default" to arrayOf("ro.product.marketname", "ro.config.market_name", "ro.product.vendor.model", "ro.product.model", "ro.product.device")
    )

    fun getReadableDeviceName(): String {
        val manufacturer = android.os.Build.MANUFACTURER.lowercase()
        
        getMarketNameFromProperties(manufacturer)?.let {
            return it
        }
        
        getMarketNameFromProperties("default")?.let {
            return it
        }
        
        // Reached only when no listed property gives a non-empty value different from Build.MODEL.
        return "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"
    }

    private fun getMarketNameFromProperties(manufacturer: String): String? {
        // An unknown manufacturer returns null here, so the caller moves on to the "default" list.
        val properties = marketPropertyMap[manufacturer.lowercase(Locale.ENGLISH)] ?: return null
        
        for (property in properties) {
            getSystemProperty(property)?.let {
                // A value equal to Build.MODEL is skipped because the final fallback already shows
                // the model, so a list whose only hits match MODEL yields null.
                if (it.isNotEmpty() && it != android.os.Build.MODEL) {
                    return it
                }
            }
        }
        return null
    }

    private fun getSystemProperty(key: String): String? {
        return try {
            // SystemProperties is reached through reflection, and any exception becomes null, so a
            // missing class or method never reaches the caller.
            val clz = Class.forName("android.os.SystemProperties")
            val method = clz.getMethod("get", String::class.java)
            (method.invoke(null, key) as String).takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Checks in order: the in-memory value, then the MMKV "device_id" entry, then ANDROID_ID. A
     * random UUID is used only when ANDROID_ID is null, and the new value goes into both caches.
     * An empty stored string counts as absent.
     */
    fun getDeviceId(context: Context): String {
        sDeviceId?.let {
            return it
        }
        val deviceIdFromCache = MMKV.defaultMMKV().decodeString("device_id", null)
        if (deviceIdFromCache.isNullOrEmpty().not()) {
            sDeviceId = deviceIdFromCache
            return deviceIdFromCache!!
        }
        val generateDeviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: UUID.randomUUID().toString()
        sDeviceId = generateDeviceId
        MMKV.defaultMMKV().encode("device_id", generateDeviceId)
        return generateDeviceId
    }

    /**
     * Returns the bare language code, except for Chinese, where the lowercased country is
     * appended: zh with CN gives "zh_cn", and zh with TW gives "zh_tw".
     */
    fun getLanguageForApiRequest(): String {
        var language = Locale.getDefault().language
        if (Locale.CHINA.language == language) {
            val country = Locale.getDefault().country
            if (country.isNullOrEmpty().not()) {
                language = "${language}_${country.lowercase(Locale.getDefault())}"
            }
        }
        return language
    }
}
