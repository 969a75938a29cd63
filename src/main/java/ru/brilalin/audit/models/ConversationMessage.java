/*
 * Maps one chat message of a mission between server JSON and an ORMLite table keyed by its
 * identifier. Parsing reuses a stored row when saving is on, overwrites only the keys present,
 * always links the message to the given mission, and writes it back. The message type records
 * whether a moderator or an agent sent it.
 */
package ru.brilalin.audit.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.json.JSONObject;

import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.models.mission.Mission;

@DatabaseTable(tableName = "conversation_messages")
public class ConversationMessage {

	public static int id_index = 0;
	public static final int TYPE_MODERATOR = 0,
							TYPE_AGENT = 1;

	public static ConversationMessage parseFromJson(JSONObject json, boolean shouldSaveToDatabase, PersistentStorage persistentStorage,
						 Mission mission) {
		// optString returns an empty string when the key is missing, so such messages all share
		// the key "".
		String identifier = json.optString("identifier");

		ConversationMessage message = null;
		if (shouldSaveToDatabase) {
			message = persistentStorage.getConversationMessage(identifier);
		}

		if (message == null) {
			message = new ConversationMessage();
			message.identifier = identifier;
		}

		// Each field changes only when its key is present and non-null, so missing keys keep
		// stored values.
		if (!json.isNull("index")) {
			message.index = json.optInt("index");
		}
		if (!json.isNull("senderId")) {
			message.senderId = json.optString("senderId");
		}
		if (!json.isNull("isModerator")) {
			// isModerator true gives TYPE_MODERATOR (0) and false gives TYPE_AGENT (1); when the
			// key is absent, a new message keeps 0.
			message.type = !json.optBoolean("isModerator") ? TYPE_AGENT : TYPE_MODERATOR;
		}
		if (!json.isNull("text")) {
			message.message = json.optString("text");
		}
		if (!json.isNull("time")) {
			// The time is read as milliseconds since the epoch, as the Date(long) constructor
			// expects.
			message.date = new Date(json.optLong("time"));
		}
		if (!json.isNull("name")) {
			message.username = json.optString("name");
		}

		// Unlike the other fields, mission is always overwritten, even with null.
		message.mission = mission;

		if (shouldSaveToDatabase) {
			persistentStorage.createOrUpdateConversationMessage(message);
		}

		return message;
	}


	@DatabaseField(id = true)
	private String identifier;

	@DatabaseField
	private int index,
				type;

	@DatabaseField
	private String senderId,
			message,
			username;

	@DatabaseField
	private Date date;

	/**
	 * Per the column definition, deleting the mission row cascades to its messages.
	 */
	@DatabaseField(foreign = true,
				   columnDefinition = "integer references missions(identifier) on delete cascade")
	private Mission mission;

	public String getIdentifier() {
		return identifier;
	}
	public int getIndex() {
		return index;
	}
	public int getType() {
		return type;
	}
	public String getMessage() {
		return message;
	}
	public Date getDate() {
		return date;
	}
	public String getUsername() {
		return username;
	}
	public Mission getMission() {
		return mission;
	}
}
