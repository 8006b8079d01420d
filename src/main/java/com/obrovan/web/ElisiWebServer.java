/*
 * Serves one web bundle version over HTTP on the loopback address. startIfNeededAsync queues a
 * start on a single-thread executor. start picks the version directory and its index file, binds
 * the socket and publishes the shared volatile state, with mServerSocket written last. A daemon
 * thread then accepts connections and passes each one to the request pool. There, handle parses
 * the request line, maps the path with findFile and writes headers and body, closing the
 * connection after one response.
 */
package com.obrovan.web;

import android.text.TextUtils;

import com.obmenia.utils.AppContext;
import com.obmenia.utils.PreferenceUtil;
import com.obmenia.utils.log.LogUtil;
import com.obrovan.app.Constants;
import com.obrovan.uprade.WebVersionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A local HTTP server on 127.0.0.1 that serves the files of the current web bundle version
 * (WebVersionManager.SERVER_DIR/&lt;version&gt;). The version is fixed when the server starts, so
 * a newly downloaded bundle is served from the next process start on.
 */
public class ElisiWebServer {
    /**
     * Also the name of every thread made by newDaemonThread.
     */
    private static final String TAG = "ElisiWebServer";
    /**
     * Loopback binding keeps the server reachable only from this device; the same host goes into
     * mUrl.
     */
    private static final String HOST = "127.0.0.1";

    /**
     * The debug web URL set on the debug screen, ending in "/"; null when none is set.
     */
    public static final String WEB_DEBUG_URL = readDebugUrl();

    /**
     * Class initialisation runs readDebugUrl before this, so AppContext must already hold the
     * Application when the class is first used.
     */
    private static final ElisiWebServer INSTANCE = new ElisiWebServer();

    /**
     * Keys are lower-case extensions without the dot. The map is filled once in the static block
     * and only read afterwards, including by request threads.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("mjs", "application/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("map", "application/json");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("manifest", "text/plain");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("ico", "image/x-icon");
        MIME_TYPES.put("woff", "font/woff");
        MIME_TYPES.put("woff2", "font/woff2");
        MIME_TYPES.put("ttf", "font/ttf");
        MIME_TYPES.put("wasm", "application/wasm");
        MIME_TYPES.put("mp3", "audio/mpeg");
    }

    /**
     * Each startIfNeededAsync call ends in onSuccess or onFail; onTrackMsg carries progress text
     * before that.
     */
    public interface StartCallback {
        void onSuccess(boolean newServer, String url);

        void onFail(Throwable error);

        void onTrackMsg(String msg);
    }

    /**
     * Starts run here one after another; requests are answered on their own threads.
     */
    private final ExecutorService mStartExecutor =
            Executors.newSingleThreadExecutor(ElisiWebServer::newDaemonThread);
    /**
     * One thread per concurrent connection, with idle threads reused.
     */
    private final ExecutorService mRequestExecutor =
            Executors.newCachedThreadPool(ElisiWebServer::newDaemonThread);

    /**
     * start sets these together with mServerSocket last, so a thread that sees a non-null socket
     * through isRunning also sees the version, index and url.
     */
    private volatile ServerSocket mServerSocket;
    private volatile File mVersionDir;
    private volatile String mCurrentVersion;
    private volatile String mIndexFileName;
    private volatile String mUrl;

    private ElisiWebServer() {
    }

    /**
     * Daemon threads, so the server never keeps the process alive on its own.
     */
    private static Thread newDaemonThread(Runnable runnable) {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    }

    public static ElisiWebServer getInstance() {
        return INSTANCE;
    }

