/*
 * Models one questionnaire question stored in the pos_questions table. It keeps both the reference
 * answer and the user's response, and the integer type code decides which type-specific fields
 * hold them. parseFromJson merges server JSON into the stored row when persistence is requested,
 * or into a fresh object otherwise, replaces the attachment files when they are given, and then
 * saves. Each answer setter also records the last known device location and a timestamp in the
 * parent mission's timezone; that mission is reached through getParentMission, which refreshes the
 * questionnaire, task, mission block and mission in turn. isAnswered and isAccepted are what
 * POSQuestionnaire counts for its completion and acceptance checks.
 */
package ru.brilalin.audit.models.mission;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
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

import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.geolocation.LocationManager;
import ru.brilalin.audit.models.interfaces.MissionAnswerableEntry;
import ru.gk.commoncomponents.helpers.DateHelper;
import ru.gk.commoncomponents.helpers.StringHelper;

@DatabaseTable(tableName = "pos_questions")
public class POSQuestion extends FileAttachmentEntity implements MissionAnswerableEntry {

    /**
     * Type codes for the type field. Number and string answers share textAnswer and
     * expectedTextAnswer, while boolean and date answers use their own fields; any other code
     * leaves the answers unparsed and makes isAnswered false.
     */
    public static final int TYPE_NUMBER_ANSWER = 0;
    public static final int TYPE_STRING_ANSWER = 1;
    public static final int TYPE_BOOLEAN_ANSWER = 2;
    public static final int TYPE_DATE_ANSWER = 3;

    /**
     * The JSON identifier is the primary key, so parseFromJson can load and update the same row on
     * every sync.
     */
    @DatabaseField(id = true)
    private String identifier;

    @DatabaseField
    private int index;

    @DatabaseField
    private int type;

    @DatabaseField
    private String question;

    @DatabaseField
    private String description;

    @DatabaseField
    private String comment;

    /**
     * textAnswer, booleanAnswer and dateAnswer hold the user's response, which is parsed from the
     * JSON key "response" or set through the setters.
     */
    @DatabaseField
    private String textAnswer;

    @DatabaseField
    private Boolean booleanAnswer;

    @DatabaseField
    private Date dateAnswer;

    /**
     * The expected* fields hold the reference answer, which is parsed from the JSON key "answer".
     */
    @DatabaseField
    private String expectedTextAnswer;

    @DatabaseField
    private Boolean expectedBooleanAnswer;

    @DatabaseField
    private Date expectedDateAnswer;

    /**
     * Latitude, longitude and GPS time are stored only when a device location is known at the
     * moment an answer is set; otherwise they keep their previous values.
     */
    @DatabaseField
    private Double answerLatitude;

    @DatabaseField
    private Double answerLongitude;

    @DatabaseField
    private Long answerGpsTimestamp;

