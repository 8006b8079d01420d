package com.obrovan.web.action

import com.obmenia.iap.IapUtil
import org.json.JSONObject

/**
 * Buys the product named in data {productId, productIdMapping, type}. The page gets true when the
 * purchase is done, or the BusinessException's code and message when it fails.
 */
class BuyProductAction : BaseV2Action<Boolean>("buy_product") {
    override suspend fun executeV2(actionRequester: ActionRequester, raw: JSONObject): Boolean {
        IapUtil.pay(actionRequester.activity, raw.optJSONObject("data") ?: JSONObject())
        return true
    }
}
