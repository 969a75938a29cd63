/*
 * Represents one product line in an order, stored in "order_products" with a quantity and the
 * chosen measure unit kept as JSON text. A line is built either from a CategoryProduct, with count
 * 1, the base unit as the chosen unit and the next index in the order, or from server JSON through
 * parseFromJson. parseFromJson reuses a stored row for the same remote id and order and saves it
 * when persist is set. getMeasureUnit and setMeasureUnit convert between MeasureUnit and the
 * stored text using Gson.
 */
package ru.brilalin.audit.models.product;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.models.Order;
import ru.gk.commoncomponents.helpers.StringHelper;

@DatabaseTable(tableName = "order_products")
public class OrderProduct extends BaseProduct {

    public static final String FIELD_ORDER_ID = "order_id";

    @DatabaseField
    private int count;

    @DatabaseField(columnName = FIELD_ORDER_ID, columnDefinition =
            "VARCHAR references orders(id) on delete cascade", foreign = true)
    private Order order;

    /**
     * The chosen unit as JSON text; setMeasureUnit writes it with Gson and parseFromJson writes it
     * from the server's "measureUnit".
     */
    @DatabaseField
    protected String jsonMeasureUnit;

    public static OrderProduct createFromCategoryProduct(@NonNull CategoryProduct categoryProduct,
                                                         @NonNull Order order) {
        OrderProduct orderProduct = new OrderProduct();

        // Only these fields are copied; brand, category, subcategory, customerCode, vendorCode and
        // lowercaseName stay unset on the new line.
        orderProduct.remoteId = categoryProduct.remoteId;
        orderProduct.goodsId = categoryProduct.goodsId;
        orderProduct.name = categoryProduct.name;
        orderProduct.barcode = categoryProduct.barcode;
        orderProduct.price = categoryProduct.price;
        orderProduct.customerName = categoryProduct.customerName;
        orderProduct.jsonBaseMeasureUnit = categoryProduct.jsonBaseMeasureUnit;
        // The chosen unit starts as the category product's base unit.
        orderProduct.jsonMeasureUnit = categoryProduct.jsonBaseMeasureUnit;
        orderProduct.jsonMeasureUnits = categoryProduct.jsonMeasureUnits;
        orderProduct.imageUrl = categoryProduct.imageUrl;
        orderProduct.count = 1;
        orderProduct.order = order;
        // The new index is one more than the index of the last element in the collection's
        // iteration order; for example, lines with indexes 0, 1 and 2 give 3, and a null or empty
        // collection gives 0. This method neither adds the line to the order's collection nor
        // saves it.
        Collection<OrderProduct> orderProducts = order.getProducts();
        if (orderProducts != null && orderProducts.size() > 0) {
            List<OrderProduct> productsList = new ArrayList<>(orderProducts);
            orderProduct.index = productsList.get(productsList.size() - 1).getIndex() + 1;
        } else {
            orderProduct.index = 0;
        }
        return orderProduct;
    }

    // parsing from json
    public static OrderProduct parseFromJson(JSONObject productJson, boolean persist, PersistentStorage persistentStorage,
                                                @Nullable Order order, int index) {
        String productId = productJson.optString("_id");
        if (StringHelper.isEmptyOrWhitespaced(productId)) {
            productId = productJson.optString("id");
        }
        OrderProduct orderProduct = null;
        if (persist && order != null) {
            orderProduct = persistentStorage.getOrderProduct(productId, order.getId());
        }

        if (orderProduct == null) orderProduct = new OrderProduct();

        // count and measureUnit are read outside fillProductFields, which does not touch them;
        // when these keys are absent, a reused stored row keeps its old values.
        if (!productJson.isNull("count")) {
            orderProduct.count = productJson.optInt("count");
        }
        if (!productJson.isNull("measureUnit")) {
            orderProduct.jsonMeasureUnit = productJson.optJSONObject("measureUnit").toString();
        }

        BaseProduct.fillProductFields(orderProduct, productJson, index);

        // Replaces any stored order, even with null.
        orderProduct.order = order;

        if (persist) persistentStorage.createOrUpdateOrderProduct(orderProduct);

        return orderProduct;
    }

    //region getters & setters

    public int getCount() {
        return count;
    }

    public Order getOrder() {
        return order;
    }

    public void setCount(int count) {
        this.count = count;
    }

    //endregion getters & setters

    //region measure unit

    @Nullable
    public MeasureUnit getMeasureUnit() {
        if (StringHelper.isEmptyOrWhitespaced(jsonMeasureUnit)) {
            return null;
        }
        Gson gson = new Gson();
        // Unlike getBaseMeasureUnit, this does not check the id, so a unit with a blank id is
        // still returned.
        return gson.fromJson(jsonMeasureUnit, new TypeToken<MeasureUnit>(){}.getType());
    }

    public void setMeasureUnit(@NonNull MeasureUnit measureUnit) {
        // The text is stored only when Gson returns a non-null string; otherwise the previous
        // value stays.
        String jsonString = new Gson().toJson(measureUnit);
        if (jsonString != null) {
            jsonMeasureUnit = jsonString;
        }
    }

    //endregion measure unit
}
