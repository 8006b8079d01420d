package com.obmenia.extension

import com.obmenia.bus.RxBus
import com.obmenia.bus.RxSubscriptions
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

/**RxBus发送消息
 **/
fun Any?.postByRx() {
    // A null receiver posts nothing.
    this?.run {
        RxBus.getDefault().post(this)
    }
}

/**
 * Rxbus flow
 */
inline fun <reified T> eventFlow(): Flow<T> {
    return callbackFlow {
        RxBus.getDefault().toObservable(T::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Events are observed on the main thread, which must not wait for the collector,
                // so the channel below has no bound.
                trySend(it)
            }
            .let {
                RxSubscriptions.add(it)
                // Keeps the flow open until the collector cancels, then removes the subscription.
                awaitClose {
                    RxSubscriptions.remove(it)
                }
            }
    }.buffer(Channel.UNLIMITED)
}
