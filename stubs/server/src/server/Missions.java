// Stands in for the app's backend (ru.brilalin.audit talks to a server that can't be had here):
// missions, binding, reports built from the agent's answers, and the incremental-promo progress.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static server.Store.arr;
import static server.Store.bool;
import static server.Store.dbl;
import static server.Store.has;
import static server.Store.lng;
import static server.Store.obj;
import static server.Store.objects;
import static server.Store.str;

final class Missions {
    static final int AVAILABLE = 0, ON_EXECUTE = 2, RESPONDED = 3, IN_REVIEW = 4, REWORK = 5, FINALLY_REJECTED = 6,
            CONFIRMED = 7, PARTIALLY_CHECKED = 8, VERIFIED = 9, PAID = 10, REJECTED_BY_AGENT = 11, EXPIRED = 12;
    private static final int TASK_POS = 4, TASK_PROMO = 5, TASK_INCREMENTAL = 7, TASK_GOODS_QUESTIONNAIRE = 9;

    private final Store s;

    Missions(Store s) {
        this.s = s;
        for (JsonObject rep : s.reports) {
            if (!has(rep, "responses")) rep.add("responses", new JsonArray());
            if (!has(rep, "comments")) rep.add("comments", new JsonArray());
            if (!has(rep, "reward")) computeReward(rep);
        }
    }

    // ---- availability ----
    boolean done(JsonObject m) {
        for (JsonObject r : s.reports) {
            int st = (int) lng(r, "status", 0);
            if (str(m, "id").equals(str(r, "missionId")) && st != REJECTED_BY_AGENT && st != EXPIRED) return true;
        }
        return false;
    }

    boolean available(JsonObject m) {
        return !s.holder.containsKey(str(m, "id")) && !done(m) && lng(m, "expire", Long.MAX_VALUE) > System.currentTimeMillis();
    }

    /** A mission as the agent sees it: the given status, blocks only when full. */
    static JsonObject view(JsonObject m, int status, boolean full, String base) {
        JsonObject v = m.deepCopy();
        v.addProperty("status", status);
        if (!full) v.remove("blocks");
        absolutize(v, base);
        return v;
    }

    /** Question videos are full URLs in the app: seed paths starting with "/" get this server's address. */
    static void absolutize(JsonElement e, String base) {
        if (e.isJsonArray()) for (JsonElement c : e.getAsJsonArray()) absolutize(c, base);
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        if (has(o, "video") && o.get("video").isJsonObject()) {
            JsonObject video = o.getAsJsonObject("video");
            fullUrl(video, "url", base);
            if (has(video, "preview") && video.get("preview").isJsonObject()) fullUrl(video.getAsJsonObject("preview"), "fileName", base);
        }
        for (Map.Entry<String, JsonElement> en : o.entrySet()) if (!"video".equals(en.getKey())) absolutize(en.getValue(), base);
    }

    static void fullUrl(JsonObject o, String key, String base) {
        String v = str(o, key);
        if (v != null && v.startsWith("/")) o.addProperty(key, base + v);
    }

    JsonArray held(String uid, boolean full, String base) {
        JsonArray out = new JsonArray();
        for (JsonObject m : s.missions) if (uid.equals(s.holder.get(str(m, "id")))) out.add(view(m, ON_EXECUTE, full, base));
        return out;
    }

