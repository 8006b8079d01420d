/*
 * Keeps one process-wide RxJava CompositeDisposable so subscriptions made anywhere can be
 * collected and cancelled together; add and remove ignore null.
 */
package com.obmenia.bus;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class RxSubscriptions {

    private static final CompositeDisposable SUBSCRIPTIONS = new CompositeDisposable();


    public static boolean isDisposed() {
        return SUBSCRIPTIONS.isDisposed();
    }


    /**
     * 保存订阅后的disposable
     *
     * @param disposable
     */
    public static void add(Disposable disposable) {
        if (disposable != null) {
            SUBSCRIPTIONS.add(disposable);
        }
    }

    /**
     * CompositeDisposable.remove also disposes the item it removes.
     */
    public static void remove(Disposable disposable) {
        if (disposable != null) {
            SUBSCRIPTIONS.remove(disposable);
        }
    }

    public static void clear() {
        SUBSCRIPTIONS.clear();
    }

    /**
     * After this, any later add disposes its argument at once.
     */
    public static void dispose() {
        SUBSCRIPTIONS.dispose();
    }

}