    /**
     * Appends a slash when missing, e.g. "a/b" becomes "a/b/"; an empty or absent setting gives
     * null.
     */
    private static String readDebugUrl() {
        String url = PreferenceUtil.open(AppContext.getAppContext()).getString("elis_url");
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Starts the server unless it is running, on a background thread. The callback comes on that
     * thread: onSuccess(newServer, url) with a url that has no trailing slash, or onFail.
     */
    public void startIfNeededAsync(StartCallback callback) {
        // The single-thread executor runs starts in order, so a second call waits and then finds
        // the first server running instead of binding again.
        mStartExecutor.execute(() -> {
            if (isRunning()) {
                callback.onTrackMsg("server already running, version: " + mCurrentVersion);
                callback.onSuccess(false, mUrl);
                return;
            }
            try {
                start(callback);
            } catch (Throwable e) {
                // Also errors, e.g. a web bundle that cannot be unpacked fails its manager's init.
                LogUtil.e(TAG, "[startIfNeededAsync] start failed", e);
                callback.onFail(e);
                return;
            }
            callback.onSuccess(true, mUrl);
        });
    }

    private void start(StartCallback callback) throws IOException {
        String version = WebVersionManager.INSTANCE.getCurrentVersion();
        File versionDir = new File(WebVersionManager.INSTANCE.getSERVER_DIR(), version);
        String indexFileName = findIndexFileName(versionDir);
        // Checked before binding, so a bundle without an index opens no socket and leaves the
        // earlier state untouched.
        if (indexFileName == null) {
            throw new IOException("no index file in " + versionDir);
        }
        callback.onTrackMsg("server start, version: " + version + ", index: " + indexFileName);

        // The fields are assigned only after binding succeeds; a bind failure throws before any of
        // them change.
        ServerSocket serverSocket = openServerSocket();
        mVersionDir = versionDir;
        mCurrentVersion = version;
        mIndexFileName = indexFileName;
        mUrl = "http://" + HOST + ":" + serverSocket.getLocalPort();
        // Written last so isRunning turns true only once the other fields are in place.
        mServerSocket = serverSocket;

        // Accepting runs on its own thread so the start executor is free to report success.
        newDaemonThread(() -> acceptLoop(serverSocket)).start();
        LogUtil.i(TAG, "[start] serving %s at %s", versionDir, mUrl);
        callback.onTrackMsg("server started: " + mUrl);
    }

    /**
     * The page's storage belongs to its origin, so the same port is used on every start while it
     * is free; any free port otherwise.
     */
    private ServerSocket openServerSocket() throws IOException {
        InetAddress address = InetAddress.getByName(HOST);
        try {
            // 50 is the queue length for connections not yet accepted.
            return new ServerSocket(Constants.DEBUG_WEB_PORT, 50, address);
        } catch (BindException e) {
            LogUtil.w(TAG, "[openServerSocket] port %d in use: %s", Constants.DEBUG_WEB_PORT, e);
            // Port 0 lets the system choose; getLocalPort in start puts that port into mUrl, so
            // the page gets a different origin on this run.
            return new ServerSocket(0, 50, address);
        }
    }

    /**
     * An exact "index.html" wins wherever it appears; otherwise the first listed name containing
     * it, in listFiles order.
     */
    private static String findIndexFileName(File versionDir) {
        File[] files = versionDir.listFiles();
        // listFiles gives null when the directory is missing or is not a directory.
        if (files == null) {
            return null;
        }
        String found = null;
        for (File file : files) {
            if ("index.html".equals(file.getName())) {
                return file.getName();
            }
            if (found == null && file.getName().contains("index.html")) {
                found = file.getName();
            }
        }
        return found;
    }

    private void acceptLoop(ServerSocket serverSocket) {
        // After an accept error the socket is closed and the loop ends; isRunning then reports
        // false, so the next startIfNeededAsync starts a new server.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                mRequestExecutor.execute(() -> handle(socket));
            } catch (IOException e) {
                LogUtil.e(TAG, "[acceptLoop] stopped", e);
                closeQuietly(serverSocket);
            }
        }
    }

    private void handle(Socket socket) {
        // The socket closes after each response, matching the "Connection: close" header.
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            // The headers are read and not used.
            String line;
            // Stops at the blank line that ends the headers, or at end of stream.
            do {
                line = reader.readLine();
            } while (line != null && !line.isEmpty());

            OutputStream out = s.getOutputStream();
            // "GET /js/app.js?v=2 HTTP/1.1" gives method, target and version; the version is not
            // checked.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                writeStatus(out, 400, "Bad Request");
                return;
            }
            String method = parts[0];
            // HEAD gets the same headers as GET; the body is only written for GET.
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                writeStatus(out, 405, "Method Not Allowed");
                return;
            }
            File file = findFile(parts[1]);
            if (file == null) {
                writeStatus(out, 404, "Not Found");
                return;
            }
            String type = getMimeType(file.getName());
            // E.g. "app.js" becomes "application/javascript; charset=utf-8", and ".map" files get
            // the charset through the json suffix; images and fonts do not.
            if (type.startsWith("text/") || type.endsWith("javascript") || type.endsWith("json")) {
                type += "; charset=utf-8";
            }
            // Content-Length is the file's size on disk, and no-cache makes the WebView revalidate
            // each request.
            String header = "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: " + type + "\r\n"
                    + "Content-Length: " + file.length() + "\r\n"
                    + "Cache-Control: no-cache\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(header.getBytes(StandardCharsets.ISO_8859_1));
            if ("GET".equals(method)) {
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            LogUtil.e(TAG, "[handle] error", e);
        }
    }

    private static void writeStatus(OutputStream out, int code, String reason) throws IOException {
        // The body repeats the status, e.g. "404 Not Found"; its length is counted in UTF-8 bytes.
        byte[] body = (code + " " + reason).getBytes(StandardCharsets.UTF_8);
        String header = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * Maps a request path (query and fragment ignored) to a file of the served version: "/" is
     * the index file. Returns null for a missing file or a path outside the version directory.
     */
    File findFile(String requestPath) {
        // Read once into a local so the whole lookup uses one directory.
        File versionDir = mVersionDir;
        if (versionDir == null || requestPath == null) {
            return null;
        }
        String path = requestPath;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        try {
            // A literal '+' becomes %2B first, so it stays a plus instead of a space:
            // "/a+b%20c.js" decodes to "/a+b c.js". A malformed escape such as "%zz" throws and
            // gives null.
            path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
        // Leading slashes are removed so the path resolves inside versionDir, e.g. "//x" becomes
        // "x".
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        // "/" and "/?q=1" both reduce to "" and get the index file.
        File file = new File(versionDir, path.isEmpty() ? mIndexFileName : path);
        try {
            // The trailing separator stops a sibling such as "v1-old" from matching the prefix of
            // "v1". Canonical paths resolve ".." and links, so "/../other/x" lands outside and
            // returns null. Directories fail isFile.
            String dirPath = versionDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(dirPath) || !file.isFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // "Logo.PNG" gives "png"; "README" gives "" and "a.tar.gz" gives "gz", both falling back
        // to application/octet-stream.
        String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        String type = MIME_TYPES.get(ext);
        return type == null ? "application/octet-stream" : type;
    }

    private static void closeQuietly(ServerSocket serverSocket) {
        // A close error is ignored because the socket is being abandoned either way.
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    public boolean isRunning() {
        // Read into a local so the null check and isClosed see the same socket.
        ServerSocket serverSocket = mServerSocket;
        return serverSocket != null && !serverSocket.isClosed();
    }

    /**
     * The version being served, or null before the server has started.
     */
    public String getCurrentVersion() {
        return mCurrentVersion;
    }

    public String getIndexFileName() {
        // Null before the first successful start.
        return mIndexFileName;
    }

    /**
     * The server's origin, e.g. http://127.0.0.1:8501 (no trailing slash), or null before start.
     */
    public String getUrl() {
        return mUrl;
    }
}
