// Stands in for the app's backend (ru.brilalin.audit talks to a server that can't be had here):
// the RPC methods (api.md §2) — sign-in by SMS code, the agent's profile, chat, wallet, leaderboards
// and goals — plus the dispatch to Missions and Catalog.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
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

final class Api {
    /** One decoded call: the envelope fields and, for multipart, the file parts by name. */
    static final class Req {
        String method, token, base;
        JsonObject data;
        Map<String, byte[]> files;
    }

    /** A {result:false} answer: errorCode 401 → login screen, 403 → "blocked" dialog with phone, else note shown. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String phone;

        Fail(int code, String note, String phone) {
            super(note);
            this.code = code;
            this.phone = phone;
        }
    }

    private static final String[] PROFILE_KEYS = {"phone", "additionalPhones", "name", "email", "birthday",
            "pdr_firstName", "pdr_lastName", "pdr_middleName", "pdr_docType", "pdr_docNumber", "pdr_docIssueYear",
            "pdr_docIssueMonth", "pdr_docIssueDay", "pdr_docIssuedBy", "pdr_birthPlace", "pdr_country", "pdr_postcode",
            "pdr_city", "pdr_address", "pof_offerAccepted", "documentDepartmentCode", "documentExpireDate"};
    private static final String[] INTERNAL_KEYS = {"blocked", "devices", "location"};
    private static final String[] LEADERBOARD_TYPES = {"main", "bonus", "money", "rating", "reports"};

    private final Store s;
    private final Missions missions;
    private final Catalog catalog;

    Api(Store s) {
        this.s = s;
        this.missions = new Missions(s);
        this.catalog = new Catalog(s);
    }

    JsonElement call(Req r) {
        if (r.method == null) throw new Fail(400, "Не указан метод", null);
        JsonObject d = r.data;
        synchronized (s) {
            switch (r.method) {
                // §2.1 sign-in (no token needed)
                case "generateAuthorizationCode": return generateAuthorizationCode(d);
                case "confirmAuthorization": return confirmAuthorization(d, r.base);
                case "authorizeSocial": return authorizeSocial(d, r.base);
                case "removePushDevice": return removePushDevice(d);
                case "readSettingsFilters": return s.settingsFilters.deepCopy();
                default: break;
            }
            JsonObject u = me(r);
            switch (r.method) {
                // §2.2 user
                case "readMyUser": return user(u, bool(d, "isFullMissions", false), r.base);
                case "updateMyUser": return updateMyUser(u, d, r.base);
                case "setUserAvatar": return setUserAvatar(u, r);
                case "addSocialAccount": return addSocialAccount(u, d);
                case "removeSocialAccount": obj(u, "socialNetworks").remove(str(obj(d, "socialAccount"), "socialProvider")); return ok();
                case "addPushDevice": return addPushDevice(u, d);
                case "updateAgentLocation": return updateAgentLocation(u, d);
                case "acceptAgreement": u.addProperty("agreementAccepted", true); return ok();
                // §2.3 missions and reports
                case "readAvailableMissions": return missions.readAvailableMissions(d, r.base);
                case "readMission": return missions.readMission(u, d, r.base);
                case "runMissionAgent": return missions.runMissionAgent(u, d);
                case "createReport": return missions.createReport(u, d, r.files);
                case "rejectMissionAgent": return missions.rejectMissionAgent(u, d);
                case "rejectReport": return missions.rejectReport(u, d);
                case "readReport": return missions.readReport(u, d, r.base);
                case "readReports": return missions.readReports(u, d, r.base);
                case "addAgentComment": return missions.addAgentComment(u, d);
                // §2.4 chat
                case "readChatFromMobile": return chat(u, str(d, "reportsId"));
                case "readChatMessageListFromMobile": return readChatMessages(u, d);
                case "sendChatMessageFromMobile": return sendChatMessage(u, d, r.files);
                // §2.5 wallet
                case "readPaymentsAccounts": return paymentAccounts(u);
                case "createPaymentAccount": return createPaymentAccount(u, d);
                case "updatePaymentAccount": return updatePaymentAccount(u, d);
                case "deletePaymentAccount": s.accounts.remove(account(u, (int) lng(d, "id", -1))); return ok();
                case "readAgentTransactions": return readAgentTransactions(u, d);
                case "readBalance": return balanceObject(u);
                case "createExternalTransaction": return createExternalTransaction(u, d);
                case "readBonusRates": return bonusRates(u);
                case "convertBonus": return convertBonus(u, d);
                case "readPaymentTypeList": return paymentTypes();
                // §2.6 leaderboards, §2.7 goals
                case "getLeaderboardsList": return leaderboardsList(r.base);
                case "getLeaderboard": return leaderboard(u, d);
                case "getGoalProgressList": return goals(u);
                case "readGoal": return goal(u, Store.find(s.goals, "id", str(d, "id")));
                // §2.8 goods and hierarchies
                case "searchGoodsByBarcode": return catalog.searchGoodsByBarcode(d);
                case "searchGoodsByName":
                case "searchGoodsForHierarchies": return catalog.searchGoodsByName(d);
                case "getCustomersForHierarchies": return catalog.getCustomersForHierarchies();
                case "readGoodsHierarchy": return catalog.readGoodsHierarchy(d);
                case "readGoodsHierarchyNode": return catalog.readGoodsHierarchyNode(d);
                case "readGoodsHierarchyLeaf": return catalog.readGoodsHierarchyLeaf(d);
                case "readGoodsHierarchyUncategorizedGoods": return catalog.readGoodsHierarchyUncategorizedGoods(d);
                // §2.9 orders
                case "readMyOrderList": return catalog.readMyOrderList(u, d);
                case "readMyOrder": return catalog.readMyOrder(u, d);
                case "createMyOrder": return catalog.createMyOrder(u, d);
                case "updateMyOrder": return catalog.updateMyOrder(u, d);
                case "deleteMyOrder": return catalog.deleteMyOrder(u, d);
                // §2.10 incremental promo progress
                case "readIncrementalPromoProgress":
                case "getIncrementalPromoProgress": return missions.promoProgress(u);
                default: throw new Fail(400, "Неизвестный метод: " + r.method, null);
            }
        }
    }

    private static JsonElement ok() { return new JsonPrimitive(true); }

    /** The caller by token: 401 without a known token, 403 when blocked. */
    private JsonObject me(Req r) {
        JsonObject u = r.token == null ? null : s.user(s.tokens.get(r.token));
        if (u == null) throw new Fail(401, "Требуется авторизация", null);
        checkBlocked(u);
        return u;
    }

