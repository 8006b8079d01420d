package com.obmenia.elisi.elisiwrapper.wxapi

/**
 * 微信支付结果
 * @param result 0:支付成功 1:支付失败 2:支付取消
 */
data class WechatPayCompleteEvent(val result: Int, val error: String?) {
    /**
     * Set once from result at construction; result 1 is neither success nor canceled.
     */
    val isSuccess: Boolean = result == 0

    val isCanceled: Boolean = result == 2
}
