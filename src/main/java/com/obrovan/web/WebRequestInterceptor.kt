package com.obrovan.web

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.FileInputStream

/**
 * Answers the WebView's GET requests to the local server straight from the served version's
 * files, without the round trip through the socket. Anything else (other hosts, missing files)
 * returns null and goes to the network, where the server answers for itself.
 */
class WebRequestInterceptor {

    fun shouldInterceptRequest(request: WebResourceRequest, indexFileName: String?): WebResourceResponse? {
        val server = ElisiWebServer.getInstance()
        val home = Uri.parse(server.url ?: return null)
        val url = request.url
        if (request.method != "GET" || url.host != home.host || url.port != home.port) {
            return null
        }
        val path = url.encodedPath.orEmpty()
        val file = server.findFile(if (path.trim('/').isEmpty()) "/$indexFileName" else path) ?: return null
        return WebResourceResponse(
            ElisiWebServer.getMimeType(file.name),
            "utf-8",
            200,
            "OK",
            mapOf("Cache-Control" to "no-cache"),
            FileInputStream(file)
        )
    }
}