    private void checkBlocked(JsonObject u) {
        if (bool(u, "blocked", false))
            throw new Fail(403, "Ваш аккаунт заблокирован. Обратитесь в поддержку", str(u, "phone"));
    }

    // ---- §2.1 sign-in ----
    private JsonElement generateAuthorizationCode(JsonObject d) {
        String raw = str(d, "phoneNumber");
        if (raw == null || !raw.trim().matches("\\+?[0-9]{10,15}")) throw new Fail(400, "Неверный номер телефона", null);
        String digits = Store.phoneDigits(raw);
        JsonObject u = s.userByPhone(digits);
        if (u != null) checkBlocked(u);
        String code = s.randomDigits(4 + s.random.nextInt(3));
        s.codes.put(digits, code);
        s.lastCodes.put(digits, code);
        // The code is only printed to the server's console, and no SMS is sent.
        System.out.println("SMS code for +" + digits + ": " + code);
        return ok();
    }

    private JsonElement confirmAuthorization(JsonObject d, String base) {
        String digits = Store.phoneDigits(str(d, "phoneNumber"));
        String expected = s.codes.get(digits), given = str(d, "confirmCode");
        if (expected == null) throw new Fail(400, "Сначала запросите код подтверждения", null);
        if (given == null || !expected.equals(given.trim())) throw new Fail(400, "Неверный код подтверждения", null);
        s.codes.remove(digits);
        JsonObject u = s.userByPhone(digits);
        if (u == null) {
            u = new JsonObject();
            long n = s.next();
            u.addProperty("id", "u" + n);
            u.addProperty("usersId", n);
            u.addProperty("phone", "+" + digits);
            u.addProperty("isAgent", true);
            u.addProperty("name", "");
            u.addProperty("agreementAccepted", false);
            u.addProperty("bonus", 0);
            u.addProperty("rating", 0);
            u.addProperty("priceMultiplier", 1.0);
            s.users.add(u);
        }
        checkBlocked(u);
        if (has(d, "socialAccount") && d.get("socialAccount").isJsonObject()) link(u, d.getAsJsonObject("socialAccount"));
        if (has(d, "deviceId")) addPushDevice(u, d);
        return session(u, base);
    }

