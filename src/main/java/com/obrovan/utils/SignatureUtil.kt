package com.obrovan.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.util.Base64
import com.obmenia.utils.log.LogUtil
import java.security.MessageDigest

object SignatureUtil {
    private const val TAG = "SignatureUtil"

    /**
     * The Facebook key hash: Base64 of the SHA-1 of the app's signing certificate.
     */
    fun getKeyHash(context: Context): String? {
        val signature = getSignature(context) ?: return null
        return Base64.encodeToString(digest("SHA-1", signature.toByteArray()), Base64.NO_WRAP)
    }

    /**
     * The SHA-1 fingerprint of the app's signing certificate, as keytool prints it (AB:CD:...).
     */
    fun getSHA1(context: Context): String? {
        val signature = getSignature(context) ?: return null
        return toHex(digest("SHA-1", signature.toByteArray()), ":").uppercase()
    }

    /**
     * SHA-256 of the text's UTF-8 bytes as lower-case hex.
     */
    fun getSHA256(text: String): String? {
        return toHex(digest("SHA-256", text.toByteArray(Charsets.UTF_8)), "")
    }

    private fun toHex(bytes: ByteArray, separator: String): String =
        bytes.joinToString(separator) { (it.toInt() and 0xff).toString(16).padStart(2, '0') }

    private fun digest(algorithm: String, bytes: ByteArray): ByteArray =
        MessageDigest.getInstance(algorithm).digest(bytes)

    @Suppress("DEPRECATION")
    private fun getSignature(context: Context): Signature? {
        return try {
            context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                .signatures?.firstOrNull()
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtil.e(TAG, "[getSignature] error", e)
            null
        }
    }
}
