// Stands in for the app's backend (ru.brilalin.audit talks to a server that can't be had here):
// goods search, customers' goods hierarchies and the agent's orders.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static server.Store.arr;
import static server.Store.has;
import static server.Store.lng;
import static server.Store.obj;
import static server.Store.objects;
import static server.Store.str;

/**
 * Answers the catalogue and order methods over the Store's shared lists. Product results are deep
 * copies stripped of the customersId and categoryId links. The goods hierarchy is rebuilt on each
 * call, from categories by parentId and products by categoryId. Orders are JsonObjects kept in
 * s.orders and changed in place, and each call returns a fresh view built by orderView.
 */
final class Catalog {
    private static final int ORDER_NEW = 0, ORDER_PROCESSED = 1, ORDER_CANCELLED = 2, ORDER_EDITED = 3;
    private final Store s;

    Catalog(Store s) { this.s = s; }

    /** A product as the app reads it (§3.3), without the server's own links. */
    static JsonObject product(JsonObject p) {
        JsonObject v = p.deepCopy();
        v.remove("customersId");
        v.remove("categoryId");
        return v;
    }

    JsonElement searchGoodsByBarcode(JsonObject d) {
        String code = str(d, "barcode");
        JsonObject p = Store.find(s.products, "barcode", code == null ? null : code.trim());
        return p == null ? null : product(p);
    }

    JsonElement searchGoodsByName(JsonObject d) {
        String q = str(d, "name");
        JsonArray out = new JsonArray();
        if (q == null || q.trim().isEmpty()) return out;
        q = q.trim().toLowerCase();
        for (JsonObject p : s.products) {
            String name = str(p, "name"), barcode = str(p, "barcode");
            if ((name != null && name.toLowerCase().contains(q)) || (barcode != null && barcode.startsWith(q))) out.add(product(p));
        }
        return out;
    }

    // ---- hierarchies (§3.8): levels 1 node, 2 leaf, 3 empty, 4 goods without a category ----
    JsonElement getCustomersForHierarchies() {
        JsonArray out = new JsonArray();
        for (JsonObject c : s.customers) out.add(c.deepCopy());
        return out;
    }

    JsonElement readGoodsHierarchy(JsonObject d) {
        String cid = str(d, "customersId");
        JsonObject customer = Store.find(s.customers, "_id", cid);
        if (customer == null) throw new Api.Fail(400, "Заказчик не найден", null);
        JsonObject root = new JsonObject();
        root.addProperty("_id", "root-" + cid);
        root.addProperty("name", str(customer, "name"));
        root.addProperty("level", 1);
        root.addProperty("goodsTreeNodesId", 0);
        JsonArray childs = new JsonArray();
        for (JsonObject c : s.categories)
            if (cid.equals(str(c, "customersId")) && !has(c, "parentId")) childs.add(category(c, false));
        if (!uncategorized(cid).isEmpty()) {
            JsonObject u = new JsonObject();
            u.addProperty("_id", "uncat-" + cid);
            u.addProperty("name", "Товары без категории");
            u.addProperty("level", 4);
            u.addProperty("goodsTreeNodesId", Integer.MAX_VALUE);
            childs.add(u);
        }
        root.add("childs", childs);
        return root;
    }

    JsonElement readGoodsHierarchyNode(JsonObject d) { return category(category(d), true); }

    JsonElement readGoodsHierarchyLeaf(JsonObject d) { return category(category(d), true); }

    JsonElement readGoodsHierarchyUncategorizedGoods(JsonObject d) {
        String cid = str(d, "customersId");
        if (Store.find(s.customers, "_id", cid) == null) throw new Api.Fail(400, "Заказчик не найден", null);
        JsonObject v = new JsonObject(); // no _id: the app then uses the customer id
        v.addProperty("name", "Товары без категории");
        v.addProperty("level", 4);
        JsonArray goods = new JsonArray();
        for (JsonObject p : uncategorized(cid)) goods.add(product(p));
        v.add("goods", goods);
        return v;
    }

    private JsonObject category(JsonObject d) {
        JsonObject c = Store.find(s.categories, "_id", str(d, "id"));
        if (c == null) throw new Api.Fail(400, "Категория не найдена", null);
        return c;
    }

    private JsonObject category(JsonObject c, boolean full) {
        JsonObject v = c.deepCopy();
        v.remove("customersId");
        v.remove("parentId");
        List<JsonObject> kids = Store.filter(s.categories, "parentId", str(c, "_id"));
        List<JsonObject> goods = Store.filter(s.products, "categoryId", str(c, "_id"));
        v.addProperty("level", !kids.isEmpty() ? 1 : !goods.isEmpty() ? 2 : 3);
        if (full) {
            JsonArray childs = new JsonArray();
            for (JsonObject k : kids) childs.add(category(k, false));
            v.add("childs", childs);
            JsonArray g = new JsonArray();
            for (JsonObject p : goods) g.add(product(p));
            v.add("goods", g);
        }
        return v;
    }

