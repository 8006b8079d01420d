/*
 * Exposes an init hook taking the Application and a privacy-display update hook, both no-ops.
 */
package com.obmenia.privacysentry

import android.app.Application

object PrivacySentry {

    fun init(application: Application) {
    }

    fun updatePrivacyShow() {
    }

}
