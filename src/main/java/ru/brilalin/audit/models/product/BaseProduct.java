/*
 * Holds the product fields shared by the ORMLite-mapped product tables, copies them from a server
 * JSON object, and turns stored JSON text about measure units back into objects. The subclasses'
 * parseFromJson methods first find or create an instance, then call fillProductFields, which is
 * the one place that maps JSON keys onto these protected fields. Measure units are stored as raw
 * JSON strings (jsonMeasureUnits, jsonBaseMeasureUnit) and parsed with Gson on each getter call,
 * so every call builds new MeasureUnit objects. MeasureUnit implements Parcelable so units can be
 * passed through Android parcels.
 */
package ru.brilalin.audit.models.product;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.brilalin.audit.helpers.URLHelper;
import ru.gk.commoncomponents.helpers.StringHelper;

public class BaseProduct {

    public static final String FIELD_NAME = "name";
    public static final String FIELD_LOWERCASE_NAME = "lowercaseName";
    public static final String FIELD_BARCODE = "barcode";
    public static final String FIELD_ID = "identifier";
    public static final String FIELD_GOODS_ID = "goodsId";
    public static final String FIELD_REMOTE_ID = "remoteId";
    public static final int INVALID_PRODUCT_ID = 0;

    /**
     * ORMLite generates this id on insert, so a newly built object has 0 here until storage first
     * creates its row.
     */
    @DatabaseField(generatedId = true, columnName = FIELD_ID)
    protected long identifier;

    /**
     * This is the server-side id string; fillProductFields takes it from "_id", or from "id" when
     * "_id" is missing or blank, and CategoryProduct equality uses only this field.
     */
    @DatabaseField(columnName = FIELD_REMOTE_ID)
    protected String remoteId;

    @DatabaseField
    protected int index;

    @DatabaseField
    protected String brand;

    @DatabaseField
    protected String category;

    @DatabaseField
    protected String subcategory;

    @DatabaseField(columnDefinition = FIELD_NAME)
    protected String name;

    @DatabaseField(columnName = FIELD_GOODS_ID)
    protected long goodsId;

    /**
     * Only fillProductFields keeps this lower-cased copy in step with name;
     * OrderProduct.createFromCategoryProduct and TaskProduct.createProduct set name without
     * setting it.
     */
    @DatabaseField(columnDefinition = FIELD_LOWERCASE_NAME)
    protected String lowercaseName;

    /**
     * Holds only the "fileName" of the first entry in the JSON "files" array; getProductImageUrl
     * passes it through URLHelper.
     */
    @DatabaseField
    protected String imageUrl;

    @DatabaseField
    protected String customerName;

    @DatabaseField
    protected String customerCode;

    @DatabaseField
    protected String vendorCode;

    /**
     * Raw JSON array text of the server's "measureUnits", parsed again on every getMeasureUnits
     * call.
     */
    @DatabaseField
    protected String jsonMeasureUnits;

    /**
     * Raw JSON object text of "baseMeasureUnit", parsed on every getBaseMeasureUnit call.
     */
    @DatabaseField
    protected String jsonBaseMeasureUnit;

    @DatabaseField(columnName = FIELD_BARCODE)
    protected String barcode;

    @DatabaseField
    protected double price;

    //region getters

