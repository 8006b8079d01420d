/*
 * Turns the callbacks of HttpTask into suspend calls. The no-argument callOrThrow resumes with the
 * result or throws BusinessException, and the retrying overload repeats it after a one-second
 * pause.
 */
package com.obmenia.http

import com.obmenia.ktx.extension.resumeSafely
import com.obmenia.ktx.extension.resumeWithExceptionSafely
import com.obmenia.utils.BusinessException
import com.obmenia.utils.log.LogUtil
import com.obrovan.utils.ResponseListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * retryCount counts extra attempts, so 2 allows up to three calls. Only BusinessException is
 * retried, and the last one is rethrown.
 */
suspend fun <T> HttpTask<T>.callOrThrow(
    retryCount: Int = 0
): T {
    var totalCount = retryCount
    var result: T
    val waitingTime = 1000L
    while (true) {
        try {
            // With no arguments, Kotlin resolves this call to the overload below, not to this
            // function.
            result = this.callOrThrow()
            break
        } catch (e: BusinessException) {
            if (totalCount <= 0) {
                throw e
            }
            LogUtil.e(
                HttpTask.RESPONSE_TAG,
                "error, remain retryCount ${totalCount--}, " +
                        "delay ${waitingTime}ms to retry",
                e
            )
            delay(waitingTime) //等待1000ms重试一次
        }
    }
    return result
}

suspend fun <T> HttpTask<T>.callOrThrow(
): T = suspendCancellableCoroutine {
    // Overwrites any listener already on the task; error callbacks become a BusinessException with
    // the same code and message.
    this.responseListener = object : ResponseListener<T> {
        override fun onResponse(response: T) {
            it.resumeSafely(response)
        }

        override fun onError(code: String, errorMsg: String, e: Throwable?) {
            it.resumeWithExceptionSafely(BusinessException(code, errorMsg))
        }
    }
    this.execute()
}
