package com.obmenia.downloader.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnUtils {

    private static final int CONNECT_TIMEOUT_MS = 15 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;

    /**
     * Opens (without connecting) a connection to url. Callers set redirects, headers and connect.
     */
    public static HttpURLConnection buildConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // Lengths and ranges are checked against the bytes on disk, so no transparent gzip.
        conn.setRequestProperty("Accept-Encoding", "identity");
        return conn;
    }

    public static void disconnect(HttpURLConnection conn) {
        if (conn != null) {
            conn.disconnect();
        }
    }
}
