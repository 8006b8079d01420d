/*
 * Signs the user in with WeChat through the Authing SDK and answers the requester with a
 * "social_sign_in" JSON message that carries either the ID token or the error code and message.
 * execute initialises Authing with the EOIDC protocol and starts the login, and its callback goes
 * to onResponse. onResponse sends code 200 to onSuccess, drops code 666 without any reply, and
 * sends every other code to onError.
 */
package com.obrovan.web.action

import cn.authing.guard.Authing
import cn.authing.guard.data.UserInfo
import cn.authing.guard.social.handler.Wechat
import com.obmenia.utils.log.LogUtil
import org.json.JSONObject

class WechatSignAction : Action("wechat_sigin_in") {
    private val tag = "WechatSignAction"
    private val providerId = "wechat.com"
    override fun execute(actionRequester: ActionRequester, data: JSONObject) {
        // Authing is initialised on every call, before the login starts, using the application
        // context.
        Authing.init(actionRequester.activity.applicationContext, "YOUR_AUTHING_APP_ID")
        Authing.setAuthProtocol(Authing.AuthProtocol.EOIDC)

        LogUtil.i(tag, "[execute] start")
        val wechat = Wechat()
        wechat.login(actionRequester.activity.applicationContext, null) { code, message, userInfo ->
            onResponse(actionRequester, code, message, userInfo)
        }
    }

    private fun onResponse(actionRequester: ActionRequester, code: Int, message: String?, userInfo: UserInfo?) {
        LogUtil.i(tag, "[onResponse] code: $code, message: $message, userInfo: $userInfo")
        when (code) {
            // userInfo is asserted non-null on code 200, so a null value there throws instead of
            // resolving.
            200 -> onSuccess(actionRequester, userInfo!!)
            666 -> { }
            else -> onError(actionRequester, code, message)
        }
    }

    private fun onSuccess(actionRequester: ActionRequester,userInfo: UserInfo) {
        val actualResult = JSONObject()
        actualResult.put("action", "social_sign_in")
        val actualDataObj = JSONObject()
        actualDataObj.put("providerId", providerId)
        actualDataObj.put("accessToken", userInfo.idToken)
        actualResult.put("data", actualDataObj)
        actionRequester.resolve(actualResult.toString())
    }

    private fun onError(actionRequester: ActionRequester,errorCode: Int, errorMsg: String?) {
        val errorResult = JSONObject()
        errorResult.put("action", "social_sign_in")
        val errorData = JSONObject()
        errorData.put("providerId", providerId)
        errorData.put("error", true)
        errorData.put("error_code", errorCode)
        errorData.put("reason_readable", errorMsg)
        errorResult.put("data", errorData)
        actionRequester.resolve(errorResult.toString())
    }
}
