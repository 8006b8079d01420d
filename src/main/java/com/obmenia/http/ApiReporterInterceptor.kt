package com.obmenia.http

import okhttp3.Interceptor
import okhttp3.Response

/**
 * API reporting hook of HttpTask. Reporting is off (HttpTask REPORT_ENABLE = false), so requests
 * pass straight through.
 */
class ApiReporterInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request())
    }
}
