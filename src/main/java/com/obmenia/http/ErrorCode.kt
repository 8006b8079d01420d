/*
 * Classifies request failures as either network-level or HTTP-level errors.
 */
package com.obmenia.http

enum class ErrorCode {
    /**
     * 网络异常
     */
    NETWORK_ERROR,

    /**
     * HTTP异常
     */
    HTTP_ERROR,
}
