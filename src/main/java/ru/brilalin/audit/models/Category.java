/*
 * Maps a product hierarchy category between server JSON and an ORMLite table, where each category
 * links to a customer, a parent category, child categories and products. Parsing reuses a stored
 * row when saving is on, overwrites only the fields present in the JSON, writes the row, then
 * recurses into the children and rebuilds the product list. When saving, stored children and
 * products that are absent from the JSON are removed, so the stored tree tracks the latest
 * payload.
 */
package ru.brilalin.audit.models;

import android.support.annotation.Nullable;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.helpers.URLHelper;
import ru.brilalin.audit.models.product.CategoryProduct;
import ru.gk.commoncomponents.helpers.StringHelper;

@DatabaseTable(tableName = "product_hierarchy_categories")
public class Category {

	public static final String FIELD_ID = "id",
							   FIELD_PRODUCTS_TREE_NODES_ID = "productsTreeNodesId",
							   FIELD_CUSTOMER = "customer_id",
							   FIELD_PARENT_CATEGORY = "parentCategory_id";

	/**
	 * LEVEL_TOP and LEVEL_NODE share the value 1, so comparing a level cannot tell them apart.
	 */
	public static final int LEVEL_TOP = 1,
							LEVEL_NODE = 1,
							LEVEL_LEAF = 2,
							LEVEL_EMPTY = 3,
							LEVEL_WITHOUT_HIERARCHY = 4;

	/**
	 * Parses a category with no parent and no fallback id.
	 */
	public static Category parseFromJson(JSONObject json, boolean shouldSaveToDatabase, PersistentStorage persistentStorage,
										 Customer customer) {
		return parseFromJson(json, shouldSaveToDatabase, persistentStorage, customer, null, null);
	}

	public static Category parseFromJson(JSONObject json, boolean shouldSaveToDatabase, PersistentStorage persistentStorage,
										 Customer customer, Category parentCategory, @Nullable String parentId) {
		// The id is taken from _id, then from id, then from parentId; if all are empty, the id
		// stays an empty string.
		String id = json.optString("_id");
		if (StringHelper.isEmptyOrWhitespaced(id)) {
			id = json.optString("id");
		}

		if (StringHelper.isEmptyOrWhitespaced(id) && parentId != null) {
			id = parentId;
		}

		Category category = null;
		// When saving, an existing row with this id is updated in place, so fields absent from
		// this JSON keep their stored values.
		if (shouldSaveToDatabase) {
			category = persistentStorage.getCategory(id);
		}

		if (category == null) {
			category = new Category();
			category.id = id;
		}

		// Each field is set only when its key is present and not null, which makes a parse a
		// partial update.
		if (!json.isNull("name")) {
			category.name = json.optString("name");
		}
		if (!json.isNull("avatar")) {
			JSONObject avatar = json.optJSONObject("avatar");
			if (avatar != null) {

				final String avatarName = avatar.optString("name", null),
						avatarFolder = avatar.optString("path", null);
				if (avatarName != null && avatarFolder != null) {
					// The folder and file name are joined with no separator, so a path "img/" and
					// a name "a.png" give "img/a.png".
					category.avatar = avatarFolder.concat(avatarName);
				}
			}
		}
		if (!json.isNull("goodsTreeNodesId")) {
			category.productsTreeNodesId = json.optInt("goodsTreeNodesId");
		}
		if (!json.isNull("level")) {
			category.level = json.optInt("level");
		}
		// A null customer or parent leaves any value already loaded from storage in place; nested
		// children are passed a null customer.
		if (customer != null) {
			category.customer = customer;
		}
		if (parentCategory != null) {
			category.parentCategory = parentCategory;
		}

		// The row is written before children and products are parsed, so they can refer to it as
		// their parent when they are stored.
		if (shouldSaveToDatabase) {
			persistentStorage.createOrUpdateCategory(category);
		}

		if (!json.isNull("childs")) {
			JSONArray childs = json.optJSONArray("childs");
			if (childs != null) {
				parseChildCategories(category, childs, shouldSaveToDatabase, persistentStorage);
			}
		}

		// Products are deleted even when the JSON has no goods array, in which case the saved
		// category ends up with no products.
		if (shouldSaveToDatabase) {
			// actual only when category was updated
			persistentStorage.deleteCategoryProducts(category.getId());
		}

		if (!json.isNull("goods")) {
			JSONArray goods = json.optJSONArray("goods");
			if (goods != null) {
				parseProducts(category, goods, shouldSaveToDatabase, persistentStorage);
			}
		}

		return category;
	}