    // ---- RPC methods ----
    JsonElement readAvailableMissions(JsonObject d, String base) {
        Set<String> ids = null;
        if (has(d, "missionId")) {
            ids = new HashSet<>();
            ids.add(str(d, "missionId"));
        } else if (has(d, "missionIds")) {
            ids = new HashSet<>();
            for (JsonElement e : arr(d, "missionIds")) ids.add(e.getAsString());
        }
        boolean located = has(d, "latitude") && has(d, "longitude");
        double lat = dbl(d, "latitude", 0), lon = dbl(d, "longitude", 0);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject m : s.missions) {
            if (!available(m)) continue;
            if (ids != null) {
                if (!ids.contains(str(m, "id"))) continue;
            } else {
                if (has(d, "minPrice") && lng(m, "price", 0) < lng(d, "minPrice", 0)) continue;
                boolean hasPoint = dbl(m, "latitude", 0) != 0 || dbl(m, "longitude", 0) != 0;
                if (has(d, "maxDistance") && located && hasPoint
                        && Store.distance(lat, lon, dbl(m, "latitude", 0), dbl(m, "longitude", 0)) > dbl(d, "maxDistance", 0)) continue;
            }
            found.add(m);
        }
        final int priceOrder = lng(Store.obj(d, "sorting"), "price", -1) >= 0 ? 1 : -1;
        found.sort(Comparator.<JsonObject>comparingLong(m -> priceOrder * lng(m, "price", 0)).thenComparingLong(m -> lng(m, "start", 0)));
        JsonArray out = new JsonArray();
        for (JsonObject m : found) out.add(view(m, AVAILABLE, true, base));
        return out;
    }

    JsonElement readMission(JsonObject u, JsonObject d, String base) {
        JsonObject m = mission(d);
        if (str(u, "id").equals(s.holder.get(str(m, "id")))) return view(m, ON_EXECUTE, true, base);
        if (available(m)) return view(m, AVAILABLE, true, base);
        JsonObject own = latestReport(str(u, "id"), str(m, "id")); // already reported by this agent
        if (own != null && done(m)) return view(m, (int) lng(own, "status", RESPONDED), true, base);
        throw new Api.Fail(400, "Задание больше недоступно", null);
    }

    JsonElement runMissionAgent(JsonObject u, JsonObject d) {
        JsonObject m = mission(d);
        String id = str(m, "id");
        if (str(u, "id").equals(s.holder.get(id))) return new JsonPrimitive(true);
        if (!available(m)) throw new Api.Fail(400, "Задание уже взято другим агентом или недоступно", null);
        if (bool(m, "shouldCheckDistance", false) && (dbl(m, "latitude", 0) != 0 || dbl(m, "longitude", 0) != 0)) {
            if (!has(d, "latitude") || !has(d, "longitude"))
                throw new Api.Fail(400, "Не удалось определить ваше местоположение", null);
            double dist = Store.distance(dbl(d, "latitude", 0), dbl(d, "longitude", 0), dbl(m, "latitude", 0), dbl(m, "longitude", 0));
            long allowed = lng(m, "checkDistance", 0);
            if (allowed > 0 && dist > allowed)
                throw new Api.Fail(400, "Вы находитесь в " + Math.round(dist) + " м от точки, нужно не дальше " + allowed + " м", null);
        }
        s.holder.put(id, str(u, "id"));
        return new JsonPrimitive(true);
    }

    JsonElement createReport(JsonObject u, JsonObject d, Map<String, byte[]> files) {
        String id = str(d, "id"), uid = str(u, "id");
        if (!has(d, "responses") || !d.get("responses").isJsonArray()) throw new Api.Fail(400, "В отчёте нет ответов", null);
        JsonObject rep = s.report(id);
        if (rep != null) { // an answer to a report sent back for rework
            if (!uid.equals(str(rep, "userId")) || lng(rep, "status", 0) != REWORK)
                throw new Api.Fail(400, "Отчёт нельзя изменить в текущем статусе", null);
            rep.add("rejected", new JsonArray());
        } else {
            JsonObject m = s.mission(id);
            if (m == null) throw new Api.Fail(400, "Задание не найдено", null);
            if (uid.equals(s.holder.get(id))) {
                rep = newReport(m, uid);
                s.holder.remove(id);
                long deadline = lng(m, "start", 0) + lng(m, "timeAvailable", 0) + lng(m, "autoOverdue", 0);
                boolean expired = has(m, "start") && has(m, "timeAvailable") && bool(m, "isShouldCheckExecutionTime", true)
                        && System.currentTimeMillis() > deadline;
                rep.addProperty("status", expired ? EXPIRED : RESPONDED);
            } else {
                rep = latestReport(uid, id); // a repeated send of a report already received
                if (rep == null || (lng(rep, "status", 0) != RESPONDED && lng(rep, "status", 0) != IN_REVIEW))
                    throw new Api.Fail(400, "Задание не назначено вам", null);
            }
        }
        if (lng(rep, "status", 0) == REWORK) rep.addProperty("status", RESPONDED);
        rep.add("responses", d.get("responses").deepCopy());
        rep.addProperty("execution", System.currentTimeMillis());
        for (String k : new String[]{"latitude", "longitude", "gpsTimestampExecution", "timestampExecution",
                "latitudeRun", "longitudeRun", "gpsTimestampRun", "timestampRun"})
            if (has(d, k)) rep.add(k, d.get(k));
        for (Map.Entry<String, byte[]> f : files.entrySet()) s.files.put(str(rep, "id") + "-" + f.getKey(), f.getValue());
        computeReward(rep);
        return new JsonPrimitive(true);
    }

    JsonElement rejectMissionAgent(JsonObject u, JsonObject d) {
        JsonObject m = mission(d);
        if (!str(u, "id").equals(s.holder.get(str(m, "id")))) throw new Api.Fail(400, "Задание не назначено вам", null);
        s.holder.remove(str(m, "id"));
        JsonObject rep = newReport(m, str(u, "id"));
        rep.addProperty("status", bool(d, "isExpired", false) ? EXPIRED : REJECTED_BY_AGENT);
        rep.addProperty("execution", System.currentTimeMillis());
        rep.addProperty("reward", 0);
        rep.addProperty("bonusReward", 0);
        return new JsonPrimitive(str(rep, "id"));
    }

    JsonElement rejectReport(JsonObject u, JsonObject d) {
        JsonObject rep = ownReport(u, str(d, "id"));
        if (lng(rep, "status", 0) != REWORK) throw new Api.Fail(400, "Отказаться можно только от отчёта на доработке", null);
        rep.addProperty("status", REJECTED_BY_AGENT);
        return new JsonPrimitive(true);
    }

    JsonElement readReport(JsonObject u, JsonObject d, String base) {
        if (has(d, "id")) return reportView(ownReport(u, str(d, "id")), base);
        long number = lng(d, "missionsId", -1);
        JsonObject best = null;
        for (JsonObject m : s.missions) {
            if (lng(m, "identifier", -2) != number) continue;
            JsonObject r = latestReport(str(u, "id"), str(m, "id"));
            if (r != null && (best == null || lng(r, "execution", 0) > lng(best, "execution", 0))) best = r;
        }
        return best == null ? null : reportView(best, base);
    }

    JsonElement readReports(JsonObject u, JsonObject d, String base) {
        Set<Long> statuses = new HashSet<>();
        for (JsonElement e : arr(d, "reportStatuses")) statuses.add(e.getAsLong());
        long from = lng(d, "dateStart", Long.MIN_VALUE), to = lng(d, "dateEnd", Long.MAX_VALUE);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject r : Store.filter(s.reports, "userId", str(u, "id"))) {
            long ex = lng(r, "execution", 0);
            if ((statuses.isEmpty() || statuses.contains(lng(r, "status", 0))) && ex >= from && ex <= to) found.add(r);
        }
        found.sort(Comparator.comparingLong((JsonObject r) -> lng(r, "execution", 0)).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject r : found) out.add(reportView(r, base));
        return out;
    }

    JsonElement addAgentComment(JsonObject u, JsonObject d) {
        JsonObject rep = ownReport(u, str(d, "id"));
        String text = str(d, "comment");
        if (text == null || text.trim().isEmpty()) throw new Api.Fail(400, "Пустой комментарий", null);
        JsonObject c = new JsonObject();
        c.addProperty("identifier", "cm" + s.next());
        c.addProperty("index", arr(rep, "comments").size());
        c.addProperty("senderId", str(u, "id"));
        c.addProperty("isModerator", false);
        c.addProperty("text", text);
        c.addProperty("time", System.currentTimeMillis());
        c.addProperty("name", str(u, "name"));
        rep.getAsJsonArray("comments").add(c);
        return c;
    }

    // ---- helpers ----
    private JsonObject mission(JsonObject d) {
        JsonObject m = s.mission(str(d, "id"));
        if (m == null) throw new Api.Fail(400, "Задание не найдено", null);
        return m;
    }

    JsonObject ownReport(JsonObject u, String id) {
        JsonObject rep = s.report(id);
        if (rep == null || !str(u, "id").equals(str(rep, "userId"))) throw new Api.Fail(400, "Отчёт не найден", null);
        return rep;
    }

    private JsonObject latestReport(String uid, String missionId) {
        JsonObject best = null;
        for (JsonObject r : Store.filter(s.reports, "userId", uid))
            if (missionId.equals(str(r, "missionId")) && (best == null || lng(r, "execution", 0) >= lng(best, "execution", 0))) best = r;
        return best;
    }

    private JsonObject newReport(JsonObject m, String uid) {
        JsonObject rep = new JsonObject();
        long n = s.next();
        rep.addProperty("id", "rep" + n);
        rep.addProperty("number", n);
        rep.addProperty("missionId", str(m, "id"));
        rep.addProperty("userId", uid);
        rep.add("responses", new JsonArray());
        rep.add("comments", new JsonArray());
        s.reports.add(rep);
        return rep;
    }

    /** Reward = Σ price (and bonus) of the blocks that have answers, × the agent's multiplier when on rating, + formula answers. */
    private void computeReward(JsonObject rep) {
        JsonObject m = s.mission(str(rep, "missionId"));
        if (m == null) return;
        Map<String, JsonObject> blockOf = new HashMap<>();
        Map<String, JsonObject> node = new HashMap<>();
        for (JsonObject b : objects(arr(m, "blocks"))) collectIds(b, b, blockOf, node);
        Set<JsonObject> answered = new HashSet<>();
        double extra = 0;
        for (JsonObject e : objects(arr(rep, "responses"))) {
            String id = plainId(rep, str(e, "identifier"));
            if (blockOf.containsKey(id)) answered.add(blockOf.get(id));
            JsonObject q = node.get(id);
            if (q != null && bool(q, "autoCalculation", false)) extra += dbl(e, "response", 0);
        }
        double price = 0, bonus = 0;
        for (JsonObject b : answered) {
            price += dbl(b, "price", 0);
            bonus += dbl(b, "bonus", 0);
        }
        JsonObject u = s.user(str(rep, "userId"));
        if (bool(m, "isOnRating", true)) price *= dbl(u, "priceMultiplier", 1.0);
        rep.addProperty("reward", Math.round(price + extra));
        rep.addProperty("bonusReward", Math.round(bonus));
    }

    private static void collectIds(JsonElement e, JsonObject block, Map<String, JsonObject> blockOf, Map<String, JsonObject> node) {
        if (e.isJsonArray()) for (JsonElement c : e.getAsJsonArray()) collectIds(c, block, blockOf, node);
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        if (has(o, "identifier") && o.get("identifier").isJsonPrimitive()) {
            blockOf.put(str(o, "identifier"), block);
            node.put(str(o, "identifier"), o);
        }
        for (Map.Entry<String, JsonElement> en : o.entrySet()) collectIds(en.getValue(), block, blockOf, node);
    }

    /** Report answers may name the report's own copies ("<reportId>:<id>") when a reworked report is resent. */
    private static String plainId(JsonObject rep, String id) {
        String prefix = str(rep, "id") + ":";
        return id != null && id.startsWith(prefix) ? id.substring(prefix.length()) : id;
    }

    // ---- report view ----
    private static final class Slot {
        final JsonObject obj, task;
        final JsonArray owner;
        final char kind; // Q question, T type-9 template question, P POS question, G goods entry

        Slot(JsonObject obj, JsonObject task, JsonArray owner, char kind) {
            this.obj = obj;
            this.task = task;
            this.owner = owner;
            this.kind = kind;
        }
    }

    /**
     * The report as a Mission object: a copy of the mission with the agent's answers filled in and every
     * block/task/question identifier prefixed with the report id (they are primary keys in the app).
     */
    JsonObject reportView(JsonObject rep, String base) {
        JsonObject m = s.mission(str(rep, "missionId"));
        JsonObject v = m == null ? new JsonObject() : m.deepCopy();
        String rid = str(rep, "id");
        int status = (int) lng(rep, "status", RESPONDED);
        v.addProperty("id", rid);
        v.addProperty("identifier", lng(rep, "number", 0));
        v.addProperty("status", status);
        v.addProperty("execution", lng(rep, "execution", 0));
        if (status >= REWORK && status <= PAID) v.addProperty("receivedReward", lng(rep, "reward", 0));
        else v.remove("receivedReward");
        if (has(rep, "timeReply")) v.add("timeReply", rep.get("timeReply"));
        v.add("comments", arr(rep, "comments").deepCopy());

        Map<String, Slot> slots = new HashMap<>();
        for (JsonObject b : objects(arr(v, "blocks")))
            for (JsonObject t : objects(arr(b, "tasks"))) index(t, slots);
        Set<String> answered = new HashSet<>();
        Map<JsonObject, Map<String, JsonObject>> picked = new LinkedHashMap<>();
        for (JsonObject e : objects(arr(rep, "responses"))) {
            String id = plainId(rep, str(e, "identifier"));
            Slot slot = slots.get(id);
            if (slot == null) continue;
            JsonArray files = files(rid, e);
            if (slot.kind == 'P') {
                if (has(e, "response")) slot.obj.add("response", e.get("response"));
                if (files.size() > 0) slot.obj.add("responseFiles", files);
                slot.obj.addProperty("responseStatus", posMatches(slot.obj, e.get("response")));
            } else if (slot.kind == 'G') {
                if (has(e, "response")) slot.obj.addProperty("response", text(e.get("response")));
            } else if (slot.kind == 'T' && has(obj(e, "good"), "barcode")) {
                JsonObject good = obj(e, "good");
                String barcode = str(good, "barcode");
                Map<String, JsonObject> byBarcode = picked.computeIfAbsent(slot.task, k -> new LinkedHashMap<>());
                JsonObject product = byBarcode.get(barcode);
                if (product == null) {
                    JsonObject known = Store.find(s.products, "barcode", barcode);
                    product = known != null ? known.deepCopy() : new JsonObject();
                    if (known == null) {
                        product.addProperty("goodsId", Math.abs((long) String.valueOf(barcode).hashCode()) + 1);
                        product.addProperty("name", str(good, "name"));
                        product.addProperty("barcode", barcode);
                    }
                    product.add("questionary", new JsonArray());
                    byBarcode.put(barcode, product);
                }
                JsonObject q = slot.obj.deepCopy();
                q.addProperty("identifier", id + ":" + barcode);
                answer(q, e, files);
                product.getAsJsonArray("questionary").add(q);
            } else {
                JsonObject q = slot.obj;
                if (!answered.add(id)) { // a multi-answer child copy, reported under the parent's identifier
                    q = slot.obj.deepCopy();
                    int n = 1;
                    while (slots.containsKey(id + "_" + n)) n++;
                    q.addProperty("identifier", id + "_" + n);
                    slots.put(id + "_" + n, new Slot(q, slot.task, slot.owner, 'C'));
                    slot.owner.add(q);
                }
                answer(q, e, files);
            }
        }
        for (Map.Entry<JsonObject, Map<String, JsonObject>> en : picked.entrySet()) {
            JsonArray goods = new JsonArray();
            for (JsonObject p : en.getValue().values()) goods.add(p);
            en.getKey().add("goods", goods);
        }
        if (status >= REWORK && status <= PAID) review(v, rep, status);
        prefix(arr(v, "blocks"), rid + ":");
        absolutize(v, base);
        return v;
    }

    private static void index(JsonObject t, Map<String, Slot> slots) {
        int type = (int) lng(t, "type", 0);
        if (type == TASK_POS) {
            for (JsonObject pq : objects(arr(t, "posQuestionnaires")))
                for (JsonObject q : objects(arr(pq, "questions"))) slots.put(str(q, "identifier"), new Slot(q, t, null, 'P'));
        } else if (type == TASK_PROMO || type == TASK_INCREMENTAL) {
            for (JsonObject g : objects(arr(t, "questionary"))) {
                for (JsonObject gg : objects(arr(g, "goodsList"))) slots.put(str(gg, "identifier"), new Slot(gg, t, null, 'G'));
                for (JsonObject group : objects(arr(g, "goodsGroupsList")))
                    for (JsonObject gg : objects(arr(group, "goods"))) slots.put(str(gg, "identifier"), new Slot(gg, t, null, 'G'));
            }
        } else {
            for (String key : new String[]{"questionary", "question"})
                for (JsonObject q : objects(arr(t, key)))
                    slots.put(str(q, "identifier"), new Slot(q, t, t.getAsJsonArray(key), type == TASK_GOODS_QUESTIONNAIRE ? 'T' : 'Q'));
        }
    }

    private JsonArray files(String rid, JsonObject e) {
        JsonArray out = new JsonArray();
        for (JsonObject f : objects(arr(e, "responseFiles"))) {
            String name = str(f, "src");
            if (name == null) continue;
            name = name.substring(name.lastIndexOf('/') + 1);
            if (name.startsWith(rid + "-")) name = name.substring(rid.length() + 1);
            JsonObject a = new JsonObject();
            a.addProperty("src", "/files/" + rid + "-" + name);
            a.addProperty("mimetype", str(f, "mimetype") != null ? str(f, "mimetype") : Store.mimeType(name));
            out.add(a);
        }
        return out;
    }

    /** Writes one answer into a Question in the shape the app parses (§3.2): bool, string or ms by type. */
    private static void answer(JsonObject q, JsonObject e, JsonArray files) {
        JsonElement r = e.get("response");
        int type = (int) lng(q, "questionType", 0);
        if (r == null || r.isJsonNull() || type == 6) q.remove("response");
        else if (type == 0 || type == 7) q.addProperty("response", r.isJsonPrimitive() && "true".equals(r.getAsString()));
        else if (type == 4 || type == 5) q.addProperty("response", r.getAsLong());
        else q.addProperty("response", text(r));
        if (has(e, "comment")) q.addProperty("comment", str(e, "comment"));
        if (files.size() > 0 || type == 6) q.add("responseFiles", files);
    }

    /** Arrays become their JSON text, whole numbers lose ".0", everything else its string form. */
    static String text(JsonElement r) {
        if (r == null || r.isJsonNull()) return null;
        if (!r.isJsonPrimitive()) return r.toString();
        JsonPrimitive p = r.getAsJsonPrimitive();
        if (p.isNumber()) {
            double dv = p.getAsDouble();
            return dv == Math.rint(dv) && Math.abs(dv) < 1e15 ? String.valueOf((long) dv) : String.valueOf(dv);
        }
        return p.getAsString();
    }

    private static boolean posMatches(JsonObject q, JsonElement response) {
        JsonElement expected = q.get("answer");
        if (expected == null || expected.isJsonNull()) return true;
        if (response == null || response.isJsonNull()) return false;
        try {
            switch ((int) lng(q, "type", 0)) {
                case 0: return Math.abs(Double.parseDouble(text(expected)) - Double.parseDouble(text(response))) < 1e-6;
                case 2: return "true".equals(text(expected)) == "true".equals(text(response));
                case 3: return Math.abs(expected.getAsLong() - response.getAsLong()) < 86400000L;
                default: return text(expected).trim().equalsIgnoreCase(text(response).trim());
            }
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /** Marks reviewed answers: those listed in the report's "rejected" are refused, the rest accepted. */
    private static void review(JsonObject v, JsonObject rep, int status) {
        Set<String> rejected = new HashSet<>();
        for (JsonElement e : arr(rep, "rejected")) rejected.add(e.getAsString());
        for (JsonObject b : objects(arr(v, "blocks"))) {
            boolean blockOk = true;
            for (JsonObject t : objects(arr(b, "tasks"))) {
                boolean taskOk = markAnswers(t, rejected);
                t.addProperty("responseStatus", taskOk);
                blockOk &= taskOk;
            }
            b.addProperty("status", blockOk ? 0 : status == FINALLY_REJECTED ? 2 : 1);
        }
    }

    private static boolean markAnswers(JsonElement e, Set<String> rejected) {
        boolean ok = true;
        if (e.isJsonArray()) for (JsonElement c : e.getAsJsonArray()) ok &= markAnswers(c, rejected);
        if (!e.isJsonObject()) return ok;
        JsonObject o = e.getAsJsonObject();
        if (has(o, "identifier") && !o.has("responseStatus") && (o.has("response") || o.has("responseFiles"))) {
            String id = str(o, "identifier");
            boolean good = true;
            for (String r : rejected) if (id.equals(r) || id.startsWith(r + "_") || id.startsWith(r + ":")) good = false;
            o.addProperty("responseStatus", good);
            ok = good;
        }
        for (Map.Entry<String, JsonElement> en : o.entrySet()) if (en.getValue().isJsonArray()) ok &= markAnswers(en.getValue(), rejected);
        return ok;
    }

    private static void prefix(JsonElement e, String p) {
        if (e.isJsonArray()) for (JsonElement c : e.getAsJsonArray()) prefix(c, p);
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        if (has(o, "identifier") && o.get("identifier").isJsonPrimitive()) o.addProperty("identifier", p + str(o, "identifier"));
        for (Map.Entry<String, JsonElement> en : o.entrySet()) if (!"identifier".equals(en.getKey())) prefix(en.getValue(), p);
    }

    // ---- incremental promo progress (§3.10): goods answers of type-7 tasks per customer point and period ----
    JsonElement promoProgress(JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonObject promo : s.promos) {
            long from = lng(promo, "dateStart", Long.MIN_VALUE), to = lng(promo, "dateEnd", Long.MAX_VALUE);
            Map<Long, Double> bought = new HashMap<>();
            Map<String, JsonObject> missionItems = new LinkedHashMap<>();
            for (JsonObject rep : Store.filter(s.reports, "userId", str(u, "id"))) {
                int st = (int) lng(rep, "status", 0);
                long ex = lng(rep, "execution", 0);
                JsonObject m = s.mission(str(rep, "missionId"));
                if (m == null || st == REJECTED_BY_AGENT || st == EXPIRED || st == FINALLY_REJECTED || ex < from || ex > to) continue;
                if (!String.valueOf(str(promo, "customerPointName")).equals(str(m, "customerpointsName"))) continue;
                Map<String, Long> goodsOf = new HashMap<>();
                for (JsonObject b : objects(arr(m, "blocks")))
                    for (JsonObject t : objects(arr(b, "tasks")))
                        if (lng(t, "type", 0) == TASK_INCREMENTAL)
                            for (JsonObject g : objects(arr(t, "questionary"))) {
                                for (JsonObject gg : objects(arr(g, "goodsList"))) goodsOf.put(str(gg, "identifier"), goodsId(gg));
                                for (JsonObject grp : objects(arr(g, "goodsGroupsList")))
                                    for (JsonObject gg : objects(arr(grp, "goods"))) goodsOf.put(str(gg, "identifier"), goodsId(gg));
                            }
                double sum = 0;
                for (JsonObject e : objects(arr(rep, "responses"))) {
                    Long gid = goodsOf.get(plainId(rep, str(e, "identifier")));
                    if (gid == null) continue;
                    double val;
                    try { val = Double.parseDouble(text(e.get("response"))); } catch (RuntimeException ex2) { continue; }
                    bought.merge(gid, val, Double::sum);
                    sum += val;
                }
                if (goodsOf.isEmpty()) continue;
                JsonObject item = missionItems.computeIfAbsent(str(m, "id"), k -> {
                    JsonObject it = new JsonObject();
                    it.addProperty("id", lng(m, "identifier", 0));
                    it.addProperty("name", str(m, "name"));
                    it.addProperty("purchased", 0.0);
                    it.addProperty("unitOfMeasure", str(promo, "unitOfMeasure"));
                    return it;
                });
                item.addProperty("purchased", dbl(item, "purchased", 0) + sum);
            }
            JsonObject p = new JsonObject();
            p.addProperty("customerPointName", str(promo, "customerPointName"));
            p.add("dateStart", promo.get("dateStart"));
            p.add("dateEnd", promo.get("dateEnd"));
            p.addProperty("unitOfMeasure", str(promo, "unitOfMeasure"));
            p.addProperty("goodsGroupLogicalType", lng(promo, "goodsGroupLogicalType", 0));
            JsonArray goods = new JsonArray();
            double total = 0;
            boolean allMet = true, anyMet = false;
            for (JsonObject g : objects(arr(promo, "goods"))) {
                double got = bought.getOrDefault(lng(g, "id", 0), 0.0), plan = dbl(g, "plan", 0);
                total += got;
                allMet &= got >= plan;
                anyMet |= got >= plan;
                goods.add(item(g, got, plan, str(promo, "unitOfMeasure")));
            }
            JsonObject group = obj(promo, "goodsGroup");
            double plan = dbl(group, "plan", 0);
            p.add("goodsGroup", item(group, total, plan, str(promo, "unitOfMeasure")));
            p.add("goods", goods);
            p.add("missions", new JsonArray());
            for (JsonObject it : missionItems.values()) p.getAsJsonArray("missions").add(it);
            p.addProperty("purchased", total);
            p.addProperty("expected", plan);
            p.addProperty("needed", Math.max(0, plan - total));
            boolean met = total >= plan && (lng(promo, "goodsGroupLogicalType", 0) == 1 ? allMet : anyMet || goods.size() == 0);
            p.addProperty("receivedReward", met ? dbl(promo, "reward", 0) : 0);
            out.add(p);
        }
        return out;
    }

    private static long goodsId(JsonObject gg) {
        return has(gg, "goods") && gg.get("goods").isJsonObject() ? lng(gg.getAsJsonObject("goods"), "id", 0) : lng(gg, "id", 0);
    }

    private static JsonObject item(JsonObject src, double got, double plan, String unit) {
        JsonObject it = new JsonObject();
        it.addProperty("id", lng(src, "id", 0));
        it.addProperty("name", str(src, "name"));
        it.addProperty("purchased", got);
        it.addProperty("expected", plan);
        it.addProperty("needed", Math.max(0, plan - got));
        it.addProperty("unitOfMeasure", str(src, "unitOfMeasure") != null ? str(src, "unitOfMeasure") : unit);
        it.addProperty("plan", (long) plan);
        return it;
    }
}
