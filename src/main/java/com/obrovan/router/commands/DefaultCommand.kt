package com.obrovan.router.commands

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.obmenia.utils.AppContext
import com.obrovan.MainActivity
import com.obrovan.router.Command

/**
 * 默认命令.
 *
 * scheme://{mode}?params
 */
class DefaultCommand : Command("", "") {
    companion object {
        const val EXTRA_STR_QUERY = "elisiapp_query"
    }

    override fun exec(context: Context, uri: Uri, bundle: Bundle): Boolean {
        val mode = uri.getHost()
        val query = uri.getQuery()

        // If either the mode or the query is missing or empty, it returns false and launches
        // nothing.
        if (TextUtils.isEmpty(mode) || TextUtils.isEmpty(query)) return false
        val intent = Intent(AppContext.getContext(), MainActivity::class.java)
        intent.putExtra(EXTRA_STR_QUERY, "mode=$mode&$query")
        // The flag is needed because the activity is started from the application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppContext.getContext().startActivity(intent)

        return true
    }
}
