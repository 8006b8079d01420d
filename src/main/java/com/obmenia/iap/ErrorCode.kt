/*
 * Failure kinds for the payment flow; IapUtil puts a constant's name into BusinessException.
 */
package com.obmenia.iap

enum class ErrorCode {
    /**
     * 不支持
     */
    NOT_SUPPORTED,
    CANCEL_CHOOSE_PAY_WAY,
    USER_CANCELED,
    UNKNOWN
}
