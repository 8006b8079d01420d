package com.obrovan.utils;

/**
 * Result callback of an asynchronous call: either onResponse or onError.
 */
public interface ResponseListener<T> {

    void onResponse(T response);

    void onError(String code, String msg, Throwable error);
}
