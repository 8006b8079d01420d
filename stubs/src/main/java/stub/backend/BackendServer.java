/*
 * Stands in for the app's backend, which cannot be had: the API host behind
 * com.obmenia.http.HttpTask.URL (remote config, event log, widget docs, purchase) and the hosts
 * the web bundles, app-manifest.manifest and the APK are downloaded from. Plain JDK HTTP server on
 * 127.0.0.1. Every answer is computed from the JSON data file and the folder given at start and
 * from what the app sent; events, ticks, receipts and orders are kept in memory.
 *
 * Start: java stub.backend.BackendServer <port> <data.json> <folder>
 * Data file: {"config": {key: string}, "docs": [widget docs], "plans": [{plan_id, hint, price,
 * status}], "wechat": {appid, partnerid, key}}; see stubs/backend-data/data.json.
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BackendServer {

    private final HttpServer server;
    private final File folder;
    private final JsonObject config;
    private final JsonArray docs;
    private final JsonArray plans;
    private final JsonObject wechat;
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> receipts = new ArrayList<>();
    private final List<JsonObject> orders = new ArrayList<>();

    public BackendServer(int port, File dataFile, File folder) throws IOException {
        JsonObject data;
        try (Reader reader = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        config = data.has("config") ? data.getAsJsonObject("config") : new JsonObject();
        docs = data.has("docs") ? data.getAsJsonArray("docs") : new JsonArray();
        plans = data.has("plans") ? data.getAsJsonArray("plans") : new JsonArray();
        wechat = data.has("wechat") ? data.getAsJsonObject("wechat") : new JsonObject();
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port, File dataFile, File folder) throws IOException {
        return new BackendServer(port, dataFile, folder);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: BackendServer <port> <data.json> <folder>");
            System.exit(2);
        }
        BackendServer s = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("backend stand-in on http://127.0.0.1:" + s.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JsonObject> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized List<JsonObject> getReceipts() {
        return new ArrayList<>(receipts);
    }

    public synchronized List<JsonObject> getOrders() {
        return new ArrayList<>(orders);
    }

    /** The doc as it stands now (ticks included), or null. */
    public synchronized JsonObject getDoc(String id) {
        return findById(docs, "id", id);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            System.out.println(method + " " + ex.getRequestURI());
            if (path.startsWith("/api/")) {
                api(ex, method, path);
            } else if ("GET".equals(method)) {
                serveFile(ex, path);
            } else {
                sendText(ex, 405, "method not allowed");
            }
        } catch (RuntimeException e) {
            sendText(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String method, String path) throws IOException {
        Map<String, List<String>> query = parseQuery(ex.getRequestURI().getRawQuery());
        JsonObject body = "POST".equals(method) ? readBody(ex) : new JsonObject();
        String route = method + " " + path;
        if (route.equals("GET /api/config/all")) {
            sendV1(ex, config);
        } else if (route.equals("POST /api/log_event")) {
            logEvents(ex, body);
        } else if (route.equals("GET /api/remote_doc/docs/widget")) {
            widgetDocs(ex, query);
        } else if (route.equals("POST /api/remote_doc/docs/widget/tick")) {
            tick(ex, body);
        } else if (route.startsWith("POST /api/iap/v1/get_plans_and_status/")) {
            planStatus(ex, path.substring("/api/iap/v1/get_plans_and_status/".length()));
        } else if (route.equals("POST /api/iap/v1/purchased")) {
            purchased(ex, body);
        } else if (route.equals("POST /api/payment/pay")) {
            pay(ex, body);
        } else {
            sendText(ex, 404, "not found");
        }
    }

    /** Not V1: LogEventReporter reads {"status":"success"}. */
    private void logEvents(HttpExchange ex, JsonObject body) throws IOException {
        JsonObject answer = new JsonObject();
        JsonElement records = body.get("records");
        if (records == null || !records.isJsonArray() || records.getAsJsonArray().isEmpty()) {
            answer.addProperty("status", "error");
            answer.addProperty("message", "no records");
        } else {
            for (JsonElement record : records.getAsJsonArray()) {
                events.add(record.getAsJsonObject());
            }
            answer.addProperty("status", "success");
            answer.addProperty("count", records.getAsJsonArray().size());
        }
        sendJson(ex, answer);
    }

    private void widgetDocs(HttpExchange ex, Map<String, List<String>> query) throws IOException {
        LocalDate date = parseDate(first(query, "date"));
        if (date == null) {
            sendV1Error(ex, 400, "date required (yyyy-MM-dd)");
            return;
        }
        List<String> types = query.getOrDefault("type", new ArrayList<>());
        boolean unfinishedOnly = "true".equals(first(query, "unfinished_only"));
        JsonArray result = new JsonArray();
        for (JsonElement e : docs) {
            JsonObject doc = e.getAsJsonObject();
            if ((types.isEmpty() || types.contains(str(doc, "docType"))) && isScheduled(doc, date)
                    && !(unfinishedOnly && isFinished(doc, date.toString()))) {
                result.add(doc);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("docs", result);
        sendV1(ex, answer);
    }

    /**
     * startDay/endDay bound every doc (inclusive, open when absent). A task without intervalType is
     * due on its "date"; with one it repeats every "interval" day/week/month/year from startDay; a
     * habit is due every day.
     */
    private static boolean isScheduled(JsonObject doc, LocalDate date) {
        LocalDate start = parseDate(str(doc, "startDay"));
        LocalDate end = parseDate(str(doc, "endDay"));
        if ((start != null && date.isBefore(start)) || (end != null && date.isAfter(end))) {
            return false;
        }
        if ("habit".equals(str(doc, "docType"))) {
            return true;
        }
        String intervalType = str(doc, "intervalType");
        if (intervalType.isEmpty()) {
            return date.toString().equals(str(doc, "date"));
        }
        int interval = doc.has("interval") ? doc.get("interval").getAsInt() : 1;
        if (start == null || interval <= 0) {
            return false;
        }
        switch (intervalType) {
            case "day":
                return ChronoUnit.DAYS.between(start, date) % interval == 0;
            case "week":
                return ChronoUnit.DAYS.between(start, date) % (7L * interval) == 0;
            case "month":
                return date.getDayOfMonth() == start.getDayOfMonth()
                        && ChronoUnit.MONTHS.between(start, date) % interval == 0;
            case "year":
                return date.getDayOfMonth() == start.getDayOfMonth() && date.getMonth() == start.getMonth()
                        && ChronoUnit.YEARS.between(start, date) % interval == 0;
            default:
                return false;
        }
    }

    /** A habit is finished at perDay ticks (default 1), a task once ticked (doneAt set). */
    private static boolean isFinished(JsonObject doc, String date) {
        JsonObject record = record(doc, date, false);
        if (record == null) {
            return false;
        }
        if ("habit".equals(str(doc, "docType"))) {
            int perDay = doc.has("perDay") ? doc.get("perDay").getAsInt() : 1;
            return record.has("value") && record.get("value").getAsInt() >= perDay;
        }
        return record.has("doneAt") && record.get("doneAt").getAsLong() > 0;
    }

    private void tick(HttpExchange ex, JsonObject body) throws IOException {
        JsonObject doc = findById(docs, "id", str(body, "doc_id"));
        LocalDate date = parseDate(str(body, "date"));
        if (doc == null || date == null) {
            sendV1Error(ex, doc == null ? 404 : 400, doc == null ? "doc not found" : "date required (yyyy-MM-dd)");
            return;
        }
        JsonObject record = record(doc, date.toString(), true);
        if ("habit".equals(str(doc, "docType"))) {
            record.addProperty("value", (record.has("value") ? record.get("value").getAsInt() : 0) + 1);
        } else {
            // Seconds: the app reads doneAt with optInt.
            record.addProperty("doneAt", System.currentTimeMillis() / 1000);
        }
        sendV1(ex, doc);
    }

    private void planStatus(HttpExchange ex, String planId) throws IOException {
        JsonObject plan = findById(plans, "plan_id", planId);
        if (plan == null) {
            sendV1Error(ex, 404, "plan not found: " + planId);
            return;
        }
        // Receipts cannot be verified here, so they never mark a plan bought: the status is the
        // data file's ("active" when absent).
        JsonObject answer = new JsonObject();
        answer.addProperty("plan_id", planId);
        answer.addProperty("status", plan.has("status") ? str(plan, "status") : "active");
        answer.addProperty("hint", str(plan, "hint"));
        sendV1(ex, answer);
    }

    private void purchased(HttpExchange ex, JsonObject body) throws IOException {
        JsonElement receipt = body.get("receipt");
        if (receipt == null || !receipt.isJsonObject()) {
            sendV1Error(ex, 400, "receipt required");
            return;
        }
        JsonObject stored = new JsonObject();
        stored.addProperty("store", str(body, "store"));
        stored.add("receipt", receipt);
        receipts.add(stored);
        sendV1(ex, receipt.getAsJsonObject().get("productId"));
    }

    /** WeChat Pay app parameters for the plan, signed with the data file's merchant key (MD5). */
    private void pay(HttpExchange ex, JsonObject body) throws IOException {
        JsonObject plan = findById(plans, "plan_id", str(body, "plan_id"));
        if (plan == null || !"wechat".equals(str(body, "payment_method"))) {
            sendV1Error(ex, plan == null ? 404 : 400, plan == null ? "plan not found" : "unsupported payment_method");
            return;
        }
        String appid = str(wechat, "appid");
        String partnerid = str(wechat, "partnerid");
        String noncestr = UUID.randomUUID().toString().replace("-", "");
        // WeChat Pay issues a real prepayid only from its own unified-order API, but this one is
        // made up from a random UUID, so it has the expected "wx" prefix and a length of 30
        // without WeChat ever having seen the order.
        String prepayid = "wx" + UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String tradeNo = str(plan, "plan_id") + "-" + (orders.size() + 1) + "-" + timestamp;
        String toSign = "appid=" + appid + "&noncestr=" + noncestr + "&package=Sign=WXPay&partnerid=" + partnerid
                + "&prepayid=" + prepayid + "&timestamp=" + timestamp + "&key=" + str(wechat, "key");
        JsonObject answer = new JsonObject();
        answer.addProperty("appid", appid);
        answer.addProperty("noncestr", noncestr);
        answer.addProperty("package", "Sign=WXPay");
        answer.addProperty("partnerid", partnerid);
        answer.addProperty("prepayid", prepayid);
        answer.addProperty("sign", md5(toSign.getBytes(StandardCharsets.UTF_8)).toUpperCase());
        answer.addProperty("timestamp", timestamp);
        answer.addProperty("trade_no", tradeNo);
        JsonObject order = answer.deepCopy();
        order.addProperty("plan_id", str(plan, "plan_id"));
        order.addProperty("price", str(plan, "price"));
        orders.add(order);
        sendV1(ex, answer);
    }

    /** /native-manifest.txt names the newest bundle zip; any other path is a file of the folder. */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        if (path.equals("/native-manifest.txt")) {
            String newest = null;
            File[] files = folder.listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (f.getName().endsWith(".zip") && f.getName().split("\\.").length == 3
                        && (newest == null || bundleOrder(f.getName()) > bundleOrder(newest))) {
                    newest = f.getName();
                }
            }
            if (newest == null) {
                sendText(ex, 404, "no bundle zip");
            } else {
                sendText(ex, 200, newest);
            }
            return;
        }
        File file = new File(folder, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
            sendText(ex, 404, "not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        // The downloader resumes with "Range: bytes=<n>-".
        String range = ex.getRequestHeaders().getFirst("Range");
        long from = 0;
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
        }
        if (from > 0 && from < bytes.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            send(ex, 206, Arrays.copyOfRange(bytes, (int) from, bytes.length));
        } else {
            send(ex, 200, bytes);
        }
    }

    /** As the app orders bundle versions: the number after the first "_" of the middle part. */
    private static long bundleOrder(String zipName) {
        String[] parts = zipName.split("\\.")[1].split("_");
        try {
            return parts.length > 1 ? Long.parseLong(parts[1]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".js")) return "application/javascript; charset=utf-8";
        return "text/plain; charset=utf-8";
    }

    // ---- helpers ----

    private static JsonObject record(JsonObject doc, String date, boolean create) {
        if (!doc.has("records") || !doc.get("records").isJsonObject()) {
            if (!create) return null;
            doc.add("records", new JsonObject());
        }
        JsonObject records = doc.getAsJsonObject("records");
        if (!records.has(date) && create) {
            records.add(date, new JsonObject());
        }
        return records.has(date) ? records.getAsJsonObject(date) : null;
    }

    private static JsonObject findById(JsonArray array, String key, String id) {
        for (JsonElement e : array) {
            if (id != null && !id.isEmpty() && id.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static LocalDate parseDate(String s) {
        try {
            return s == null || s.isEmpty() ? null : LocalDate.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return map;
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            JsonElement e = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The V1 envelope HttpTask parses: code 200 and the payload in "result". */
    private static void sendV1(HttpExchange ex, JsonElement result) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 200);
        answer.addProperty("message", "ok");
        answer.add("result", result == null ? JsonNull.INSTANCE : result);
        sendJson(ex, answer);
    }

    private static void sendV1Error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        answer.add("result", JsonNull.INSTANCE);
        sendJson(ex, answer);
    }

    private static void sendJson(HttpExchange ex, JsonObject json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
