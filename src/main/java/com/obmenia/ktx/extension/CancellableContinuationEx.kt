/*
 * These resume a coroutine continuation only while it is still active, so a late or second result
 * after cancellation or completion is dropped instead of resuming again.
 */
package com.obmenia.ktx.extension

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

fun <T> CancellableContinuation<T>.resumeSafely(data: T) {
    if (isActive) resume(data)
}

fun <T> CancellableContinuation<T>.resumeWithExceptionSafely(e: Throwable) {
    if (isActive) resumeWithException(e)
}
