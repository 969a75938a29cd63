/*
 * Turns a server JSON message into a row of the chat_messages table, linked to a chat and owning
 * attachment files through an eager foreign collection. parseFromJson merges the JSON into the
 * stored message or a new one, then resolves or creates the chat. It saves the message and only
 * then replaces its attachments, so that the attachment rows can reference a stored parent. Sender
 * data is kept as raw JSON text and decoded on demand.
 */
package ru.brilalin.audit.models.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.models.mission.AttachmentFile;
import ru.brilalin.audit.models.mission.FileAttachmentEntity;
import ru.brilalin.audit.models.simple.User;
import ru.gk.commoncomponents.helpers.StringHelper;

/**
 * Сообщение в чате
 */
@DatabaseTable(tableName = "chat_messages")
public class ChatMessage extends FileAttachmentEntity {

    /**
     * Сообщение от сотрудника.
     */
    public static final int TYPE_AGENT = 0;
    /**
     * Сообщение от модератора.
     */
    public static final int TYPE_MODERATOR = 1;
    /**
     * Системное сообщение.
     */
    public static final int TYPE_SYSTEM = 2;
    /**
     * Мульти-адресное сообщение модератора.
     */
    public static final int TYPE_MODERATOR_MULTICAST = 3;
    /**
     * Имя колонки с порядковым номером сообщения.
     */
    public static final String FIELD_MESSAGE_INCREMENTAL_ID = "messageId";
    /**
     * Имя колонки со ссылкой на чат.
     */
    public static final String FIELD_CHAT_ID = "chat_id";
    @DatabaseField(id = true)
    private String id;
    /**
     * Server-side sequence number read from chatMessagesId, kept apart from the string primary key
     * id.
     */
    @DatabaseField(columnName = FIELD_MESSAGE_INCREMENTAL_ID)
    private long messageId;
    @DatabaseField
    private int type;
    @DatabaseField
    private String message;
    @DatabaseField
    private Date date;
    @DatabaseField
    private String jsonSender;
    /**
     * With on delete NO ACTION the database does not remove messages along with their chat.
     */
    @DatabaseField(columnName = FIELD_CHAT_ID, foreign = true, columnDefinition = "VARCHAR references chats(id) on delete NO ACTION")
    private Chat chat;
    /**
     * Loaded together with the message and ordered by the attachment id column.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "id")
    private ForeignCollection<AttachmentFile> attachmentFiles;

    public static ChatMessage parseFromJson(JSONObject obj, boolean saveInPersistentStorage, PersistentStorage persistentStorage, Chat chat) {
        String id = obj.optString("id");
        ChatMessage result = null;
        if (saveInPersistentStorage) {
            result = persistentStorage.getChatMessage(id);
        }
        if (result == null) {
            result = new ChatMessage();
            result.id = id;
        }
        // Each field is overwritten only when its key is present and non-null, so a partial JSON
        // keeps the values already stored for this id.
        if (!obj.isNull("chatMessagesId")) {
            result.messageId = obj.optLong("chatMessagesId");
        }
        if (!obj.isNull("type")) {
            result.type = obj.optInt("type");
        }
        if (!obj.isNull("text")) {
            result.message = obj.optString("text");
        }
        // The timestamp is read as milliseconds since the epoch, as Date(long) expects.
        if (!obj.isNull("timestamp")) {
            result.date = new Date(obj.optLong("timestamp"));
        }
        if (!obj.isNull("sender")) {
            result.jsonSender = obj.optString("sender");
        }
        // Without a given chat, it is looked up by chatId. If it is missing, a bare Chat holding
        // only that id is created and stored, even when saveInPersistentStorage is false, so the
        // foreign key points to a stored chat row.
        if (chat == null) {
            String chatId = obj.optString("chatId");
            chat = persistentStorage.getChatPersistentStorage().getChat(chatId);
            if (chat == null) {
                chat = new Chat(chatId);
                persistentStorage.getChatPersistentStorage().createOrUpdateChat(chat);
            }
        }
        result.chat = chat;
        if (saveInPersistentStorage) {
            persistentStorage.createOrUpdateChatMessage(result);
        }
        // Attachments are handled only after the save above, because each AttachmentFile is stored
        // with this message as its parent; an absent or null key leaves existing attachments
        // untouched.
        if (!obj.isNull("attachments")) {
            JSONArray lineJsonArray = obj.optJSONArray("attachments");
            if (lineJsonArray != null) {
                parseAttachmentFiles(result, lineJsonArray, persistentStorage);
            }
        }
        return result;
    }

    private static void parseAttachmentFiles(ChatMessage chatMessage, JSONArray lineJsonArray, PersistentStorage persistentStorage) {
        try {
            // Binding an empty collection through the DAO makes attachmentFiles non-null and tied
            // to this message. The stored attachments are then deleted and re-parsed, so the JSON
            // array fully replaces them.
            persistentStorage.getDatabaseHelper().getChatMessageDao().assignEmptyForeignCollection(chatMessage, "attachmentFiles");
            persistentStorage.deleteAttachmentFiles(chatMessage.attachmentFiles);
            for (int i = 0; i < lineJsonArray.length(); i++) {
                String objString = lineJsonArray.optJSONObject(i).toString();
                // Each attachment is parsed and saved with this message as its parent.
                AttachmentFile.parseFromJson(objString, true, persistentStorage, chatMessage);
            }
            // Reloads the collection from the database so it holds the newly stored files.
            chatMessage.attachmentFiles.refreshCollection();
        } catch (SQLException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public String getId() {
        return id;
    }

    public long getMessageId() {
        return messageId;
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

    @Nullable
    public User getSender() {
        // Empty or whitespace sender text yields null; otherwise the stored JSON is deserialized
        // with Gson on every call.
        if (StringHelper.isEmptyOrWhitespaced(jsonSender)) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(jsonSender, new TypeToken<User>() {
        }.getType());
    }

    public Chat getChat() {
        return chat;
    }

    @NonNull
    @Override
    public List<AttachmentFile> getResponseFiles() {
        // Returns a new list, so callers can change it without touching the ORMLite collection;
        // with no collection bound it returns an empty list.
        return attachmentFiles != null ? new ArrayList<>(attachmentFiles) : Collections.<AttachmentFile>emptyList();
    }

    @Override
    public void setParentEntity(@NonNull AttachmentFile attachmentFile) {
        // Links the new attachment back to this message as its owner.
        attachmentFile.setChatMessage(this);
    }

    @Override
    public void refresh(PersistentStorage persistentStorage) {
        persistentStorage.refreshChatMessage(this);
    }

    /**
     * Equality and hash depend only on id, so a freshly parsed instance equals the stored instance
     * of the same message.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ChatMessage chatMessage = (ChatMessage) o;
        return id.equals(chatMessage.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