    private List<JsonObject> uncategorized(String cid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : Store.filter(s.products, "customersId", cid)) if (!has(p, "categoryId")) out.add(p);
        return out;
    }

    // ---- orders (§3.9) ----
    JsonElement readMyOrderList(JsonObject u, JsonObject d) {
        Set<Long> statuses = new HashSet<>();
        for (JsonElement e : arr(d, "statuses")) statuses.add(e.getAsLong());
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject o : Store.filter(s.orders, "userId", str(u, "id")))
            if (statuses.isEmpty() || statuses.contains(lng(o, "status", 0))) mine.add(o);
        mine.sort(Comparator.comparingLong((JsonObject o) -> lng(o, "createDate", 0)).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject o : mine) out.add(orderView(o));
        return out;
    }

    JsonElement readMyOrder(JsonObject u, JsonObject d) { return orderView(own(u, d)); }

    JsonElement createMyOrder(JsonObject u, JsonObject d) {
        JsonObject o = new JsonObject();
        long n = s.next();
        o.addProperty("_id", "order" + n);
        o.addProperty("userId", str(u, "id"));
        int number = 1;
        for (JsonObject other : s.orders) number = Math.max(number, (int) lng(other, "ordersId", 0) + 1);
        o.addProperty("ordersId", number);
        o.addProperty("createDate", System.currentTimeMillis());
        o.addProperty("status", ORDER_NEW);
        o.add("goods", goods(d));
        s.orders.add(o);
        return orderView(o);
    }

    JsonElement updateMyOrder(JsonObject u, JsonObject d) {
        JsonObject o = own(u, d);
        long st = lng(o, "status", 0);
        if (st != ORDER_NEW && st != ORDER_PROCESSED && st != ORDER_EDITED)
            throw new Api.Fail(400, "Отменённый заказ нельзя изменить", null);
        o.add("goods", goods(d));
        o.addProperty("status", ORDER_EDITED);
        return orderView(o);
    }

    JsonElement deleteMyOrder(JsonObject u, JsonObject d) {
        JsonObject o = own(u, d);
        o.addProperty("status", ORDER_CANCELLED);
        return orderView(o);
    }

    private JsonObject own(JsonObject u, JsonObject d) {
        JsonObject o = Store.find(s.orders, "_id", str(d, "id"));
        if (o == null || !str(u, "id").equals(str(o, "userId"))) throw new Api.Fail(400, "Заказ не найден", null);
        return o;
    }

    /** Checks the requested lines: [{_id, count, measureUnit: {_id}}]. */
    private JsonArray goods(JsonObject d) {
        JsonArray lines = new JsonArray();
        for (JsonObject g : objects(arr(d, "goods"))) {
            JsonObject p = s.product(str(g, "_id") != null ? str(g, "_id") : str(g, "id"));
            if (p == null) throw new Api.Fail(400, "Товар не найден: " + str(g, "_id"), null);
            if (lng(g, "count", 0) <= 0) throw new Api.Fail(400, "Укажите количество товара «" + str(p, "name") + "»", null);
            JsonObject line = new JsonObject();
            line.addProperty("_id", str(p, "_id"));
            line.addProperty("count", lng(g, "count", 0));
            line.addProperty("measureUnitId", str(obj(g, "measureUnit"), "_id"));
            lines.add(line);
        }
        if (lines.size() == 0) throw new Api.Fail(400, "В заказе нет товаров", null);
        return lines;
    }

    private JsonObject orderView(JsonObject o) {
        JsonObject v = new JsonObject();
        for (String k : new String[]{"_id", "ordersId", "createDate", "status"}) v.add(k, o.get(k));
        JsonArray goods = new JsonArray();
        for (JsonObject line : objects(arr(o, "goods"))) {
            JsonObject p = s.product(str(line, "_id"));
            if (p == null) continue;
            JsonObject g = product(p);
            g.addProperty("count", lng(line, "count", 0));
            JsonObject unit = obj(p, "baseMeasureUnit");
            String unitId = str(line, "measureUnitId") != null ? str(line, "measureUnitId") : str(obj(line, "measureUnit"), "_id");
            for (JsonObject mu : objects(arr(p, "measureUnits"))) if (unitId != null && unitId.equals(str(mu, "id"))) unit = mu;
            g.add("measureUnit", unit.deepCopy());
            goods.add(g);
        }
        v.add("goods", goods);
        return v;
    }
}
