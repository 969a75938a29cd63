/*
 * Models a questionnaire stored in pos_questionnaires; it belongs to a Task and owns POSQuestion
 * rows sorted by their index. parseFromJson merges JSON into the stored object or a new one and
 * saves it before parsing the questions, because each question row refers to it. It then passes
 * the ids of the parsed questions to deletePOSQuestionsExcept and saves again. The other methods
 * refresh the questions from storage and combine them into a completion status, an acceptance
 * flag, upload response entries and a file-name map, or clear every answer.
 */
package ru.brilalin.audit.models.mission;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.brilalin.audit.datamanager.persistent.PersistentStorage;

@DatabaseTable(tableName = "pos_questionnaires")
public class POSQuestionnaire {

    /**
     * Returned by getCompletionStatus, based on how many questions are answered: none, some or
     * all.
     */
    public static final int COMPLETION_STATUS_NOT_COMPLETE = 0;
    public static final int COMPLETION_STATUS_PARTIALLY_COMPLETE = 1;
    public static final int COMPLETION_STATUS_COMPLETE = 2;

    @DatabaseField(id = true)
    private String identifier;

    @DatabaseField
    private int index;

    @DatabaseField
    private String name;

    @DatabaseField
    private String description;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] photos;

    /**
     * Eagerly loaded and ordered by each question's index column.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "index")
    private ForeignCollection<POSQuestion> questions;

    @DatabaseField(foreign = true, columnDefinition = "integer references tasks(identifier) on delete cascade")
    private Task task;

    public POSQuestionnaire() {
    }

    public static POSQuestionnaire parseFromJson(JSONObject jsonObject, boolean shouldBePersisted, PersistentStorage persistentStorage,
                                                 Task parentTask) {
        String identifier = jsonObject.optString("identifier");

        POSQuestionnaire posQuestionnaire = shouldBePersisted ? persistentStorage.getPOSQuestionnaire(identifier) : null;

        if (posQuestionnaire == null) {
            posQuestionnaire = new POSQuestionnaire();
            posQuestionnaire.identifier = identifier;
        }

        if (!jsonObject.isNull("index")) {
            posQuestionnaire.index = jsonObject.optInt("index");
        }

        if (!jsonObject.isNull("name")) {
            posQuestionnaire.name = jsonObject.optString("name");
        }

        if (!jsonObject.isNull("description")) {
            posQuestionnaire.description = jsonObject.optString("description");
        }

        // Reset on every parse. A missing, null or empty "photos" array therefore leaves null
        // rather than the old photos, and an empty array gives null, not a zero-length array.
        posQuestionnaire.photos = null;

        if (!jsonObject.isNull("photos")) {
            JSONArray photos = jsonObject.optJSONArray("photos");

            if (photos != null && photos.length() > 0) {
                posQuestionnaire.photos = new String[photos.length()];

                for (int i = 0; i < photos.length(); i++) {
                    posQuestionnaire.photos[i] = photos.optString(i);
                }
            }
        }

        posQuestionnaire.task = parentTask;

        // The first save creates the row that the question rows will reference through their
        // foreign key.
        if (shouldBePersisted) {
            persistentStorage.createOrUpdatePOSQuestionnaire(posQuestionnaire);
        }

        // When "questions" is absent, the stored questions are left untouched.
        if (!jsonObject.isNull("questions")) {
            JSONArray posQuestionsJSONArray = jsonObject.optJSONArray("questions");

            if (posQuestionsJSONArray != null) {
                try {
                    persistentStorage.getDatabaseHelper().getPOSQuestionnaireDao().assignEmptyForeignCollection(posQuestionnaire, "questions");

                    List<String> posQuestionIdentifiers = new ArrayList<>();

                    for (int i = 0; i < posQuestionsJSONArray.length(); i++) {
                        // Each question is always persisted, whatever shouldBePersisted says, and
                        // is linked to this questionnaire.
                        POSQuestion posQuestion = POSQuestion.parseFromJson(posQuestionsJSONArray.optJSONObject(i),
                                true, persistentStorage, posQuestionnaire);

                        posQuestionIdentifiers.add(posQuestion.getIdentifier());
                    }

                    // Runs only after the loop, so the list holds every id from this JSON; an
                    // SQLException in the loop skips this call.
                    persistentStorage.deletePOSQuestionsExcept(posQuestionnaire.getIdentifier(), posQuestionIdentifiers);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Kept in a separate try block so the collection is still reloaded when parsing
                // the questions fails.
                try {
                    if (posQuestionnaire.questions != null) {
                        posQuestionnaire.questions.refreshCollection();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        // The second save runs after the questions are stored.
        if (shouldBePersisted) {
            persistentStorage.createOrUpdatePOSQuestionnaire(posQuestionnaire);
        }

        return posQuestionnaire;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String[] getPhotos() {
        return photos;
    }

    public Task getTask() {
        return task;
    }

    public int getIndex() {
        return index;
    }

    public ForeignCollection<POSQuestion> getQuestions() {
        return questions;
    }

    /**
     * refreshAll reloads each question so that answers saved elsewhere are counted. An empty
     * collection returns true (0 == 0), and a null collection returns false.
     */
    public boolean isCompleted() {
        if (questions != null) {
            try {
                questions.refreshAll();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            List<POSQuestion> questionsList = new ArrayList<>(questions);

            int answeredQuestionsCount = 0;

            for (POSQuestion posQuestion : questionsList) {
                if (posQuestion.isAnswered()) {
                    answeredQuestionsCount++;
                }
            }

            return answeredQuestionsCount == questionsList.size();
        }

        return false;
    }

    /**
     * Zero answered is checked first, so an empty questionnaire is NOT_COMPLETE here even though
     * isCompleted returns true for it. For example, 3 questions with 2 answered give
     * PARTIALLY_COMPLETE.
     */
    public int getCompletionStatus() {
        if (questions != null) {
            try {
                questions.refreshAll();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            List<POSQuestion> questionsList = new ArrayList<>(questions);

            int answeredQuestionsCount = 0;

            for (POSQuestion posQuestion : questionsList) {
                if (posQuestion.isAnswered()) {
                    answeredQuestionsCount++;
                }
            }

            if (answeredQuestionsCount == 0) {
                return COMPLETION_STATUS_NOT_COMPLETE;
            } else if (answeredQuestionsCount == questionsList.size()) {
                return COMPLETION_STATUS_COMPLETE;
            } else {
                return COMPLETION_STATUS_PARTIALLY_COMPLETE;
            }
        }

        return COMPLETION_STATUS_NOT_COMPLETE;
    }

    /**
     * Unlike the other checks, it does not call refreshAll, so it uses the question values already
     * in memory. An empty collection returns true.
     */
    public boolean isAccepted() {
        if (questions != null) {
            List<POSQuestion> questionsList = new ArrayList<>(questions);

            int acceptedQuestionsCount = 0;

            for (POSQuestion posQuestion : questionsList) {
                if (posQuestion.isAccepted()) {
                    acceptedQuestionsCount++;
                }
            }

            return acceptedQuestionsCount == questionsList.size();
        }

        return false;
    }

    /**
     * Appends one entry per answered question, carrying the id, the constant 4, the type, the
     * converted value, the location and timestamps, the attachment files and the comment.
     * Unanswered questions add nothing.
     */
    public void serializeResponses(List<Mission.MissionResponseEntry> missionResponseEntriesList) {
        if (questions != null) {
            try {
                questions.refreshAll();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            List<POSQuestion> questionsList = new ArrayList<>(questions);

            for (POSQuestion posQuestion : questionsList) {
                if (posQuestion.isAnswered()) {
                    List<File> files = new ArrayList<>();

                    List<AttachmentFile> attachmentFilesList = posQuestion.getResponseFiles();

                    for (int i = 0; i < attachmentFilesList.size(); i++) {
                        String filePath = attachmentFilesList.get(i).getSrc();
                        files.add(new File(filePath));
                    }

                    Object value = null;

                    switch (posQuestion.getType()) {
                        case POSQuestion.TYPE_NUMBER_ANSWER:
                            try {
                                // "12.5" becomes 12.5; "abc" throws, so value stays null.
                                value = Double.parseDouble(posQuestion.getTextAnswer());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // not a valid number: send the raw text instead
                            if (value == null) {
                                value = posQuestion.getTextAnswer();
                            }
                            break;

                        case POSQuestion.TYPE_STRING_ANSWER:
                            value = posQuestion.getTextAnswer();
                            break;

                        case POSQuestion.TYPE_BOOLEAN_ANSWER:
                            value = posQuestion.getBooleanAnswer();
                            break;

                        case POSQuestion.TYPE_DATE_ANSWER:
                            value = posQuestion.getDateAnswer() != null ? posQuestion.getDateAnswer().getTime() : 0L;
                            break;
                    }

                    // Only an unrecognised type code leaves value null here, because isAnswered
                    // has already required the field of a known type to be set.
                    if (value != null) {
                        missionResponseEntriesList.add(new Mission.MissionResponseEntry(posQuestion.getIdentifier(), 4,
                                posQuestion.getType(), value, posQuestion.getAnswerLatitude(),
                                posQuestion.getAnswerLongitude(), posQuestion.getAnswerGpsTimestamp(),
                                posQuestion.getAnswerTimestamp(), files, posQuestion.getComment()));
                    }
                }
            }
        }
    }

    /**
     * Only answered questions contribute. The map is keyed by bare file name, so a later file with
     * the same name in another directory replaces the earlier one.
     */
    public void fillFileNamesMap(HashMap<String, File> fileNamesMap) {
        if (questions != null) {
            try {
                questions.refreshAll();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            List<POSQuestion> questionsList = new ArrayList<>(questions);

            for (POSQuestion posQuestion : questionsList) {
                if (posQuestion.isAnswered()) {
                    for (AttachmentFile attachmentFile : posQuestion.getResponseFiles()) {
                        if (attachmentFile != null) {
                            File file = new File(attachmentFile.getSrc());
                            fileNamesMap.put(file.getName(), file);
                        }
                    }
                }
            }
        }
    }

    /**
     * Does not refresh first, so it clears the questions currently in memory; each question then
     * saves itself.
     */
    public void clearAnswers(PersistentStorage persistentStorage) {
        if (questions != null) {
            List<POSQuestion> questionsList = new ArrayList<>(questions);

            for (POSQuestion posQuestion : questionsList) {
                posQuestion.clearAnswers(persistentStorage);
            }
        }
    }
}
