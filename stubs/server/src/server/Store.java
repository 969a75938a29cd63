// Stands in for the app's backend (ru.brilalin.audit talks to a server that can't be had here):
// the in-memory state of the replacement server, seeded from one JSON data file (stubs/server/data.json).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** All server state. Callers synchronize on the Store instance. */
final class Store {
    final SecureRandom random = new SecureRandom();
    final String supportPhone;
    final JsonObject settingsFilters, bonusRates;
    final List<JsonObject> users, missions, reports, transactions, accounts, messages, orders, products,
            categories, customers, goals, leaderboards, promos, paymentTypes, cities;
    /** missionId → userId of the agent holding it. */
    final Map<String, String> holder = new HashMap<>();
    /** token → userId. */
    final Map<String, String> tokens = new HashMap<>();
    /** phone digits → pending SMS code, and the last code issued (kept for tests). */
    final Map<String, String> codes = new HashMap<>(), lastCodes = new HashMap<>();
    /** Served file name → content (uploads). Seed files are read from staticDir. */
    final Map<String, byte[]> files = new HashMap<>();
    final File staticDir;
    private long seq = 100;

    Store(File dataFile) throws IOException {
        JsonObject root;
        try (Reader in = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            root = new JsonParser().parse(in).getAsJsonObject();
        }
        resolveNow(root, System.currentTimeMillis());
        staticDir = new File(dataFile.getAbsoluteFile().getParentFile(), "files");
        supportPhone = str(root, "supportPhone");
        settingsFilters = obj(root, "settingsFilters");
        bonusRates = obj(root, "bonusRates");
        users = list(root, "users");
        missions = list(root, "missions");
        reports = list(root, "reports");
        transactions = list(root, "transactions");
        accounts = list(root, "paymentAccounts");
        messages = list(root, "chatMessages");
        orders = list(root, "orders");
        products = list(root, "products");
        categories = list(root, "categories");
        customers = list(root, "customers");
        goals = list(root, "goals");
        leaderboards = list(root, "leaderboards");
        promos = list(root, "promos");
        paymentTypes = list(root, "paymentTypes");
        cities = list(root, "cities");
        for (JsonObject m : missions) {
            JsonElement agent = m.remove("agentId");
            if (agent != null && !agent.isJsonNull()) holder.put(str(m, "id"), agent.getAsString());
        }
        for (JsonObject msg : messages) {
            msg.addProperty("id", "msg" + next());
            msg.addProperty("chatMessagesId", next());
        }
    }

    synchronized long next() { return ++seq; }

    String randomDigits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    String randomToken() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 32; i++) b.append(Integer.toHexString(random.nextInt(16)));
        return b.toString();
    }

    // ---- lookups ----
    static JsonObject find(List<JsonObject> list, String key, String value) {
        if (value == null) return null;
        for (JsonObject o : list) if (value.equals(str(o, key))) return o;
        return null;
    }

    static List<JsonObject> filter(List<JsonObject> list, String key, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) if (value != null && value.equals(str(o, key))) out.add(o);
        return out;
    }

    JsonObject user(String id) { return find(users, "id", id); }
    JsonObject mission(String id) { return find(missions, "id", id); }
    JsonObject report(String id) { return find(reports, "id", id); }
    JsonObject product(String id) { return find(products, "_id", id); }

    // ---- JSON helpers (missing or null keys give the fallback) ----
    static boolean has(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull(); }
    static String str(JsonObject o, String k) { return has(o, k) ? o.get(k).getAsString() : null; }
    static long lng(JsonObject o, String k, long def) {
        try { return has(o, k) ? o.get(k).getAsLong() : def; } catch (RuntimeException e) { return (long) dbl(o, k, def); }
    }
    static double dbl(JsonObject o, String k, double def) {
        try { return has(o, k) ? o.get(k).getAsDouble() : def; } catch (RuntimeException e) { return def; }
    }
    static boolean bool(JsonObject o, String k, boolean def) {
        if (!has(o, k)) return def;
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equals(e.getAsString()));
    }
    static JsonObject obj(JsonObject o, String k) {
        return has(o, k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }
    static JsonArray arr(JsonObject o, String k) {
        return has(o, k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }
    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }
    private static List<JsonObject> list(JsonObject root, String k) { return objects(arr(root, k)); }

    static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o);
        return a;
    }

    /** Digits of a phone number, Russian 8XXXXXXXXXX / 10-digit forms turned into 7XXXXXXXXXX. */
    static String phoneDigits(String phone) {
        if (phone == null) return "";
        String d = phone.replaceAll("[^0-9]", "");
        if (d.length() == 11 && d.startsWith("8")) d = "7" + d.substring(1);
        if (d.length() == 10) d = "7" + d;
        return d;
    }

    JsonObject userByPhone(String digits) {
        for (JsonObject u : users) if (digits.equals(phoneDigits(str(u, "phone")))) return u;
        return null;
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static String mimeType(String name) {
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp4") || n.endsWith(".m4a") || n.endsWith(".aac")) return "audio/mp4";
        if (n.endsWith(".3gp")) return "audio/3gpp";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    /**
     * Dates in the data file may be written "now", "now-3d", "now+2h" (d, h, m units): they become
     * epoch ms at load, so the seed stays current.
     */
    private static final Pattern NOW = Pattern.compile("now(?:([+-])(\\d+)([dhm]))?");

    private static void resolveNow(JsonElement e, long now) {
        if (e.isJsonObject()) {
            for (Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                JsonElement v = en.getValue();
                JsonElement r = nowValue(v, now);
                if (r != null) en.setValue(r); else resolveNow(v, now);
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                JsonElement r = nowValue(a.get(i), now);
                if (r != null) a.set(i, r); else resolveNow(a.get(i), now);
            }
        }
    }

    private static JsonElement nowValue(JsonElement v, long now) {
        if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString()) return null;
        Matcher m = NOW.matcher(v.getAsString());
        if (!m.matches()) return null;
        if (m.group(1) == null) return new JsonPrimitive(now);
        long unit = "d".equals(m.group(3)) ? 86400000L : "h".equals(m.group(3)) ? 3600000L : 60000L;
        long delta = Long.parseLong(m.group(2)) * unit;
        return new JsonPrimitive("+".equals(m.group(1)) ? now + delta : now - delta);
    }

    static JsonElement orNull(JsonElement e) { return e == null ? JsonNull.INSTANCE : e; }
}
