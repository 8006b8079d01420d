package com.obrovan.widget

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import com.obmenia.utils.log.LogUtil
import com.obrovan.app.ActivityRequests

/**
 * Serves the page's <input type="file">: opens the system picker the page asks for and hands the
 * picked files back to the WebView.
 */
class WebFileChooser(private val activity: Activity) {

    private var filePathCallback: ValueCallback<Array<Uri?>?>? = null

    fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri?>?>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        if (filePathCallback == null || fileChooserParams == null) {
            return false
        }
        // The WebView allows one open chooser; an earlier one still waiting is cancelled.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        return try {
            activity.startActivityForResult(
                fileChooserParams.createIntent(),
                ActivityRequests.REQUEST_CODE_FOR_WEB_FILE_CHOOSER
            )
            true
        } catch (e: ActivityNotFoundException) {
            LogUtil.e(TAG, "[onShowFileChooser] no picker", e)
            this.filePathCallback = null
            false
        }
    }

    /**
     * Returns true when the result was the chooser's and has been handed to the WebView.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != ActivityRequests.REQUEST_CODE_FOR_WEB_FILE_CHOOSER) {
            return false
        }
        filePathCallback?.onReceiveValue(FileChooserParams.parseResult(resultCode, data))
        filePathCallback = null
        return true
    }

    private companion object {
        const val TAG = "WebFileChooser"
    }
}
