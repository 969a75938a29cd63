/*
 * An ORMLite-persisted order in the "orders" table, with its products in an eager foreign
 * collection sorted by the "index" column. An order starts either locally as a draft through
 * createNewOrder, or from server JSON through parseFromJson. When saving, parseFromJson updates
 * the stored row, writes it, parses the products and then deletes stored products missing from the
 * response. A status of STATUS_EDITING keeps the local status and products from being overwritten
 * by server data. getJsonValue serialises the products back into the array sent to the server.
 */
package ru.brilalin.audit.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.seppius.i18n.plurals.PluralResources;

import java.io.IOException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brilalin.audit.R;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.models.product.BaseProduct;
import ru.brilalin.audit.models.product.OrderProduct;
import ru.gk.commoncomponents.helpers.DateHelper;
import ru.gk.commoncomponents.helpers.StringHelper;
import ru.gk.commoncomponents.networking.JSONSerializable;

@DatabaseTable(tableName = "orders")
public class Order implements JSONSerializable {
	/**
	 * DRAFT is set by createNewOrder and EDITING by beginEditing. Any value can also come from the
	 * JSON "status" field, except while the order is EDITING.
	 */
	public static final int STATUS_DRAFT = -1;
	public static final int STATUS_EDITING = -2;
	public static final int STATUS_NEW = 0;
	public static final int STATUS_PROCESSED = 1;
	public static final int STATUS_CANCELLED = 2;
	public static final int STATUS_EDITED = 3;

	public static final String FIELD_ID = "id";
	public static final String FIELD_CREATE_DATE = "createDate";
	public static final String FIELD_ORDERS_ID = "ordersId";
	public static final String FIELD_STATUS = "status";

	@DatabaseField(columnName = FIELD_ID, id = true)
	private String id;

	@DatabaseField(columnName = FIELD_ORDERS_ID)
	private int ordersId;

	@DatabaseField(columnName = FIELD_CREATE_DATE)
	private Date createDate;

	@DatabaseField(columnName = FIELD_STATUS)
	private int status;

	/**
	 * eager = true loads the products together with the order. The collection is null until
	 * ORMLite assigns it.
	 */
	@ForeignCollectionField(orderColumnName = "index", eager = true)
	private ForeignCollection<OrderProduct> products;

	/**
	 * Uses a random UUID string as the primary key. products is not assigned here.
	 */
	public static Order createNewOrder () {
		Order order = new Order();
		order.id = UUID.randomUUID().toString();
		order.status = STATUS_DRAFT;
		order.createDate = new Date(System.currentTimeMillis());
		return order;
	}

	/**
	 * The id comes from "_id", or from "id" when "_id" is blank. With saveToStorage, the stored
	 * order is reused, so fields that are null or absent in the JSON keep their stored values.
	 * Without it, a fresh order is built. persistentStorage must still be non-null whenever
	 * "goods" is present, because parseProducts always reaches its DAO.
	 */
	public static Order parseFromJson(JSONObject json, boolean saveToStorage, PersistentStorage persistentStorage) {
		String orderId = json.optString("_id");
		if (StringHelper.isEmptyOrWhitespaced(orderId)) {
			orderId = json.optString("id");
		}

		Order order = null;

		if (saveToStorage) {
			order = persistentStorage.getOrder(orderId);
		}

		if (order == null) {
			order = new Order();
			order.id = orderId;
		}

		if (!json.isNull(FIELD_ORDERS_ID)) {
			order.ordersId = json.optInt(FIELD_ORDERS_ID);
		}
		if (!json.isNull(FIELD_CREATE_DATE)) {
			order.createDate = new Date(json.optLong(FIELD_CREATE_DATE));
		}
		// A locally edited order keeps its status, so a server refresh does not end an edit in
		// progress. Its goods are skipped for the same reason.
		if (!json.isNull(FIELD_STATUS) && order.status != STATUS_EDITING) {
			order.status = json.optInt(FIELD_STATUS);
		}

		// The order row is written before the products are parsed, so it exists when product rows
		// referring to it are saved.
		if (saveToStorage) {
			persistentStorage.createOrUpdateOrder(order);
		}

		if (!json.isNull("goods") && order.status != STATUS_EDITING) {
			JSONArray goods = json.optJSONArray("goods");
			if (goods != null) {
				parseProducts(order, goods, saveToStorage, persistentStorage);
			}
		}

		return order;
	}

