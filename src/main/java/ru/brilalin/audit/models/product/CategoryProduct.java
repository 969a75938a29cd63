/*
 * Stores the products of a product category in "category_products", linked to their Category so
 * that deleting the category also deletes them. parseFromJson reuses a stored row matched by
 * remote id and category, refills it through fillProductFields, and saves it when persist is set.
 * Equality and hashing use only remoteId.
 */
package ru.brilalin.audit.models.product;

import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.models.Category;
import ru.gk.commoncomponents.helpers.StringHelper;

@DatabaseTable(tableName = "category_products")
public class CategoryProduct extends BaseProduct {

    public static final String FIELD_PARENT_CATEGORY_ID = "parentCategory_id";

    /**
     * As a foreign field, only the category's id is stored; the SQL references clause deletes
     * these rows when the category row is deleted.
     */
    @DatabaseField(columnName = FIELD_PARENT_CATEGORY_ID, columnDefinition =
            "VARCHAR references product_hierarchy_categories(id) on delete cascade", foreign = true)
    private Category parentCategory;

    // parsing from json
    public static CategoryProduct parseFromJson(JSONObject productJson, boolean persist, PersistentStorage persistentStorage,
                                                @Nullable Category parentCategory, int index) {
        // The lookup id follows the same "_id"-then-"id" fallback that fillProductFields uses for
        // remoteId.
        String productId = productJson.optString("_id");
        if (StringHelper.isEmptyOrWhitespaced(productId)) {
            productId = productJson.optString("id");
        }
        CategoryProduct categoryProduct = null;
        // Storage is searched only when persisting with a known parent; otherwise a new instance
        // is built and storage is never touched.
        if (persist && parentCategory != null) {
            categoryProduct = persistentStorage.getCategoryProduct(productId, parentCategory.getId());
        }
        if (categoryProduct == null) categoryProduct = new CategoryProduct();

        BaseProduct.fillProductFields(categoryProduct, productJson, index);

        // Set after filling, so it replaces any stored parent, even with null.
        categoryProduct.parentCategory = parentCategory;

        if (persist) persistentStorage.createOrUpdateCategoryProduct(categoryProduct);

        return categoryProduct;
    }

    //region getters
    public Category getParentCategory() {
        return parentCategory;
    }
    //endregion getters

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BaseProduct that = (BaseProduct)o;

        // Because only remoteId is compared, the same server product under two categories counts
        // as equal.
        return remoteId != null ? remoteId.equals(that.remoteId) : that.remoteId == null;

    }

    @Override
    public int hashCode() {
        return remoteId != null ? remoteId.hashCode() : 0;
    }
}
