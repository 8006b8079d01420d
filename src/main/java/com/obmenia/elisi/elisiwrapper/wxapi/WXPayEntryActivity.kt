/*
 * Receives WeChat pay results. onCreate builds the API and passes it the launching intent, and
 * onNewIntent passes later intents. The SDK then calls onResp, which turns the error code into a
 * WechatPayCompleteEvent posted on RxBus.
 */
package com.obmenia.elisi.elisiwrapper.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.obmenia.extension.postByRx
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Set in onCreate; onNewIntent relies on onCreate having run first.
     */
    private lateinit var wapi: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        wapi.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        wapi.handleIntent(intent, this) // 记得必须要调用，否则无法得知支付结果
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(pBaseResp: BaseResp?) {
        pBaseResp as PayResp
        val ext = pBaseResp.extData
        if (pBaseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // errCode 0 becomes result 0 (success), -1 becomes 1 (failure), and any other code,
            // such as -2, becomes 2, which the event reads as canceled.
            if (pBaseResp.errCode == 0) {
                if (ext == "ServiceType") {
                } else if (ext == "OrderType") {
                }
                WechatPayCompleteEvent(0, null).postByRx()
            } else if (pBaseResp.errCode == -1)
                WechatPayCompleteEvent(1, pBaseResp.errStr).postByRx()
            else
                WechatPayCompleteEvent(2, pBaseResp.errStr).postByRx()
            // Only pay-type responses close the activity; other types leave it open.
            finish()
        }
    }
}
