// Stands in for the app's backend (ru.brilalin.audit talks to a server that can't be had here):
// the HTTP side of the replacement server. Every API call is a POST on any path whose JSON body (or
// the "body" part of a multipart upload) names the method; GET serves uploaded and seed files, and
// GET /1.x/ stands in for the outside geocoder of city suggestions (the data's cities).
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class AuditServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Api api;

    private AuditServer(int port, File dataFile) throws IOException {
        store = new Store(dataFile);
        api = new Api(store);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port) seeded from dataFile. */
    public static AuditServer start(int port, File dataFile) {
        try {
            return new AuditServer(port, dataFile);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the server: " + e.getMessage(), e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try { pool.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    /** The last SMS code issued for this phone (as printed on the console), or null. */
    public String smsCode(String phone) {
        synchronized (store) { return store.lastCodes.get(Store.phoneDigits(phone)); }
    }

    /** The account with this phone as the server keeps it (live, for tests to read or change), or null. */
    public JsonObject user(String phone) {
        synchronized (store) { return store.userByPhone(Store.phoneDigits(phone)); }
    }

    /** The filter ranges readSettingsFilters answers (live, for tests to read or change). */
    public JsonObject settingsFilters() {
        return store.settingsFilters;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        AuditServer server = start(port, data);
        System.out.println("Listening on http://127.0.0.1:" + server.port());
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        try {
            if ("POST".equals(ex.getRequestMethod())) rpc(ex);
            else if ("GET".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().startsWith("/1.x/")) geocode(ex);
            else if ("GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod())) file(ex);
            else send(ex, 405, "text/plain", new byte[0]);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void rpc(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Api.Req req = new Api.Req();
        req.files = new LinkedHashMap<>();
        String host = ex.getRequestHeaders().getFirst("Host");
        req.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
        JsonObject out;
        try {
            String json;
            if (type != null && type.toLowerCase().startsWith("multipart/")) {
                json = multipart(body, boundary(type), req.files);
                if (json == null) throw new Api.Fail(400, "Нет части body в запросе", null);
            } else {
                json = new String(body, StandardCharsets.UTF_8);
            }
            JsonElement parsed;
            try {
                parsed = new JsonParser().parse(json);
            } catch (RuntimeException e) {
                throw new Api.Fail(400, "Некорректный JSON", null);
            }
            if (!parsed.isJsonObject()) throw new Api.Fail(400, "Некорректный запрос", null);
            JsonObject env = parsed.getAsJsonObject();
            req.method = Store.str(env, "method");
            req.token = Store.str(env, "token");
            req.data = Store.obj(env, "data");
            out = new JsonObject();
            out.addProperty("result", true);
            out.add("data", Store.orNull(api.call(req)));
        } catch (Api.Fail f) {
            out = new JsonObject();
            out.addProperty("result", false);
            out.addProperty("errorCode", f.code);
            out.addProperty("note", f.getMessage());
            if (f.phone != null) out.addProperty("phone", f.phone);
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = new JsonObject();
            out.addProperty("result", false);
            out.addProperty("errorCode", 500);
            out.addProperty("note", "Внутренняя ошибка сервера: " + e);
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    /** Serves /files/<name> (or any path): the last path segment names an upload or a file in files/ beside the data. */
    private void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String name = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
        byte[] content;
        synchronized (store) { content = store.files.get(name); }
        if (content == null && !name.isEmpty() && !name.contains("..")) {
            File f = new File(store.staticDir, name);
            if (f.isFile()) content = Files.readAllBytes(f.toPath());
        }
        if (content == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, Store.mimeType(name), "HEAD".equals(ex.getRequestMethod()) ? null : content);
    }

    /**
     * The geocoder's answer to ?geocode=<text>&format=json: a locality entry for each city of the data
     * whose name begins with the text, ignoring case.
     */
    private void geocode(HttpExchange ex) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String text = query.get("geocode");
        if (text == null || !"json".equals(query.get("format"))) {
            send(ex, 400, "text/plain", "geocode and format=json are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The real geocoder searches whole addresses, but this one only matches the names of the
        // data's cities by prefix, so an empty or blank text gives no members; query parameters
        // other than geocode and format are read but ignored.
        String prefix = text.trim().toLowerCase(Locale.ROOT);
        JsonArray members = new JsonArray();
        synchronized (store) {
            for (JsonObject city : store.cities) {
                String name = Store.str(city, "name");
                if (prefix.isEmpty() || !name.toLowerCase(Locale.ROOT).startsWith(prefix)) continue;
                // Each member carries only kind, text and the locality name chain, without the
                // coordinates (Point) and other fields that the real geocoder's objects hold.
                JsonObject meta = new JsonObject();
                meta.addProperty("kind", "locality");
                meta.addProperty("text", Store.str(city, "text"));
                meta.add("AddressDetails", wrap("Country", wrap("AdministrativeArea", wrap("Locality", wrap("LocalityName", new JsonPrimitive(name))))));
                members.add(wrap("GeoObject", wrap("metaDataProperty", wrap("GeocoderMetaData", meta))));
            }
        }
        JsonObject out = wrap("response", wrap("GeoObjectCollection", wrap("featureMember", members)));
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    /** An object with this one member. */
    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---- multipart/form-data ----
    private static String boundary(String contentType) {
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring(9);
                return b.startsWith("\"") && b.endsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        throw new Api.Fail(400, "multipart без boundary", null);
    }

    /** Puts file parts into files (by part name) and returns the text of the "body" part. */
    private static String multipart(byte[] body, String boundary, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        String json = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2; // CRLF before the next delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, contentEnd));
            String name = null, fileName = null;
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition")) continue;
                name = param(line, "name");
                fileName = param(line, "filename");
            }
            if ("body".equals(name) && fileName == null) json = new String(content, StandardCharsets.UTF_8);
            else if (name != null) files.put(fileName != null ? fileName : name, content);
            pos = next;
        }
        return json;
    }

    private static String param(String header, String key) {
        for (String p : header.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) {
                String v = p.substring(key.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
