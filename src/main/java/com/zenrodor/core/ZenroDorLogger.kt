/*
 * Logging contract with info, error and debug levels, where errors may carry a throwable.
 */
package com.zenrodor.core

interface ZenroDorLogger {
    fun i(tag: String, content: String?)

    fun e(tag: String, content: String?, throwable: Throwable? = null)

    fun d(tag: String, content: String?)
}