	/**
	 * Parses each child recursively with this category as parent. When saving, stored children whose
	 * ids are not among the parsed ones are then deleted, so the stored tree follows the JSON.
	 */
	private static void parseChildCategories(Category parentCategory, JSONArray childs, boolean shouldSaveToDatabase, PersistentStorage persistentStorage) {
		try {
			// Gives the parent an empty foreign collection first, so the field is set even on a
			// category built in memory; the refresh below reloads it after the children are
			// stored.
			persistentStorage.getDatabaseHelper().getCategoryDao().assignEmptyForeignCollection(parentCategory, "childCategories");
			List<String> categoriesIdsToKeep = new ArrayList<>();
			for (int i=0; i<childs.length(); i++) {
				// Each child is parsed recursively with this category as its parent, and its id is
				// kept for the deletion step.
				categoriesIdsToKeep.add(parseFromJson(childs.optJSONObject(i), shouldSaveToDatabase, persistentStorage, null,
						parentCategory, null).getId());
			}
			if (shouldSaveToDatabase) {
				persistentStorage.deleteChildCategoriesExcept(parentCategory.getId(), categoriesIdsToKeep);
			}
			// A failed refresh is only logged, so the children already written stay stored.
			try {
				if (parentCategory.childCategories != null) {
					parentCategory.childCategories.refreshCollection();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private static void parseProducts(Category parentCategory, JSONArray goods, boolean shouldSaveToDatabase, PersistentStorage persistentStorage) {
		try {
			// A failure here, or in any product parse, stops the remaining products and is only
			// logged.
			persistentStorage.getDatabaseHelper().getCategoryDao().assignEmptyForeignCollection(parentCategory, "products");
			for (int i=0; i<goods.length(); i++) {
				// The position i is passed as the product's index, which the products collection
				// is ordered by.
				CategoryProduct.parseFromJson(goods.optJSONObject(i), shouldSaveToDatabase, persistentStorage, parentCategory, i);
			}
			try {
				if (parentCategory.products != null) {
					parentCategory.products.refreshCollection();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	@DatabaseField(columnName = FIELD_ID,
				   id = true)
	private String id;

	@DatabaseField
	private String name,
			avatar;

	@DatabaseField(columnName = FIELD_PRODUCTS_TREE_NODES_ID)
	private int productsTreeNodesId;

	@DatabaseField
	private int level;

	/**
	 * Per the column definition, deleting a customer row cascades to its categories.
	 */
	@DatabaseField(columnName = FIELD_CUSTOMER,
				   foreign = true,
				   columnDefinition = "integer references customers(id) on delete cascade")
	private Customer customer;

	/**
	 * A self reference: deleting a parent category deletes its child categories too.
	 */
	@DatabaseField(columnName = FIELD_PARENT_CATEGORY,
				   foreign = true,
				   columnDefinition = "integer references product_hierarchy_categories(id) on delete cascade")
	private Category parentCategory;

	/**
	 * Child categories load lazily and come back ordered by productsTreeNodesId.
	 */
	@ForeignCollectionField(eager = false,
							orderColumnName = FIELD_PRODUCTS_TREE_NODES_ID)
	private ForeignCollection<Category> childCategories;

	@ForeignCollectionField(eager = false,
							orderColumnName = "index")
	private ForeignCollection<CategoryProduct> products;


	public Category() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	public int getProductsTreeNodesId() {
		return productsTreeNodesId;
	}

	public int getLevel() {
		return level;
	}

	public Customer getCustomer() {
		return customer;
	}

	public Category getParentCategory() {
		return parentCategory;
	}

	public ForeignCollection<Category> getChildCategories() {
		return childCategories;
	}

	public ForeignCollection<CategoryProduct> getProducts() {
		return products;
	}

	@Nullable
	public String getAvatarUrl() {
		// The stored relative avatar path is expanded into an image URL by URLHelper; with no
		// avatar the result is null.
		return avatar != null? URLHelper.getImageUrl(avatar): null;
	}
}
