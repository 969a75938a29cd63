/*
 * Maps a customer between server JSON and an ORMLite table keyed by id. Parsing reuses a stored
 * row when saving is on, updates only the name and avatar keys present in the JSON, and then
 * writes the row back. The avatar is kept as a relative path and turned into a full image URL on
 * demand.
 */
package ru.brilalin.audit.models;

import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.helpers.URLHelper;
import ru.gk.commoncomponents.helpers.StringHelper;

@DatabaseTable(tableName = "customers")
public class Customer {

	public static Customer parseFromJson(JSONObject json, boolean shouldSaveToDatabase, PersistentStorage persistentStorage) {
		// The id falls back from _id to id; if both are empty, the id is an empty string.
		String id = json.optString("_id");
		if (StringHelper.isEmptyOrWhitespaced(id)) {
			id = json.optString("id");
		}

		Customer customer = null;
		if (shouldSaveToDatabase) {
			// A stored customer is looked up only when saving, so an in-memory parse always starts
			// from a blank object.
			customer = persistentStorage.getCustomer(id);
		}
		if (customer == null) {
			customer = new Customer();
			customer.id = id;
		}

		if (!json.isNull("name")) {
			customer.name = json.optString("name");
		}
		if (!json.isNull("avatar")) {
			JSONObject avatar = json.optJSONObject("avatar");
			if (avatar != null) {
				final String avatarName = avatar.optString("name", null),
						avatarFolder = avatar.optString("path", null);
				// Both parts must be present, and they are joined with no separator between them.
				if (avatarName != null && avatarFolder != null) {
					customer.avatar = avatarFolder.concat(avatarName);
				}
			}
		}

		if (shouldSaveToDatabase) {
			persistentStorage.createOrUpdateCustomer(customer);
		}

		return customer;
	}


	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private String name,
			avatar;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	@Nullable
	public String getAvatarUrl() {
		// Builds the full URL through URLHelper each call; with no avatar stored the result is
		// null.
		return avatar != null? URLHelper.getImageUrl(avatar): null;
	}
}
