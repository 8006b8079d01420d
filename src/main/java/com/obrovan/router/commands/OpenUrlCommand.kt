/*
 * Handles the "open_url" route by opening `WebActivity` with the URI's `url` and `title` query
 * parameters.
 */
package com.obrovan.router.commands

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.obrovan.router.Command
import com.obrovan.widget.StartWebParams
import com.obrovan.widget.WebActivity

/**
 * 打开网页命令.
 *
 * scheme://open_url?title=title&url=http://url
 */
class OpenUrlCommand : Command("open_url", "") {

    override fun exec(context: Context, uri: Uri, bundle: Bundle): Boolean {
        val url = uri.getQueryParameter("url")
        val title = uri.getQueryParameter("title")

        // A missing or empty url returns false, so nothing is opened; title may be null.
        if (TextUtils.isEmpty(url)) return false

        WebActivity.start(context, StartWebParams(url, title))

        return true
    }
}
