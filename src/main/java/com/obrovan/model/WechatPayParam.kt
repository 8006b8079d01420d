/*
 * WeChat Pay payment parameters that Gson fills from JSON.
 */
package com.obrovan.model

import com.google.gson.annotations.SerializedName

data class WechatPayParam(
    val appid: String,
    val noncestr: String,
    @SerializedName("package")
    val packageValue: String,
    val partnerid: String,
    val prepayid: String,
    val sign: String,
    val timestamp: String,
    val trade_no: String
)
