/*
 * Saves an image that the page points to into the device's media store. execute reads data.url
 * and, on an IO-dispatcher coroutine, parseImage turns a data URL or an http(s) URL into a Bitmap.
 * The bitmap is then saved and a toast confirms it. parseImage turns its failures into
 * BusinessException, so onFailure shows their code and message; any other throwable is rethrown.
 */
package com.obrovan.web.action

import android.graphics.Bitmap
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.utils.BitmapUtil
import com.obmenia.utils.BusinessException
import com.obmenia.utils.ToastHelper
import com.bumptech.glide.Glide
import com.obrovan.app.StorageUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class SaveImageAction : Action("save_image") {
    override fun execute(actionRequester: ActionRequester, raw: JSONObject) {
        val data = raw.optJSONObject("data")
        // Returns without doing anything when there is no data object.
        val url = data?.optString("url") ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // Only parseImage is guarded; saveImageToMedia in onSuccess runs outside runCatching.
            kotlin.runCatching {
                parseImage(actionRequester, url)
            }.onSuccess {
                StorageUtil.saveImageToMedia(actionRequester.activity.contentResolver, it)
                ToastHelper.show(R.string.picture_has_been_saved_gallery)
            }.onFailure {
                when (it) {
                    is BusinessException -> ToastHelper.show("${it.code} ${it.message}")
                    else -> throw it
                }
            }
        }
    }

    private fun parseImage(actionRequester: ActionRequester, url: String): Bitmap {
        return try {
            // "data" matches data URLs, and "http" also matches https.
            when {
                // The Bitmap is the first element of the returned pair.
                url.startsWith("data") -> BitmapUtil.createFromBase64Url(url).first
                url.startsWith("http") -> downloadImage(actionRequester, url)
                else -> throw BusinessException(null, "unsupported data format")
            }
        } catch (e: BusinessException) {
            throw e
        } catch (e: Exception) {
            // Every other exception becomes a BusinessException with a null code that keeps the
            // original message.
            throw BusinessException(null, e.message)
        }
    }

    // Blocks until Glide has loaded the bitmap; call off the main thread.
    private fun downloadImage(actionRequester: ActionRequester, url: String): Bitmap {
        return Glide.with(actionRequester.activity)
            .asBitmap()
            .load(url)
            .submit().get()
    }
}
