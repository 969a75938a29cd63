/*
 * Persists an attached file as an ORMLite row in attachment_files and moves it between JSON, the
 * database and Android parcels. Instances come from Gson parsing of a JSON string. The parse
 * overloads then attach the file to a task, question, POS question or chat message, each
 * single-parent overload filling just one of those, and can store it through PersistentStorage.
 * getJsonValue builds the outgoing JSON from the file path rather than from the stored MIME type,
 * and the parcel form carries only id, src and mimeType.
 */
package ru.brilalin.audit.models.mission;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.helpers.FileHelper;
import ru.brilalin.audit.models.chat.ChatMessage;
import ru.gk.commoncomponents.networking.JSONSerializable;

@DatabaseTable(tableName = "attachment_files")
public class AttachmentFile implements Parcelable, JSONSerializable {
    public static final String MIME_TYPE_IMAGE = "image/jpeg";
    public static final String MIME_TYPE_AUDIO = "audio/mp4";

    /**
     * Assigned by the database on insert, so it stays 0 on an object that was never stored, unless
     * Gson filled it from an id key in the JSON.
     */
    @DatabaseField(generatedId = true)
    private long id;
    /**
     * Each parent column is declared with on delete cascade, so removing a parent row is set up to
     * remove its attachment rows too; the chat message key is text, the others are integers.
     */
    @DatabaseField(columnDefinition = "integer references tasks(identifier) on delete cascade", foreign = true)
    private Task task;
    @DatabaseField(columnDefinition = "integer references questions(identifier) on delete cascade", foreign = true)
    private Question question;
    @DatabaseField(columnDefinition = "integer references pos_questions(identifier) on delete cascade", foreign = true)
    private POSQuestion posQuestion;
    @DatabaseField(columnDefinition = "VARCHAR references chat_messages(id) on delete cascade", foreign = true)
    private ChatMessage chatMessage;
    @DatabaseField
    private String src;
    /**
     * Read from the JSON key mimetype; the prefix filters in FileAttachmentEntity match against
     * this value.
     */
    @DatabaseField
    @SerializedName("mimetype")
    private String mimeType;

    /**
     * Rebuilds instances through the protected Parcel constructor, so task, question, POS question
     * and chat message are null after a parcel round trip.
     */
    public static final Creator<AttachmentFile> CREATOR = new Creator<AttachmentFile>() {
        @Override
        public AttachmentFile createFromParcel(Parcel in) {
            return new AttachmentFile(in);
        }

        @Override
        public AttachmentFile[] newArray(int size) {
            return new AttachmentFile[size];
        }
    };


    /**
     * For ORMLite
     */
    public AttachmentFile() {

    }

    public AttachmentFile(String src, String mimeType) {
        this.src = src;
        this.mimeType = mimeType;
    }

    public long getId() {
        return id;
    }

    public String getSrc() {
        return src;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Task getTask() {
        return task;
    }

    public Question getQuestion() {
        return question;
    }

    public POSQuestion getPosQuestion() {
        return posQuestion;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public void setPosQuestion(POSQuestion posQuestion) {
        this.posQuestion = posQuestion;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    /**
     * Each single-parent overload delegates with the other three parents passed as null.
     */
    public static AttachmentFile parseFromJson(String jsonString, boolean checkForExistingAnswer, PersistentStorage dataStorage, @NonNull Task task) {
        return parseFromJson(jsonString, checkForExistingAnswer, dataStorage, task, null, null, null);
    }

    public static AttachmentFile parseFromJson(String jsonString, boolean checkForExistingAnswer, PersistentStorage dataStorage, @NonNull Question question) {
        return parseFromJson(jsonString, checkForExistingAnswer, dataStorage, null, question, null, null);
    }

    public static AttachmentFile parseFromJson(String jsonString, boolean checkForExistingAnswer, PersistentStorage dataStorage, @NonNull POSQuestion posQuestion) {
        return parseFromJson(jsonString, checkForExistingAnswer, dataStorage, null, null, posQuestion, null);
    }

    public static AttachmentFile parseFromJson(String jsonString, boolean checkForExistingAnswer, PersistentStorage dataStorage, @NonNull ChatMessage chatMessage) {
        return parseFromJson(jsonString, checkForExistingAnswer, dataStorage, null, null, null, chatMessage);
    }

    /**
     * Gson fills src, mimeType and any other matching keys, then all four parent fields are
     * overwritten from the arguments, so a parent present in the JSON never survives. The row is
     * created or updated only when checkForExistingAnswer is true; otherwise the object is
     * returned unsaved.
     */
    public static AttachmentFile parseFromJson(String jsonString, boolean checkForExistingAnswer, PersistentStorage dataStorage, @Nullable Task task, @Nullable Question question, @Nullable POSQuestion posQuestion, @Nullable ChatMessage chatMessage) {
        Gson gson = new Gson();
        AttachmentFile attachmentFile = gson.fromJson(jsonString, AttachmentFile.class);

        attachmentFile.task = task;
        attachmentFile.question = question;
        attachmentFile.posQuestion = posQuestion;
        attachmentFile.chatMessage = chatMessage;

        if (checkForExistingAnswer) {
            dataStorage.createOrUpdateAttachmentFile(attachmentFile);
        }
        return attachmentFile;
    }

    @Override
    public Object getJsonValue() {
        // src is sent as the bare file name, so /data/a/photo.jpg becomes photo.jpg. The MIME type
        // is worked out again from the file URI instead of being taken from the mimeType field.
        JSONObject result = new JSONObject();
        try {
            File file = new File(this.getSrc());
            result.put("src", file.getName());
            String fileUri = file.toURI().toString();

            String mime = FileHelper.getMimeType(file.toURI().toString());

            // An unresolved or video/mp4 type is reported as audio/mp4 when the URI contains .mp4,
            // so rec.mp4 goes out as audio/mp4. A null type for any other extension leaves
            // mimetype out of the object, since JSONObject.put with a null value removes the key.
            if (mime == null || mime.equals("video/mp4")) {
                if (fileUri.contains(".mp4")) {
                    mime = "audio/mp4";
                }
            }

            result.put("mimetype", mime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(src);
        dest.writeString(mimeType);
    }

    protected AttachmentFile(Parcel in) {
        id = in.readLong();
        src = in.readString();
        mimeType = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
