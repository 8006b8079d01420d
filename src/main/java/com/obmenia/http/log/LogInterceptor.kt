/*
 * An OkHttp interceptor that, when isOpenLog is true, logs each request and its response body
 * through Printer. It uses a LogBuilder preset with BASIC level, INFO priority and a logger
 * writing through LogUtil.d. The body is read ahead into the source's buffer and only copies of it
 * are decoded, so the response handed back still has its full body. Gzip bodies are inflated for
 * logging only, bodies that fail the text sniff are summarized by size, and I/O failures are
 * logged and then rethrown.
 */
package com.obmenia.http.log

import com.obmenia.ktx.extension.unescapeUnicode
import com.obmenia.utils.log.LogUtil
import java.io.EOFException
import java.io.IOException
import java.nio.charset.StandardCharsets
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.platform.Platform
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import okio.GzipSource

class LogInterceptor(private val isOpenLog: Boolean, prettyJsonPrinting: Boolean) : Interceptor {
    private val logBuilder: LogBuilder = LogBuilder()
        .loggable(isOpenLog)
        .level(HttpLoggingInterceptor.Level.BASIC)
        .log(Platform.INFO)
        .logger(LOGGER)
        .prettyJsonPrinting(prettyJsonPrinting)

    fun requestTag(value: String): LogInterceptor {
        logBuilder.requestTag(value)
        return this
    }

    fun responseTag(value: String): LogInterceptor {
        logBuilder.responseTag(value)
        return this
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // With logging off, the request passes through untouched and no body is read or printed.
        if (!isOpenLog) {
            return chain.proceed(request)
        }

        Printer.printJsonRequest(logBuilder, request)
        try {
            val response = chain.proceed(request)
            val responseBody = response.body!!
            val headers = response.headers
            val contentLength = responseBody.contentLength()
            val url = request.url.toString()
            val source = responseBody.source()
            // Buffers the whole body up to end of stream without consuming it, so the bytes stay
            // in source.buffer for whoever reads the response next.
            source.request(Long.MAX_VALUE)
            var buffer = source.buffer
            // Inflates a clone so the original buffer stays as it arrived for the caller; the
            // local buffer is then rebound to the inflated copy for the checks below.
            if ("gzip".equals(headers.get("Content-Encoding"), ignoreCase = true)) {
                Buffer().also { decompressedBuffer ->
                    GzipSource(buffer.clone()).use { decompressedBuffer.writeAll(it) }
                    buffer = decompressedBuffer
                }
            }

            val contentType = responseBody.contentType()
            if (!isProbablyUtf8(buffer)) {
                Printer.printJsonResponse(logBuilder, url, "<-- END HTTP (binary " + buffer.size + "-byte body omitted)")
                return response
            }
            // contentLength is the declared length, and -1 means unknown, so a body of unknown
            // length is still printed. Only a declared 0 reaches the else branch, where the
            // message reads "contentLength: 0-byte".
            if (contentLength != 0L) {
                // Takes the charset from Content-Type, falling back to UTF-8, and reads a clone so
                // the buffer keeps its bytes.
                Printer.printJsonResponse(logBuilder, url, buffer.clone().readString(contentType?.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8).unescapeUnicode())
            } else {
                val size = if (contentLength != -1L) contentLength.toString() + "-byte" else "unknown-length"
                Printer.printJsonResponse(logBuilder, url, "<-- END HTTP (contentLength: $size)")
            }
            return response
        } catch (e: IOException) {
            // Logs the failure under the request URL and then rethrows, so callers still receive
            // the IOException.
            Printer.printJsonResponse(logBuilder, request.url.toString(), e.toString())
            throw e
        }
    }

    /**
     * Copies at most the first 64 bytes and decodes up to 16 code points from that copy. Any
     * control character that is not whitespace, such as NUL, marks the body as binary. Example: a
     * 10-byte ASCII body exhausts the prefix early, leaves the loop and returns true.
     */
    private fun isProbablyUtf8(buffer: Buffer): Boolean {
        try {
            val prefix = Buffer()
            val byteCount = if (buffer.size < 64L) buffer.size else 64L
            buffer.copyTo(prefix, 0, byteCount)
            for (i in 0..15) {
                if (prefix.exhausted()) {
                    break
                }
                val codePoint = prefix.readUtf8CodePoint()
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false
                }
            }
            return true
        } catch (e: EOFException) {
            return false // Truncated UTF-8 sequence.
        }
    }

    companion object {
        /**
         * Ignores the level argument and routes every message to LogUtil.d under the given tag.
         */
        private val LOGGER: Logger = object : Logger {
            override fun log(level: Int, tag: String, msg: String?) {
                LogUtil.d(tag, msg)
            }
        }
    }

}
