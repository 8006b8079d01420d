package com.obmenia.elisi.elisiwrapper.wxapi

import cn.authing.guard.social.callback.wechat.WXCallbackActivity

/**
 * 微信登录回调
 */
class WXEntryActivity : WXCallbackActivity()
