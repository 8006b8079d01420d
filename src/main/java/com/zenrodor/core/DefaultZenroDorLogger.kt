/*
 * Logger that forwards each level to LogUtil under a tag carrying the ElisiPush prefix.
 */
package com.zenrodor.core

import com.obmenia.utils.log.LogUtil

class DefaultZenroDorLogger(private val handler: ZenroDorHandler) : ZenroDorLogger {
    override fun i(tag: String, content: String?) {
        // A tag "Reg" becomes "ElisiPush-Reg"; a tag already starting with "ElisiPush" is kept
        // unchanged.
        LogUtil.i(if (!tag.startsWith("ElisiPush")) "ElisiPush-$tag" else tag, content)
    }

    override fun e(tag: String, content: String?, throwable: Throwable?) {
        LogUtil.e(if (!tag.startsWith("ElisiPush")) "ElisiPush-$tag" else tag, content, throwable)
    }

    override fun d(tag: String, content: String?) {
        LogUtil.d(if (!tag.startsWith("ElisiPush")) "ElisiPush-$tag" else tag, content)
    }
}
