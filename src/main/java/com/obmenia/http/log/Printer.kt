/*
 * Builds the log text for one request or response and sends it through log, which picks the
 * builder's logger (or Logger.DEFAULT) and the tag for that direction. Both print functions pass
 * body text through format, which pretty-prints JSON only when the builder's prettyJsonPrinting is
 * set and otherwise returns the text unchanged.
 */
package com.obmenia.http.log

import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Formats what LogInterceptor logs and hands it to the builder's logger under the request or
 * response tag.
 */
object Printer {
    /**
     * Spaces per nesting level when pretty-printing, so {"a":1} is logged as "{", then "   \"a\":
     * 1", then "}" on three lines.
     */
    private const val JSON_INDENT = 3

    fun printJsonRequest(builder: LogBuilder, request: Request) {
        val sb = StringBuilder("--> ${request.method} ${request.url}")
        // Headers (the token among them) only at the HEADERS and BODY levels.
        if (builder.level == HttpLoggingInterceptor.Level.HEADERS || builder.level == HttpLoggingInterceptor.Level.BODY) {
            sb.append("\n").append(request.headers.toString().trimEnd())
        }
        val body = request.body
        // Multipart bodies are never written out; only their part count is logged, e.g.
        // "(multipart body omitted, 2 parts)".
        if (body is MultipartBody) {
            sb.append("\n(multipart body omitted, ${body.parts.size} parts)")
        } else if (body != null) {
            // The body is written into a fresh Buffer and read back as UTF-8 to get its text for
            // the log.
            val buffer = Buffer()
            body.writeTo(buffer)
            sb.append("\n").append(format(builder, buffer.readUtf8()))
        }
        log(builder, true, sb.toString())
    }

    fun printJsonResponse(builder: LogBuilder, url: String, body: String) {
        log(builder, false, "<-- $url\n${format(builder, body)}")
    }

    private fun format(builder: LogBuilder, text: String): String {
        if (!builder.prettyJsonPrinting) {
            return text
        }
        return try {
            when {
                // Leading whitespace is skipped only for the check; the parser still gets the
                // whole text.
                text.trimStart().startsWith("{") -> JSONObject(text).toString(JSON_INDENT)
                text.trimStart().startsWith("[") -> JSONArray(text).toString(JSON_INDENT)
                else -> text
            }
        } catch (e: JSONException) {
            text
        }
    }

    /**
     * isRequest picks the request tag or the response tag from the builder.
     */
    private fun log(builder: LogBuilder, isRequest: Boolean, msg: String) {
        (builder.logger ?: Logger.DEFAULT).log(builder.type, builder.getTag(isRequest), msg)
    }
}
