package com.obrovan.web.action

import androidx.appcompat.app.AppCompatActivity

/**
 * The side that sent a page message: actions run against its activity and send their replies to
 * the page through resolve.
 */
interface ActionRequester {
    val activity: AppCompatActivity

    fun resolve(msg: String?)
}