    private JsonElement authorizeSocial(JsonObject d, String base) {
        JsonObject sa = obj(d, "socialAccount");
        JsonObject u = socialOwner(str(sa, "socialProvider"), str(sa, "socialUserId"));
        if (u == null) throw new Fail(400, "Этот аккаунт соцсети не привязан. Войдите по номеру телефона", null);
        checkBlocked(u);
        return session(u, base);
    }

    private JsonElement session(JsonObject u, String base) {
        String token = s.randomToken();
        s.tokens.put(token, str(u, "id"));
        JsonObject out = new JsonObject();
        out.addProperty("accessToken", token);
        out.add("user", user(u, false, base));
        return out;
    }

    // ---- §2.2 user ----
    private JsonObject user(JsonObject u, boolean fullMissions, String base) {
        JsonObject v = u.deepCopy();
        for (String k : INTERNAL_KEYS) v.remove(k);
        for (String k : PROFILE_KEYS) if (!v.has(k)) v.add(k, JsonNull.INSTANCE);
        if (!v.has("additionalPhones") || v.get("additionalPhones").isJsonNull()) v.add("additionalPhones", new JsonArray());
        v.addProperty("deposit", balance(u));
        v.add("missions", missions.held(str(u, "id"), fullMissions, base));
        return v;
    }

    private JsonElement updateMyUser(JsonObject u, JsonObject d, String base) {
        String phone = str(d, "phone");
        if (phone != null) {
            JsonObject other = s.userByPhone(Store.phoneDigits(phone));
            if (other != null && other != u) throw new Fail(400, "Этот номер уже занят другим агентом", null);
        }
        for (String k : PROFILE_KEYS) if (d.has(k)) u.add(k, d.get(k).deepCopy());
        return user(u, false, base);
    }

    private JsonElement setUserAvatar(JsonObject u, Req r) {
        if (r.files.isEmpty()) throw new Fail(400, "Файл не передан", null);
        Map.Entry<String, byte[]> f = r.files.entrySet().iterator().next();
        String name = "avatar-" + str(u, "id") + "-" + f.getKey();
        s.files.put(name, f.getValue());
        JsonObject avatar = new JsonObject();
        avatar.addProperty("path", "/files/" + name);
        u.add("avatar", avatar);
        return user(u, false, r.base);
    }

    private JsonElement addSocialAccount(JsonObject u, JsonObject d) {
        JsonObject sa = obj(d, "socialAccount");
        JsonObject owner = socialOwner(str(sa, "socialProvider"), str(sa, "socialUserId"));
        if (owner != null && owner != u) throw new Fail(400, "Этот аккаунт соцсети уже привязан к другому агенту", null);
        link(u, sa);
        return ok();
    }

