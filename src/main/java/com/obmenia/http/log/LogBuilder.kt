/*
 * Holds HTTP logging settings as mutable fields, with chained setters that each return the same
 * instance so a caller can configure it in one expression. getTag picks the request or response
 * tag by direction. Header changes go into one shared Headers.Builder, and getHeaders builds a
 * snapshot from it.
 */
package com.obmenia.http.log

import okhttp3.Headers
import okhttp3.internal.platform.Platform
import okhttp3.logging.HttpLoggingInterceptor

class LogBuilder {

    /**
     * Must stay non-null: getHeaders and addHeader dereference it with !!, so assigning null makes
     * both throw.
     */
    var builder: Headers.Builder? = Headers.Builder()
    var level: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.BASIC
    var tag: String = "LogBuilder"
    private var requestTag: String = "request"
    private var responseTag: String = "response"
    private var isDebug: Boolean = false
    var type: Int = Platform.INFO
    var logger: Logger? = null
    /**
     * 格式化json请求
     */
    var prettyJsonPrinting = true


    /**
     * true selects requestTag and false selects responseTag; both default to "request" and
     * "response" until the setters below change them.
     */
    fun getTag(isRequest: Boolean): String {
        return if (isRequest) requestTag else responseTag
    }

    fun getHeaders(): Headers {
        return builder!!.build()
    }

    fun addHeader(name: String, value: String): LogBuilder {
        // set, unlike add, first removes every earlier value for the name, so calling twice with
        // one name keeps only the last value.
        builder!!.set(name, value)
        return this
    }


    /**
     * Change the level at which this interceptor logs.
     */
    fun level(level: HttpLoggingInterceptor.Level): LogBuilder {
        this.level = level
        return this
    }

    fun tag(tag: String): LogBuilder {
        this.tag = tag
        return this
    }

    fun requestTag(tag: String): LogBuilder {
        requestTag = tag
        return this
    }

    fun responseTag(tag: String): LogBuilder {
        responseTag = tag
        return this
    }

    fun loggable(isDebug: Boolean): LogBuilder {
        this.isDebug = isDebug
        return this
    }

    fun log(type: Int): LogBuilder {
        this.type = type
        return this
    }


    fun logger(logger: Logger?): LogBuilder {
        this.logger = logger
        return this
    }

    fun prettyJsonPrinting(prettyJsonPrinting: Boolean): LogBuilder {
        this.prettyJsonPrinting = prettyJsonPrinting
        return this
    }

}
