/*
 * Maps a chat record from JSON onto an ORMLite row of the chats table. Each row is keyed by a
 * string id and carries a chat type and an optional link to a mission row used as the report.
 * parseFromJson reuses the stored row when asked to save, overwrites only the fields present in
 * the JSON, and writes the result back.
 */
package ru.brilalin.audit.models.chat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.models.mission.Mission;

/**
 * Чат, хранящийся в таблице chats.
 */
@DatabaseTable(tableName = "chats")
public class Chat {
    /**
     * Тип чата: с агентом.
     */
    public static final int TYPE_AGENT = 0;
    /**
     * Тип чата: по отчёту.
     */
    public static final int TYPE_REPORT = 1;
    /**
     * Имя колонки со ссылкой на отчёт.
     */
    public static final String FIELD_REPORT_ID = "report_id";
    /**
     * Имя колонки с типом чата.
     */
    public static final String FIELD_TYPE = "type";
    @DatabaseField(id = true)
    private String id;
    /**
     * The column definition makes the database delete a chat together with the mission row it
     * refers to.
     */
    @DatabaseField(columnName = FIELD_REPORT_ID, foreign = true, columnDefinition = "VARCHAR references missions(identifier) on delete cascade")
    private Mission report;
    @DatabaseField(columnName = FIELD_TYPE)
    private int type;

    /**
     * No-argument constructor that ORMLite uses to build rows read from the database.
     */
    public Chat() {
    }

    public Chat(String id) {
        this.id = id;
    }

    public static Chat parseFromJson(JSONObject obj, boolean saveInPersistentStorage, PersistentStorage persistentStorage) {
        String id = obj.optString("_id");
        Chat result = null;
        if (saveInPersistentStorage) {
            result = persistentStorage.getChatPersistentStorage().getChat(id);
        }
        if (result == null) {
            result = new Chat();
            result.id = id;
        }
        // Absent or null keys leave the current value, so a partial update keeps the stored type;
        // a new chat defaults to type 0, TYPE_AGENT.
        if (!obj.isNull("type")) {
            result.type = obj.optInt("type");
        }
        if (!obj.isNull("report")) {
            JSONObject jsonReport = obj.optJSONObject("report");
            if (jsonReport != null) {
                // The report is resolved by its _id against stored missions, so it stays null if
                // that mission is not stored yet.
                result.report = persistentStorage.getMission(jsonReport.optString("_id"));
            }
        }
        if (saveInPersistentStorage) {
            persistentStorage.getChatPersistentStorage().createOrUpdateChat(result);
        }
        return result;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }
}
