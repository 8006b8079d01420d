/*
 * Implements the HeyTap push callback interface by logging results through ZenroDorClient's logger
 * under the tag "oppo". Registration results and errors are logged at info level and
 * unregistration at error level. The push status, notification status and push time callbacks are
 * ignored.
 */
package com.zenrodor.oppo

import com.heytap.msp.push.callback.ICallBackResultService
import com.zenrodor.core.ZenroDorClient

class CallBackResultServiceAdapter : ICallBackResultService {

    override fun onRegister(
        responseCode: Int,
        registerID: String?,
        packageName: String?,
        miniPackageName: String?
    ) {
        // Only the response code and register ID reach the log; the package names are dropped.
        ZenroDorClient.handler.logger.i(
            "oppo",
            "[onRegister] responseCode: $responseCode, registerID: $registerID"
        )
    }

    override fun onUnRegister(responseCode: Int, packageName: String?, miniPackageName: String?) {
        ZenroDorClient.handler.logger.e("oppo", "[onUnRegister] responseCode: $responseCode")
    }

    override fun onGetPushStatus(responseCode: Int, status: Int) {

    }

    override fun onGetNotificationStatus(responseCode: Int, status: Int) {

    }

    override fun onError(
        errorCode: Int,
        message: String?,
        packageName: String?,
        miniProgramPkg: String?
    ) {
        ZenroDorClient.handler.logger.i(
            "oppo",
            "[onError] errorCode: $errorCode, message: $message"
        )
    }

    override fun onSetPushTime(responseCode: Int, pushTime: String?) {

    }
}