	/**
	 * Gives the order an empty DAO-backed products collection, which lets refreshCollection reload
	 * it later. Each product's position i is passed on, and the returned identifiers are
	 * collected. SQLExceptions are only logged, so the order keeps whatever collection state it
	 * reached.
	 */
	private static void parseProducts (Order order, JSONArray products, boolean saveToStorage, PersistentStorage persistentStorage) {
		try {
			Dao<Order, String> ordersDao = persistentStorage.getDatabaseHelper().getOrderDao();
			ordersDao.assignEmptyForeignCollection(order, "products");

			List<Long> identifiers = new ArrayList<>();

			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.optJSONObject(i);
				OrderProduct orderProduct = OrderProduct.parseFromJson(product, saveToStorage, persistentStorage, order, i);
				identifiers.add(orderProduct.getIdentifier());
			}

			// When saving, runs after all identifiers are collected, so products missing from the
			// response are removed. An empty goods array removes all of them.
			if (saveToStorage) {
				persistentStorage.deleteOrderProductsExcept(order.getId(), identifiers);
			}

			// Reloads the collection from the database, so it reflects the rows just saved and
			// deleted.
			try {
				if (order.products != null) {
					order.products.refreshCollection();
				}
			} catch (SQLException e) {
				ThrowableExtension.printStackTrace(e);
			}
		} catch (SQLException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	public String getId() {
		return id;
	}

	public int getOrdersId() {
		return ordersId;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public int getStatus() {
		return status;
	}

	public ForeignCollection<OrderProduct> getProducts() {
		return products;
	}

	/**
	 * Sums price × count over all products. For example, 10.5 × 2 plus 3 × 1 gives 24.0. A null
	 * collection gives 0.
	 */
	public double getTotalPrice() {
		double totalPrice = 0;
		if (products != null) {
			for (OrderProduct product : products) {
				totalPrice += product.getPrice() * product.getCount();
			}
		}
		return totalPrice;
	}

	@Nullable
	public String getDateText(@NonNull Context context) {
		return context.getString(R.string.fragment_order_list_order_date_format,
				DateHelper.humanReadableDate(getCreateDate()));
	}

	/**
	 * Picks the plural form from the product count. The total prefix is prepended unless
	 * omitTotalPrefix is set. Returns null when products is null, or when PluralResources cannot
	 * be built because its constructor threw NoSuchMethodException.
	 */
	@Nullable
	public String getTotalProductsCountText(@NonNull Context context, boolean omitTotalPrefix) {
		if (products != null) {
			PluralResources pluralResources = null;
			try {
				pluralResources = new PluralResources(context.getResources());
			} catch (NoSuchMethodException e) {
				ThrowableExtension.printStackTrace(e);
			}
			if (pluralResources != null) {
				int totalProductsCount = products.size();
				String result = pluralResources.getQuantityString(R.plurals.fragment_order_products_count_format,
						totalProductsCount, totalProductsCount);
				if (!omitTotalPrefix) {
					return context.getString(R.string.fragment_order_total_text).concat(result);
				} else {
					return result;
				}
			}
		}

		return null;
	}

	@Nullable
	public String getTotalProductsPriceText(@NonNull Context context, @NonNull NumberFormat formatter) {
		return context.getString(R.string.order_product_price_format,
				formatter.format(getTotalPrice()));
	}

	/**
	 * Any status outside the six constants yields null.
	 */
	@Nullable
	public String getStatusText(@NonNull Context context) {
		String result = null;
		switch (status) {
			case STATUS_DRAFT:
				result = context.getString(R.string.fragment_order_status_draft);
				break;
			case STATUS_EDITING:
				result = context.getString(R.string.fragment_order_status_editing);
				break;
			case STATUS_NEW:
				result = context.getString(R.string.fragment_order_status_new);
				break;
			case STATUS_PROCESSED:
				result = context.getString(R.string.fragment_order_status_processed);
				break;
			case STATUS_CANCELLED:
				result = context.getString(R.string.fragment_order_status_cancelled);
				break;
			case STATUS_EDITED:
				result = context.getString(R.string.fragment_order_status_edited);
				break;
		}

		return result;
	}

	public boolean isEditingEnabled() {
		return status == STATUS_DRAFT || status == STATUS_EDITING;
	}

	/**
	 * Only NEW and PROCESSED orders move to EDITING. DRAFT, CANCELLED, EDITED and EDITING are left
	 * unchanged.
	 */
	public void beginEditing() {
		if (status == STATUS_NEW || status == STATUS_PROCESSED) {
			status = STATUS_EDITING;
		}
	}

	/**
	 * Emits one object per product: "_id", "count" and a "measureUnit" object, which stays empty
	 * when the product has no unit. A JSONException ends the loop and returns the array built so
	 * far. The iterator is closed in finally so its database cursor is released on every path.
	 * products must be non-null here.
	 */
	@Override
	public Object getJsonValue() {
		JSONArray goodsArray = new JSONArray();
		CloseableIterator<OrderProduct> iterator = products.closeableIterator();
		try {
			while (iterator.hasNext()) {
				OrderProduct orderProduct = iterator.next();
				JSONObject product = new JSONObject();
				product.put("_id", orderProduct.getRemoteId());
				product.put("count", orderProduct.getCount());

				JSONObject measureUnit = new JSONObject();
				BaseProduct.MeasureUnit productMeasureUnit = orderProduct.getMeasureUnit();
				if (productMeasureUnit != null) {
					measureUnit.put("_id", productMeasureUnit.getId());
				}
				product.put("measureUnit", measureUnit);

				goodsArray.put(product);
			}
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			try {
				iterator.close();
			} catch (IOException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		return goodsArray;
	}
}
