package com.obmenia.extension

import okhttp3.OkHttpClient

/**
 * The place for SSL workarounds on the client. OkHttp 4 runs on API 21+ with the platform's TLS
 * and certificate checks, which need no change there, so the builder is returned as it is.
 */
fun OkHttpClient.Builder.fixSslChecker(): OkHttpClient.Builder = this