    private void link(JsonObject u, JsonObject sa) {
        String provider = str(sa, "socialProvider");
        if (provider == null || str(sa, "socialUserId") == null) throw new Fail(400, "Неполные данные аккаунта соцсети", null);
        if (!u.has("socialNetworks") || !u.get("socialNetworks").isJsonObject()) u.add("socialNetworks", new JsonObject());
        JsonObject entry = sa.deepCopy();
        entry.remove("socialProvider");
        u.getAsJsonObject("socialNetworks").add(provider, entry);
    }

    private JsonObject socialOwner(String provider, String socialUserId) {
        if (provider == null || socialUserId == null) return null;
        for (JsonObject u : s.users)
            if (socialUserId.equals(str(obj(obj(u, "socialNetworks"), provider), "socialUserId"))) return u;
        return null;
    }

    private JsonElement addPushDevice(JsonObject u, JsonObject d) {
        String id = str(d, "deviceId");
        if (id == null) throw new Fail(400, "Нет deviceId", null);
        removePushDevice(d);
        if (!u.has("devices")) u.add("devices", new JsonArray());
        u.getAsJsonArray("devices").add(id);
        return ok();
    }

    /** Accepted without a token (logout sends it while clearing the token): found by deviceId. */
    private JsonElement removePushDevice(JsonObject d) {
        JsonPrimitive id = new JsonPrimitive(String.valueOf(str(d, "deviceId")));
        for (JsonObject u : s.users) while (arr(u, "devices").remove(id)) { /* drop every copy */ }
        return ok();
    }

    private JsonElement updateAgentLocation(JsonObject u, JsonObject d) {
        if (!has(d, "latitude") || !has(d, "longitude")) throw new Fail(400, "Нет координат", null);
        JsonObject loc = new JsonObject();
        loc.add("latitude", d.get("latitude"));
        loc.add("longitude", d.get("longitude"));
        loc.addProperty("time", System.currentTimeMillis());
        u.add("location", loc);
        return ok();
    }

    // ---- §2.4 chat: one support chat per agent ("chat-<userId>") and one per report ("chat-<reportId>") ----
    private JsonObject chat(JsonObject u, String reportId) {
        JsonObject c = new JsonObject();
        if (reportId == null) {
            c.addProperty("_id", "chat-" + str(u, "id"));
            c.addProperty("type", 0);
        } else {
            missions.ownReport(u, reportId);
            c.addProperty("_id", "chat-" + reportId);
            c.addProperty("type", 1);
            JsonObject rep = new JsonObject();
            rep.addProperty("_id", reportId);
            c.add("report", rep);
        }
        return c;
    }

    private JsonElement readChatMessages(JsonObject u, JsonObject d) {
        String chatId = str(chat(u, str(d, "reportsId")), "_id");
        List<JsonObject> list = Store.filter(s.messages, "chatId", chatId);
        list.sort(Comparator.comparingLong((JsonObject m) -> lng(m, "chatMessagesId", 0)).reversed());
        int skip = (int) Math.max(0, lng(d, "skip", 0)), limit = (int) Math.max(0, lng(d, "limit", 20));
        JsonArray page = new JsonArray();
        for (int i = skip; i < list.size() && i < skip + limit; i++) page.add(message(list.get(i)));
        JsonObject out = new JsonObject();
        out.add("list", page);
        return out;
    }

