// Stands in for the document server behind PritenixService: documents, images, PDFs, login, permissions, devices.
package com.pritenix.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

    /** A device as registered through POST /v3/devices/{id}.json. */
    public record Device(String id, String pushToken, String deviceType, List<String> permissions, String lang, String createdAt) {}

    private record Reply(int status, String type, byte[] body) {}

    private static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final String JSON = "application/json; charset=utf-8", JPEG = "image/jpeg";
    private static final Pattern PAGE = Pattern.compile("/v3/published_documents/(\\d+)/page/(\\d+)\\.jpg"),
            FEATURE = Pattern.compile("/v3/published_documents/(\\d+)/feature\\.jpg"),
            PDF = Pattern.compile("/v3/published_documents/(\\d+)\\.pdf"),
            DEVICE = Pattern.compile("/v3/devices/([^/]+)\\.json"),
            DIM = Pattern.compile("(\\d+)x(\\d+)");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path data;
    private final Map<String, String> userTokens = new ConcurrentHashMap<>();
    private final Map<String, String> downloadTokens = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    private final SecureRandom random = new SecureRandom();
    private volatile boolean log;

    private StubServer(HttpServer server, ExecutorService executor, Path data) {
        this.server = server;
        this.executor = executor;
        this.data = data;
    }

    /** Serves dataDir on 127.0.0.1:port (0 picks a free port). */
    public static StubServer start(int port, Path dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        StubServer stub = new StubServer(http, executor, dataDir);
        http.createContext("/", stub::handle);
        http.setExecutor(executor);
        http.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public List<Device> devices() {
        synchronized (devices) {
            return new ArrayList<>(devices.values());
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, Paths.get(args.length > 1 ? args[1] : "stubs/server/data"));
        stub.log = true;
        System.out.println("Document server on http://127.0.0.1:" + stub.port() + " serving " + stub.data.toAbsolutePath());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (Refused e) {
            reply = json(e.status, error(e.getMessage()));
        } catch (Exception e) {
            reply = json(500, error(e.toString()));
        }
        if (log) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
        String host = ex.getRequestHeaders().getFirst("Host");
        checkApp(ex.getRequestURI().toString(), host, q);
        String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
        Matcher m;
        if (path.equals("/v3/published_documents.json")) {
            expect(method, "GET");
            return json(200, documentList(permissions(user(q)), host));
        }
        if ((m = PAGE.matcher(path)).matches()) {
            expect(method, "GET");
            Path dir = documentDir(document(m.group(1), q));
            if ("true".equals(first(q, "cover"))) return new Reply(200, JPEG, scaled(Files.readAllBytes(dir.resolve("cover.jpg")), first(q, "dim")));
            return file(dir.resolve("page-" + m.group(2) + ".jpg"), JPEG);
        }
        if ((m = FEATURE.matcher(path)).matches()) {
            expect(method, "GET");
            return file(documentDir(document(m.group(1), q)).resolve("feature.jpg"), JPEG);
        }
        if ((m = PDF.matcher(path)).matches()) {
            expect(method, "GET");
            JsonObject doc = document(m.group(1), q);
            if (bool(doc, "paid")) {
                String product = string(doc, "google_play_product_id"), secret = first(q, "iap_secret");
                if (!product.equals(first(q, "product_id")) || secret == null || !product.equals(downloadTokens.get(secret))) {
                    throw new Refused(403, "no download token for this product");
                }
            }
            return file(documentDir(doc).resolve("document.pdf"), "application/pdf");
        }
        if (path.equals("/v3/purchases/request_download_token.json")) {
            expect(method, "POST");
            return json(200, downloadToken(q));
        }
        if ((m = DEVICE.matcher(path)).matches()) {
            expect(method, "POST");
            return json(200, registerDevice(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8), q));
        }
        if (path.equals("/v3/extauth/login")) {
            expect(method, "POST");
            return json(200, login(first(q, "username"), first(q, "password")));
        }
        if (path.equals("/v3/extauth/permissions")) {
            expect(method, "GET");
            JsonObject user = user(q);
            if (user == null) throw new Refused(403, "no user token");
            JsonObject answer = new JsonObject();
            answer.add("permissions", strings(permissions(user)));
            return json(200, answer);
        }
        throw new Refused(404, "no such endpoint: " + path);
    }

    /** The app token must be this app's, and zz_checksum must close the URL as ChecksumInterceptor signs it. */
    private void checkApp(String uri, String host, Map<String, List<String>> q) throws IOException {
        JsonObject app = read("app.json").getAsJsonObject();
        int at = uri.lastIndexOf("&zz_checksum=");
        if (!string(app, "app_token").equals(first(q, "app_token"))) throw new Refused(403, "unknown app token");
        if (host == null || at < 0 || !uri.substring(at + 13).equals(sha512(string(app, "app_secret") + "-http://" + host + uri.substring(0, at)))) {
            throw new Refused(403, "checksum does not fit");
        }
    }

    /** The user of pub_user_token, or null without one; an unknown token or a locked user is refused. */
    private JsonObject user(Map<String, List<String>> q) throws IOException {
        String token = first(q, "pub_user_token");
        if (token == null || token.isEmpty()) return null;
        JsonObject user = findUser(userTokens.get(token));
        if (user == null || bool(user, "locked")) throw new Refused(403, "user token does not fit");
        return user;
    }

    private JsonObject findUser(String name) throws IOException {
        for (JsonElement u : read("users.json").getAsJsonArray()) {
            if (string(u.getAsJsonObject(), "username").equals(name)) return u.getAsJsonObject();
        }
        return null;
    }

    private static Set<String> permissions(JsonObject user) {
        Set<String> perms = new HashSet<>();
        if (user != null && user.has("permissions")) for (JsonElement p : user.getAsJsonArray("permissions")) perms.add(p.getAsString());
        return perms;
    }

    private static boolean visible(JsonObject doc, Set<String> perms) {
        JsonArray needed = doc.has("permissions") ? doc.getAsJsonArray("permissions") : new JsonArray();
        if (needed.size() == 0) return true;
        for (JsonElement p : needed) if (perms.contains(p.getAsString())) return true;
        return false;
    }

    private JsonObject document(String id, Map<String, List<String>> q) throws IOException {
        Set<String> perms = permissions(user(q));
        for (JsonElement e : read("documents.json").getAsJsonArray()) {
            JsonObject doc = e.getAsJsonObject();
            if (string(doc, "id").equals(id)) {
                if (!visible(doc, perms)) throw new Refused(403, "document " + id + " needs a permission");
                return doc;
            }
        }
        throw new Refused(404, "no document " + id);
    }

    private Path documentDir(JsonObject doc) {
        return data.resolve(string(doc, "id"));
    }

    private JsonObject documentList(Set<String> perms, String host) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonElement e : read("documents.json").getAsJsonArray()) {
            JsonObject doc = e.getAsJsonObject();
            if (!visible(doc, perms)) continue;
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> field : doc.entrySet()) out.add(field.getKey(), field.getValue());
            Path dir = documentDir(doc);
            out.addProperty("file_size", Files.size(dir.resolve("document.pdf")));
            out.addProperty("pdf_url", "http://" + host + "/v3/published_documents/" + string(doc, "id") + ".pdf");
            out.add("pages_info", pagesInfo(dir));
            list.add(out);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count", list.size());
        answer.add("data", list);
        return answer;
    }

    /** Count, checksums, byte sizes and pixel dimensions of the page images page-0.jpg, page-1.jpg, ... */
    private static JsonObject pagesInfo(Path dir) throws IOException {
        JsonArray checksums = new JsonArray(), sizes = new JsonArray(), dimensions = new JsonArray();
        Path page;
        for (int n = 0; Files.exists(page = dir.resolve("page-" + n + ".jpg")); n++) {
            byte[] bytes = Files.readAllBytes(page);
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            checksums.add(new JsonPrimitive(hex(digest("MD5", bytes))));
            sizes.add(new JsonPrimitive(bytes.length));
            dimensions.add(GSON.toJsonTree(new int[]{img.getWidth(), img.getHeight()}));
        }
        JsonObject info = new JsonObject();
        info.addProperty("count", checksums.size());
        info.add("checksum", checksums);
        info.add("sizes", sizes);
        info.add("dimensions", dimensions);
        return info;
    }

    /** Verifies the purchase data (a purchase of a paid document's product) and hands out a download token for its product. */
    private JsonObject downloadToken(Map<String, List<String>> q) throws IOException {
        Set<String> perms = permissions(user(q));
        String signature = first(q, "iab_purchase_signature");
        JsonObject purchase;
        try {
            purchase = new JsonParser().parse(String.valueOf(first(q, "iab_purchase_data"))).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refused(403, "purchase data unreadable");
        }
        String product = string(purchase, "productId");
        if (signature == null || signature.isEmpty() || (purchase.has("purchaseState") && purchase.get("purchaseState").getAsInt() != 0)) {
            throw new Refused(403, "purchase not valid");
        }
        for (JsonElement e : read("documents.json").getAsJsonArray()) {
            JsonObject doc = e.getAsJsonObject();
            if (bool(doc, "paid") && product.equals(string(doc, "google_play_product_id")) && visible(doc, perms)) {
                String secret = newToken();
                downloadTokens.put(secret, product);
                JsonObject answer = new JsonObject();
                answer.addProperty("secret", secret);
                return answer;
            }
        }
        throw new Refused(403, "no paid document with product " + product);
    }

    private JsonObject registerDevice(String id, Map<String, List<String>> q) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String pushToken = first(q, "push_token");
        Device device;
        synchronized (devices) {
            Device old = devices.get(id);
            device = new Device(id, pushToken, first(q, "device_type"), q.getOrDefault("permissions[]", List.of()), first(q, "lang"),
                    old != null ? old.createdAt() : format.format(new Date()));
            devices.put(id, device);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        answer.addProperty("created_at", device.createdAt());
        answer.addProperty("push_enabled", pushToken != null && !pushToken.isEmpty());
        return answer;
    }

    private JsonObject login(String username, String password) throws IOException {
        JsonObject user = findUser(username);
        if (user == null || !string(user, "password").equals(password)) throw new Refused(401, "wrong username or password");
        if (bool(user, "locked")) throw new Refused(403, "account locked");
        String token = newToken();
        userTokens.put(token, username);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("username", username);
        answer.add("permissions", strings(permissions(user)));
        return answer;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private JsonElement read(String name) throws IOException {
        try (Reader reader = Files.newBufferedReader(data.resolve(name), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader);
        }
    }

    private static Reply file(Path file, String type) throws IOException {
        if (!Files.isRegularFile(file)) throw new Refused(404, "no file " + file.getFileName());
        return new Reply(200, type, Files.readAllBytes(file));
    }

    /** The image scaled down to fit dim ("400x400"); smaller images and other dims are left as they are. */
    private static byte[] scaled(byte[] jpeg, String dim) throws IOException {
        Matcher d = DIM.matcher(dim == null ? "" : dim);
        if (!d.matches()) return jpeg;
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
        double scale = Math.min(Double.parseDouble(d.group(1)) / img.getWidth(), Double.parseDouble(d.group(2)) / img.getHeight());
        if (scale >= 1) return jpeg;
        int w = Math.max(1, (int) Math.round(img.getWidth() * scale)), h = Math.max(1, (int) Math.round(img.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }

    private static void expect(String method, String expected) {
        if (!expected.equals(method)) throw new Refused(405, method + " not allowed here");
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            q.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String first(Map<String, List<String>> q, String key) {
        List<String> values = q.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static JsonArray strings(Set<String> values) {
        JsonArray array = new JsonArray();
        for (String v : new TreeSet<>(values)) array.add(new JsonPrimitive(v));
        return array;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, JSON, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static String sha512(String s) {
        return hex(digest("SHA-512", s.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }
}
