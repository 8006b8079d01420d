/*
 * A closed set of payment channels, so IapUtil's when over it needs no else branch.
 */
package com.obmenia.iap

sealed class PayWay {
    object WeChat : PayWay()

    object GooglePlay : PayWay()
}