    private JsonElement sendChatMessage(JsonObject u, JsonObject d, Map<String, byte[]> files) {
        String chatId = str(d, "chatId");
        String own = "chat-" + str(u, "id");
        if (chatId == null) throw new Fail(400, "Чат не найден", null);
        if (!chatId.equals(own)) {
            if (!chatId.startsWith("chat-")) throw new Fail(400, "Чат не найден", null);
            missions.ownReport(u, chatId.substring(5));
        }
        String text = str(d, "text");
        List<JsonObject> attachments = objects(arr(d, "attachments"));
        if ((text == null || text.trim().isEmpty()) && attachments.isEmpty()) throw new Fail(400, "Пустое сообщение", null);
        JsonObject m = new JsonObject();
        long n = s.next();
        m.addProperty("id", "msg" + n);
        m.addProperty("chatMessagesId", n);
        m.addProperty("chatId", chatId);
        m.addProperty("type", 0);
        m.addProperty("text", text == null ? "" : text);
        m.addProperty("timestamp", System.currentTimeMillis());
        JsonObject sender = new JsonObject();
        sender.addProperty("_id", str(u, "id"));
        sender.addProperty("id", lng(u, "usersId", 0));
        sender.addProperty("name", str(u, "name"));
        m.add("sender", sender);
        JsonArray att = new JsonArray();
        for (JsonObject a : attachments) {
            String src = str(a, "src");
            if (src == null) continue;
            String name = src.substring(src.lastIndexOf('/') + 1), served = "chat-" + n + "-" + name;
            if (files.containsKey(name)) s.files.put(served, files.get(name));
            JsonObject f = new JsonObject();
            f.addProperty("src", "/files/" + served);
            f.addProperty("mimetype", str(a, "mimetype") != null ? str(a, "mimetype") : Store.mimeType(name));
            att.add(f);
        }
        m.add("attachments", att);
        s.messages.add(m);
        return message(m);
    }

    private static JsonObject message(JsonObject m) {
        JsonObject v = m.deepCopy();
        if (!v.has("attachments")) v.add("attachments", new JsonArray());
        return v;
    }

    // ---- §2.5 wallet: the balance is the sum of the agent's transactions ----
    private List<JsonObject> transactionsOf(JsonObject u) { return Store.filter(s.transactions, "userId", str(u, "id")); }

    /** Paid-in (internal, success) minus withdrawals that are not failed or rejected. */
    private long balance(JsonObject u) {
        double sum = 0;
        for (JsonObject t : transactionsOf(u)) {
            long st = lng(t, "status", 0);
            if (bool(t, "isInternal", true)) { if (st == 3) sum += dbl(t, "amount", 0); }
            else if (st != 2 && st != 5) sum -= dbl(t, "amount", 0);
        }
        return Math.round(sum);
    }

    private JsonObject balanceObject(JsonObject u) {
        JsonObject out = new JsonObject();
        out.addProperty("currentBalance", balance(u));
        return out;
    }

    private JsonElement readAgentTransactions(JsonObject u, JsonObject d) {
        Set<Long> statuses = new HashSet<>();
        for (JsonElement e : arr(d, "transactionStatuses")) statuses.add(e.getAsLong());
        long from = lng(d, "dateStart", Long.MIN_VALUE), to = lng(d, "dateEnd", Long.MAX_VALUE);
        List<JsonObject> list = new ArrayList<>();
        double accrued = 0;
        for (JsonObject t : transactionsOf(u)) {
            if (bool(t, "isInternal", true) && lng(t, "status", 0) == 6) accrued += dbl(t, "amount", 0);
            long start = lng(t, "dateStart", 0);
            if ((statuses.isEmpty() || statuses.contains(lng(t, "status", 0))) && start >= from && start <= to) list.add(t);
        }
        list.sort(Comparator.comparingLong((JsonObject t) -> lng(t, "dateEnd", lng(t, "dateStart", 0))).reversed());
        double expected = 0, expectedBonus = 0, accruedBonus = 0;
        for (JsonObject r : Store.filter(s.reports, "userId", str(u, "id"))) {
            long st = lng(r, "status", 0);
            if (st == 3 || st == 4 || st == 8) {
                expected += dbl(r, "reward", 0);
                expectedBonus += dbl(r, "bonusReward", 0);
            } else if (st == 7) accruedBonus += dbl(r, "bonusReward", 0);
        }
        JsonObject out = new JsonObject();
        JsonArray arr = new JsonArray();
        for (JsonObject t : list) {
            JsonObject v = t.deepCopy();
            v.remove("userId");
            arr.add(v);
        }
        out.add("transactions", arr);
        out.addProperty("currentBalance", balance(u));
        out.addProperty("expectedBalance", Math.round(expected));
        out.addProperty("accruedBalance", Math.round(accrued));
        out.addProperty("currentBonus", lng(u, "bonus", 0));
        out.addProperty("expectedBonus", Math.round(expectedBonus));
        out.addProperty("accruedBonus", Math.round(accruedBonus));
        return out;
    }