    /**
     * Set on every answer change, whether or not a location was available.
     */
    @DatabaseField
    private Long answerTimestamp;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] photos;

    /**
     * May still be null before ORMLite loads it or before parseAttachmentFiles assigns it, which
     * is why getResponseFiles checks for null.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "id")
    private ForeignCollection<AttachmentFile> responseFiles;

    @DatabaseField
    private Boolean responseAccepted;

    /**
     * Deleting the parent questionnaire row also deletes its questions, because the column
     * definition cascades the delete.
     */
    @DatabaseField(foreign = true, columnDefinition = "integer references pos_questionnaires(identifier) on delete cascade")
    private POSQuestionnaire posQuestionnaire;

    public POSQuestion() {
    }

    /**
     * Only keys that are present and non-null overwrite fields, so a partial JSON keeps the
     * previously stored values of a persisted question. When shouldBePersisted is false, a new
     * object is always built and the question row is not written.
     */
    public static POSQuestion parseFromJson(JSONObject jsonObject, boolean shouldBePersisted, PersistentStorage persistentStorage,
                                            POSQuestionnaire parentQuestionnaire) {
        String identifier = jsonObject.optString("identifier");

        POSQuestion posQuestion = shouldBePersisted ? persistentStorage.getPOSQuestion(identifier) : null;

        if (posQuestion == null) {
            posQuestion = new POSQuestion();
            posQuestion.identifier = identifier;
        }

        if (!jsonObject.isNull("index")) {
            posQuestion.index = jsonObject.optInt("index");
        }

        if (!jsonObject.isNull("type")) {
            posQuestion.type = jsonObject.optInt("type");
        }

        if (!jsonObject.isNull("question")) {
            posQuestion.question = jsonObject.optString("question");
        }

        if (!jsonObject.isNull("description")) {
            posQuestion.description = jsonObject.optString("description");
        }

        if (!jsonObject.isNull("comment")) {
            posQuestion.comment = jsonObject.optString("comment");
        }

        // Type is parsed before this point, so the type in the same JSON (or the stored type, or 0
        // if neither exists) decides which field receives the value. For example, with type 2 an
        // "answer" of true goes to expectedBooleanAnswer.
        if (!jsonObject.isNull("answer")) {
            switch (posQuestion.getType()) {
                case TYPE_NUMBER_ANSWER:
                case TYPE_STRING_ANSWER:
                    posQuestion.expectedTextAnswer = jsonObject.optString("answer");
                    break;

                case TYPE_BOOLEAN_ANSWER:
                    posQuestion.expectedBooleanAnswer = jsonObject.optBoolean("answer");
                    break;

                case TYPE_DATE_ANSWER:
                    // Read as epoch milliseconds; if the value cannot be read as a number, optLong
                    // gives 0.
                    posQuestion.expectedDateAnswer = new Date(jsonObject.optLong("answer"));
                    break;
            }
        }

        if (!jsonObject.isNull("response")) {
            switch (posQuestion.getType()) {
                case TYPE_NUMBER_ANSWER:
                case TYPE_STRING_ANSWER:
                    posQuestion.textAnswer = jsonObject.optString("response");
                    break;

                case TYPE_BOOLEAN_ANSWER:
                    posQuestion.booleanAnswer = jsonObject.optBoolean("response");
                    break;

                case TYPE_DATE_ANSWER:
                    posQuestion.dateAnswer = new Date(jsonObject.optLong("response"));
                    break;
            }
        }

        if (!jsonObject.isNull("responseStatus")) {
            posQuestion.responseAccepted = jsonObject.optBoolean("responseStatus");
        }

        // When the "responseFiles" key is present, the attachments are rebuilt from it; when it is
        // absent, the existing files stay as they are.
        if (!jsonObject.isNull("responseFiles")) {
            JSONArray responseFilesJSONArray = jsonObject.optJSONArray("responseFiles");

            if (responseFilesJSONArray != null) {
                parseAttachmentFiles(posQuestion, responseFilesJSONArray, persistentStorage);
            }
        }

        // Set before the save so that the foreign key column points to the parent questionnaire.
        posQuestion.posQuestionnaire = parentQuestionnaire;

        if (shouldBePersisted) {
            persistentStorage.createOrUpdatePOSQuestion(posQuestion);
        }

        return posQuestion;
    }

    /**
     * Assigns an empty foreign collection so the field is non-null, hands it to
     * deleteAttachmentFiles, and stores one AttachmentFile per JSON element (always with
     * persistence on), each linked to parentQuestion. It then reloads the collection from the
     * database. An SQLException stops the remaining steps and is only printed.
     */
    private static void parseAttachmentFiles(POSQuestion parentQuestion, JSONArray attachmentFilesJSONArray, PersistentStorage persistentStorage) {
        try {
            persistentStorage.getDatabaseHelper().getPOSQuestionDao().assignEmptyForeignCollection(parentQuestion, "responseFiles");

            persistentStorage.deleteAttachmentFiles(parentQuestion.responseFiles);

            for (int i = 0; i < attachmentFilesJSONArray.length(); i++) {
                AttachmentFile.parseFromJson(attachmentFilesJSONArray.optJSONObject(i).toString(), true, persistentStorage, parentQuestion);
            }

            parentQuestion.responseFiles.refreshCollection();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDescription() {
        return description;
    }

    public String getComment() {
        return comment;
    }

    public POSQuestionnaire getPosQuestionnaire() {
        return posQuestionnaire;
    }

    public String getTextAnswer() {
        return textAnswer;
    }

    public Boolean getBooleanAnswer() {
        return booleanAnswer;
    }

    public Date getDateAnswer() {
        return dateAnswer;
    }

    public String getExpectedTextAnswer() {
        return expectedTextAnswer;
    }

    public Boolean getExpectedBooleanAnswer() {
        return expectedBooleanAnswer;
    }

    public Date getExpectedDateAnswer() {
        return expectedDateAnswer;
    }

    public String getQuestion() {
        return question;
    }

    public int getIndex() {
        return index;
    }

    public int getType() {
        return type;
    }

    public Boolean getResponseAccepted() {
        return responseAccepted;
    }

    @Override
    @NonNull
    public List<AttachmentFile> getResponseFiles() {
        // Returns a separate list so that callers cannot change the ORMLite collection, and
        // returns an empty list rather than null when nothing has been loaded.
        return responseFiles != null ? new ArrayList<>(responseFiles) : Collections.<AttachmentFile>emptyList();
    }

    @Override
    public void setParentEntity(@NonNull AttachmentFile attachmentFile) {
        attachmentFile.setPosQuestion(this);
    }

    @Override
    public void refresh(PersistentStorage persistentStorage) {
        persistentStorage.refreshPOSQuestion(this);
    }

    /**
     * Each setter stamps the location and time. clearAnswers assigns the fields directly, so it
     * adds no stamp.
     */
    public void setTextAnswer(String textAnswer) {
        this.textAnswer = textAnswer;

        setAnswerCoordinatesAndTime();
    }

    public void setBooleanAnswer(Boolean booleanAnswer) {
        this.booleanAnswer = booleanAnswer;

        setAnswerCoordinatesAndTime();
    }

    public void setDateAnswer(Date dateAnswer) {
        this.dateAnswer = dateAnswer;

        setAnswerCoordinatesAndTime();
    }

    public Double getAnswerLatitude() {
        return answerLatitude;
    }

    public Double getAnswerLongitude() {
        return answerLongitude;
    }

    public Long getAnswerGpsTimestamp() {
        return answerGpsTimestamp;
    }

    public Long getAnswerTimestamp() {
        return answerTimestamp;
    }

    /**
     * Location.getTime is the time of the fix in epoch milliseconds, which can be older than
     * answerTimestamp.
     */
    private void setAnswerCoordinatesAndTime() {
        if (LocationManager.INSTANCE.getLastDeviceLocation() != null) {
            Location location = LocationManager.INSTANCE.getLastDeviceLocation();
            answerLatitude = location.getLatitude();
            answerLongitude = location.getLongitude();
            answerGpsTimestamp = location.getTime();
        }

        // Walks the whole parent chain, refreshing each level from storage, every time an answer
        // is set.
        answerTimestamp = DateHelper.getCurrentTimestampAccordingToMissionBasePointTimezone(getParentMissionBasePointTimezone());
    }

    /**
     * Text made only of whitespace counts as unanswered. For example, "  " for a number question
     * returns false.
     */
    public boolean isAnswered() {
        switch (type) {
            case TYPE_NUMBER_ANSWER:
            case TYPE_STRING_ANSWER:
                return !StringHelper.isEmptyOrWhitespaced(textAnswer);

            case TYPE_BOOLEAN_ANSWER:
                return booleanAnswer != null;

            case TYPE_DATE_ANSWER:
                return dateAnswer != null;
        }

        return false;
    }

    /**
     * A null status, meaning the server sent no "responseStatus", counts as not accepted.
     */
    public boolean isAccepted() {
        return responseAccepted != null && responseAccepted;
    }

    /**
     * Called by POSQuestionnaire.clearAnswers. It resets the response, location, timestamps and
     * photos but keeps the expected answers, responseAccepted and responseFiles, and it writes the
     * row at once.
     */
    void clearAnswers(PersistentStorage persistentStorage) {
        textAnswer = null;
        booleanAnswer = null;
        dateAnswer = null;
        answerLatitude = null;
        answerLongitude = null;
        answerTimestamp = null;
        answerGpsTimestamp = null;
        photos = null;

        persistentStorage.updatePOSQuestion(this);
    }

    @Override
    @Nullable
    public Mission getParentMission() {
        // ORMLite foreign fields hold only the id until they are refreshed, so each level is
        // refreshed before its own parent is read.
        PersistentStorage persistentStorage = DataManager.INSTANCE.getPersistentStorage();

        POSQuestionnaire parentPOSQuestionnaire = getPosQuestionnaire();
        persistentStorage.refreshPOSQuestionnaire(parentPOSQuestionnaire);

        persistentStorage.refreshTask(parentPOSQuestionnaire.getTask());
        MissionBlock parentMissionBlock = parentPOSQuestionnaire.getTask().getMissionBlock();
        persistentStorage.refreshMissionBlock(parentMissionBlock);

        Mission parentMission = parentMissionBlock.getMission();
        persistentStorage.refreshMission(parentMission);

        return parentMission;
    }

    @Nullable
    @Override
    public Integer getParentMissionBasePointTimezone() {
        Mission parentMission = getParentMission();
        return parentMission != null ? parentMission.getBasepointTimezoneAccordingToDistributionRule() : null;
    }

    /**
     * Returns true for every question.
     */
    public boolean isAnswerRequired() {
        return true;
    }
}