    public long getIdentifier() {
        return identifier;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public long getGoodsId() {
        return goodsId;
    }

    public String getBrand() {
        return brand;
    }

    public String getCategory() {
        return category;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public String getVendorCode() {
        return vendorCode;
    }

    public double getPrice() {
        return price;
    }

    public String getCustomerName() {
        return customerName;
    }

    @Nullable
    public String getProductImageUrl() {
        // Gives null when no image file was parsed, instead of passing null on to URLHelper.
        if (imageUrl != null) {
            return URLHelper.getProductImageUrl(imageUrl);
        } else {
            return null;
        }
    }

    //endregion getters

    //region base measure unit

    @Nullable
    public MeasureUnit getBaseMeasureUnit() {
        // Empty or whitespace-only text gives null before Gson is called.
        if (StringHelper.isEmptyOrWhitespaced(jsonBaseMeasureUnit)) {
            return null;
        }
        Gson gson = new Gson();
        // Gson matches JSON keys to the field names id, measureUnitsId, name and nameShort; keys
        // that are missing leave those fields at their defaults.
        MeasureUnit measureUnit = gson.fromJson(jsonBaseMeasureUnit, new TypeToken<MeasureUnit>(){}.getType());
        // A unit without a non-blank id counts as absent, so callers get either null or a unit
        // that has an id; for example {"name":"kg"} parses but is returned as null.
        if (measureUnit == null || StringHelper.isEmptyOrWhitespaced(measureUnit.getId())) {
            return null;
        }
        return measureUnit;
    }

    //endregion base measure unit

    //region measure units

    @Nullable
    public List<MeasureUnit> getMeasureUnits() {
        if (StringHelper.isEmptyOrWhitespaced(jsonMeasureUnits)) {
            return null;
        }
        Gson gson = new Gson();
        // Gson builds a list from the array text; commons-collections' filter leaves a null
        // collection unchanged, and the check below handles that case.
        List<MeasureUnit> measureUnits = gson.fromJson(jsonMeasureUnits,
                new TypeToken<List<MeasureUnit>>(){}.getType());

        // Removes in place every unit whose id is blank, because the predicate keeps only the
        // elements for which it returns true; for example [{"id":"a"},{"name":"x"}] leaves one
        // unit.
        CollectionUtils.filter(measureUnits, new Predicate<MeasureUnit>() {
            @Override
            public boolean evaluate(MeasureUnit measureUnit) {
                return !StringHelper.isEmptyOrWhitespaced(measureUnit.getId());
            }
        });

        // A list that is empty after filtering also gives null, so callers never receive an empty
        // list.
        if (measureUnits == null || measureUnits.size() <= 0) {
            return null;
        }
        return measureUnits;
    }

    /**
     * Value object filled only by Gson or from a Parcel, because it has no setters.
     */
    public static class MeasureUnit implements Parcelable {

        private String id;
        private long measureUnitsId;
        private String name;
        private String nameShort;

        public String getId() {
            return id;
        }

        public long getMeasureUnitsId() {
            return measureUnitsId;
        }

        public String getName() {
            return name;
        }

        public String getNameShort() {
            return nameShort;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            MeasureUnit that = (MeasureUnit)o;

            // Equality uses only measureUnitsId and id, so two units that differ only in name or
            // nameShort are equal; hashCode uses the same two fields.
            if (measureUnitsId != that.measureUnitsId) {
                return false;
            }
            return id != null ? id.equals(that.id) : that.id == null;

        }

        @Override
        public int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            // Folds the 64-bit id into an int by XOR-ing its high and low halves.
            result = 31 * result + (int)(measureUnitsId ^ (measureUnitsId >>> 32));
            return result;
        }

        //region Parcelable

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in the Parcel constructor (id,
            // measureUnitsId, name, nameShort); changing the order on one side would mix up the
            // values.
            dest.writeString(this.id);
            dest.writeLong(this.measureUnitsId);
            dest.writeString(this.name);
            dest.writeString(this.nameShort);
        }

        public MeasureUnit() {}

        protected MeasureUnit(Parcel in) {
            this.id = in.readString();
            this.measureUnitsId = in.readLong();
            this.name = in.readString();
            this.nameShort = in.readString();
        }

        /**
         * Android's Parcelable contract requires a static CREATOR to rebuild instances and arrays
         * from a Parcel.
         */
        public static final Creator<MeasureUnit> CREATOR = new Creator<MeasureUnit>() {
            @Override
            public MeasureUnit createFromParcel(Parcel source) {
                return new MeasureUnit(source);
            }

            @Override
            public MeasureUnit[] newArray(int size) {
                return new MeasureUnit[size];
            }
        };

        //endregion Parcelable

    }

    //endregion measure units

    public static void fillProductFields(BaseProduct product, JSONObject productJson, int index) {
        // index is always overwritten; every other field changes only when its key is present and
        // not JSON null, so a reused stored instance keeps its old values for keys that are
        // absent.
        product.index = index;
        if (!productJson.isNull("goodsId")) {
            product.goodsId = productJson.optLong("goodsId");
        }

        // A present but blank "_id" falls back to "id"; for example {"_id":"","id":"42"} gives
        // remoteId "42".
        if (!productJson.isNull("_id")) {
            product.remoteId = productJson.optString("_id");
            if (StringHelper.isEmptyOrWhitespaced(product.remoteId)) {
                product.remoteId = productJson.optString("id");
            }
        } else if (!productJson.isNull("id")) {
            product.remoteId = productJson.optString("id");
        }

        if (!productJson.isNull("name")) {
            product.name = productJson.optString("name");
            if (product.name != null) {
                // toLowerCase with no argument uses the device's default locale.
                product.lowercaseName = product.name.toLowerCase();
            }
        }

        if (!productJson.isNull("files")) {
            JSONArray imageFiles = productJson.optJSONArray("files");
            // Only the first file is used, and an empty array leaves imageUrl unchanged.
            if (imageFiles != null && imageFiles.length() > 0) {
                JSONObject imageJson = imageFiles.optJSONObject(0);
                if (imageJson != null) {
                    product.imageUrl = imageJson.optString("fileName");
                }
            }
        }

        if (!productJson.isNull("brand")) {
            product.brand = productJson.optString("brand");
        }
        if (!productJson.isNull("category")) {
            product.category = productJson.optString("category");
        }
        if (!productJson.isNull("subcategory")) {
            product.subcategory = productJson.optString("subcategory");
        }
        if (!productJson.isNull("barcode")) {
            product.barcode = productJson.optString("barcode");
        }
        if (!productJson.isNull("customerCode")) {
            product.customerCode = productJson.optString("customerCode");
        }
        if (!productJson.isNull("vendorCode")) {
            product.vendorCode = productJson.optString("vendorCode");
        }
        if (!productJson.isNull("price")) {
            // optDouble gives NaN when the value cannot be read as a number.
            product.price = productJson.optDouble("price");
        }
        if (!productJson.isNull("customer")) {
            JSONObject customer = productJson.optJSONObject("customer");
            if (customer != null) {
                // customerName comes from the "name" of the nested customer object, not from a
                // top-level key.
                product.customerName = customer.optString("name");
            }
        }
        if (!productJson.isNull("baseMeasureUnit")) {
            // The unit is stored again as serialized JSON text so that it fits a string column;
            // getBaseMeasureUnit parses it back.
            product.jsonBaseMeasureUnit = productJson.optJSONObject("baseMeasureUnit").toString();
        }
        if (!productJson.isNull("measureUnits")) {
            product.jsonMeasureUnits = productJson.optJSONArray("measureUnits").toString();
        }
    }
}