    private JsonElement createExternalTransaction(JsonObject u, JsonObject d) {
        long amount = lng(d, "amount", 0);
        JsonObject acc = account(u, (int) lng(d, "paymentAccountId", -1));
        JsonObject type = paymentType((int) lng(acc, "accountType", -1));
        if (amount <= 0) throw new Fail(400, "Укажите сумму больше нуля", null);
        if (type == null || !bool(type, "enabled", true)) throw new Fail(400, "Этот способ вывода сейчас недоступен", null);
        long min = lng(type, "minBalanceForWithdraw", 0), balance = balance(u);
        if (amount > balance) throw new Fail(400, "Недостаточно средств: доступно " + balance + " ₽", null);
        if (amount < min) throw new Fail(400, "Минимальная сумма вывода — " + min + " ₽", null);
        double taxRate = dbl(type, "tax", 0);
        JsonObject t = new JsonObject();
        long now = System.currentTimeMillis();
        t.addProperty("id", "tr" + s.next());
        t.addProperty("userId", str(u, "id"));
        t.addProperty("isInternal", false);
        t.addProperty("amount", amount);
        t.addProperty("status", 0);
        t.addProperty("dateStart", now);
        t.addProperty("dateEnd", now);
        t.addProperty("accountType", lng(acc, "accountType", 0));
        t.addProperty("accountNumber", str(acc, "accountNumber"));
        t.addProperty("isTax", taxRate > 0);
        t.addProperty("tax", amount * taxRate / 100.0);
        s.transactions.add(t);
        return ok();
    }

    private JsonObject account(JsonObject u, int id) {
        for (JsonObject a : s.accounts)
            if (lng(a, "identifier", -2) == id && str(u, "id").equals(str(a, "userId"))) return a;
        throw new Fail(400, "Счёт не найден", null);
    }

    private JsonObject paymentType(int accountType) {
        for (JsonObject t : s.paymentTypes) if (lng(t, "paymentTypesId", -2) == accountType) return t;
        return null;
    }

    private JsonElement paymentAccounts(JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonObject a : Store.filter(s.accounts, "userId", str(u, "id"))) {
            JsonObject v = a.deepCopy();
            v.remove("userId");
            out.add(v);
        }
        return out;
    }

    private static final String[] ACCOUNT_KEYS = {"country", "accountNumber", "bankName", "bankCity", "bankIdentificationCode", "bankCorAccount"};

    private JsonElement createPaymentAccount(JsonObject u, JsonObject d) {
        int type = (int) lng(d, "accountType", -1);
        if (paymentType(type) == null) throw new Fail(400, "Неизвестный способ вывода", null);
        String number = str(d, "accountNumber");
        if (number == null || number.trim().isEmpty()) throw new Fail(400, "Укажите номер счёта", null);
        JsonObject a = new JsonObject();
        int id = 1;
        for (JsonObject other : s.accounts) id = Math.max(id, (int) lng(other, "identifier", 0) + 1);
        a.addProperty("identifier", id);
        a.addProperty("userId", str(u, "id"));
        a.addProperty("accountType", type);
        for (String k : ACCOUNT_KEYS) if (has(d, k)) a.add(k, d.get(k));
        s.accounts.add(a);
        return ok();
    }

    private JsonElement updatePaymentAccount(JsonObject u, JsonObject d) {
        JsonObject a = account(u, (int) lng(d, "id", -1));
        String number = str(d, "accountNumber");
        if (d.has("accountNumber") && (number == null || number.trim().isEmpty())) throw new Fail(400, "Укажите номер счёта", null);
        for (String k : ACCOUNT_KEYS) if (d.has(k)) a.add(k, d.get(k));
        return ok();
    }

    private JsonElement bonusRates(JsonObject u) {
        JsonObject r = s.bonusRates.deepCopy();
        r.addProperty("deposit", balance(u));
        r.addProperty("rating", lng(u, "rating", 0));
        r.addProperty("bonus", lng(u, "bonus", 0));
        return r;
    }

    /** type 1 → bonuses to money (a paid-in transaction), type 0 → bonuses to rating. */
    private JsonElement convertBonus(JsonObject u, JsonObject d) {
        int type = (int) lng(d, "type", -1);
        String key = str(d, "key");
        JsonObject level = null;
        for (JsonObject l : objects(arr(s.bonusRates, type == 1 ? "bonusMoneyLevels" : "bonusRatingLevels")))
            if (key != null && key.equals(str(l, "key"))) level = l;
        if ((type != 0 && type != 1) || level == null) throw new Fail(400, "Такого уровня конвертации нет", null);
        long cost = lng(level, "bonusLevel", 0), bonus = lng(u, "bonus", 0);
        if (bonus < cost) throw new Fail(400, "Недостаточно бонусов: есть " + bonus + ", нужно " + cost, null);
        u.addProperty("bonus", bonus - cost);
        if (type == 1) {
            long now = System.currentTimeMillis();
            JsonObject t = new JsonObject();
            t.addProperty("id", "tr" + s.next());
            t.addProperty("userId", str(u, "id"));
            t.addProperty("isInternal", true);
            t.addProperty("amount", lng(level, "moneyLevel", 0));
            t.addProperty("status", 3);
            t.addProperty("dateStart", now);
            t.addProperty("dateEnd", now);
            t.addProperty("transactionApproveDate", now);
            t.addProperty("missionsName", "Конвертация " + cost + " бонусов");
            t.addProperty("isTax", false);
            t.addProperty("tax", 0);
            s.transactions.add(t);
        } else {
            u.addProperty("rating", lng(u, "rating", 0) + lng(level, "ratingLevel", 0));
        }
        return bonusRates(u);
    }

    private JsonElement paymentTypes() {
        JsonObject out = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonObject t : s.paymentTypes) list.add(t.deepCopy());
        out.add("list", list);
        return out;
    }

    // ---- §2.6 leaderboards: scores from approved reports and paid-in money within the period ----
    private JsonElement leaderboardsList(String base) {
        JsonArray out = new JsonArray();
        for (JsonObject l : s.leaderboards) {
            JsonObject v = l.deepCopy();
            Missions.fullUrl(v, "image", base);
            out.add(v);
        }
        return out;
    }

    private JsonElement leaderboard(JsonObject me, JsonObject d) {
        String type = str(d, "type"), period = str(d, "period");
        if (type == null || !java.util.Arrays.asList(LEADERBOARD_TYPES).contains(type)) throw new Fail(400, "Неизвестный турнир", null);
        long span = "week".equals(period) ? 7 : "month".equals(period) ? 30 : "halfYear".equals(period) ? 182 : -1;
        if (span < 0) throw new Fail(400, "Неизвестный период", null);
        long from = System.currentTimeMillis() - span * 86400000L;
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject u : s.users) {
            if (!bool(u, "isAgent", true) || bool(u, "blocked", false)) continue;
            double money = 0, bonus = 0;
            int approved = 0;
            for (JsonObject t : transactionsOf(u)) {
                long st = lng(t, "status", 0);
                if (bool(t, "isInternal", true) && (st == 3 || st == 6) && lng(t, "dateStart", 0) >= from) money += dbl(t, "amount", 0);
            }
            for (JsonObject r : Store.filter(s.reports, "userId", str(u, "id"))) {
                long st = lng(r, "status", 0);
                if ((st == 7 || st == 9 || st == 10) && lng(r, "execution", 0) >= from) {
                    approved++;
                    bonus += dbl(r, "bonusReward", 0);
                }
            }
            double rating = lng(u, "rating", 0);
            double score = "money".equals(type) ? money : "bonus".equals(type) ? bonus : "rating".equals(type) ? rating
                    : "reports".equals(type) ? approved : approved * 100 + money / 10 + bonus + rating;
            JsonObject stats = new JsonObject();
            stats.addProperty("moneyEarned", money);
            stats.addProperty("bonusEarned", bonus);
            stats.addProperty("ratingEarned", rating);
            stats.addProperty("reportsApproved", approved);
            stats.addProperty("score", score);
            JsonObject user = new JsonObject();
            user.addProperty("id", String.valueOf(lng(u, "usersId", 0)));
            user.addProperty("_id", str(u, "id"));
            user.addProperty("username", str(u, "name"));
            if (has(u, "avatar")) user.add("avatar", u.get("avatar").deepCopy());
            JsonObject row = new JsonObject();
            row.addProperty("_id", type + "-" + str(u, "id"));
            row.add("user", user);
            row.add("stats", stats);
            rows.add(row);
        }
        rows.sort(Comparator.comparingDouble((JsonObject r) -> -dbl(r.getAsJsonObject("stats"), "score", 0))
                .thenComparing(r -> str(r.getAsJsonObject("user"), "_id")));
        JsonArray top = new JsonArray();
        JsonArray bottom = null;
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = rows.get(i);
            row.getAsJsonObject("stats").addProperty("position", i + 1);
            boolean mine = str(me, "id").equals(str(row.getAsJsonObject("user"), "_id"));
            if (i < 10) top.add(row);
            else if (mine) (bottom = new JsonArray()).add(row);
        }
        JsonObject out = new JsonObject();
        out.add("topSection", top);
        out.add("bottomSection", bottom == null ? JsonNull.INSTANCE : bottom);
        return out;
    }

    // ---- §2.7 goals: progress from the agent's approved reports of the listed mission templates ----
    private JsonElement goals(JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonObject g : s.goals) out.add(goal(u, g));
        return out;
    }

    private JsonObject goal(JsonObject u, JsonObject g) {
        if (g == null) throw new Fail(400, "Цель не найдена", null);
        JsonObject v = g.deepCopy();
        JsonObject condition = obj(v, "condition");
        if (!condition.has("list")) condition.add("list", new JsonArray());
        v.add("condition", condition);
        long from = lng(g, "dateStart", Long.MIN_VALUE), to = lng(g, "dateEnd", Long.MAX_VALUE);
        long total = 0, target = lng(condition, "count", 0), itemsTarget = 0;
        for (JsonObject item : objects(arr(condition, "list"))) {
            String template = str(obj(item, "missionTemplate"), "_id");
            int approved = 0;
            for (JsonObject r : Store.filter(s.reports, "userId", str(u, "id"))) {
                long st = lng(r, "status", 0), ex = lng(r, "execution", 0);
                JsonObject m = s.mission(str(r, "missionId"));
                if ((st == 7 || st == 9 || st == 10) && ex >= from && ex <= to && m != null
                        && template != null && template.equals(str(m, "missionsTemplatesId"))) approved++;
            }
            item.addProperty("approvedTemplatesCount", approved);
            total += approved;
            itemsTarget += lng(item, "count", 0);
        }
        if (target <= 0) target = Math.max(1, itemsTarget);
        boolean steps = lng(obj(g, "reward"), "type", 0) == 1;
        long fulfilled = steps ? total / target : Math.min(1, total / target);
        int percent = !steps && fulfilled >= 1 ? 100 : (int) ((total % target) * 100 / target);
        JsonObject progress = new JsonObject();
        progress.addProperty("fulfilCount", fulfilled);
        progress.addProperty("totalApprovedTemplatesCount", total);
        progress.addProperty("percent", percent);
        v.add("progress", progress);
        return v;
    }
}
