/*
 * Represents a product inside a task, stored in "products" together with an eagerly loaded,
 * index-ordered collection of Question rows. parseFromJson matches a stored row by goodsId
 * (falling back to "id") and task, refills and saves it, and then, when persisting, parses
 * "questionary" into questions through parseQuestions. The completion status is counted from the
 * questions' isCompleted flags. getMissionResponseEntries turns a completed product's answers into
 * entries tagged with its name and barcode. fillFileNamesMap gathers the answers' attachment
 * files.
 */
package ru.brilalin.audit.models.product;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.models.mission.AttachmentFile;
import ru.brilalin.audit.models.mission.Mission;
import ru.brilalin.audit.models.mission.Question;
import ru.brilalin.audit.models.mission.Task;

@DatabaseTable(tableName = "products")
public class TaskProduct extends BaseProduct {

    public static final String FIELD_TASK_ID = "task_id";

    @DatabaseField
    private Date answerTime;

    /**
     * The SQL clause deletes the product rows when their task row is deleted.
     */
    @DatabaseField(columnName = FIELD_TASK_ID, columnDefinition =
            "integer references tasks(identifier) on delete cascade", foreign = true)
    private
    Task task;

    /**
     * Eager, so the questions are loaded with the product; they are ordered by each Question's
     * "index" column.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "index")
    private ForeignCollection<Question> questions;

    //region creators

    public static TaskProduct createProduct(@NonNull Task task, int index, @NonNull String barcode,
                                            @NonNull String name) {
        // Builds an unsaved product in memory; nothing is written to storage.
        TaskProduct product = new TaskProduct();
        product.index = index;
        product.barcode = barcode;
        product.name = name;
        product.task = task;

        return product;
    }

    /**
     * This overload sets the database identifier directly and leaves task null.
     */
    public static TaskProduct createProduct(long id, @NonNull String barcode, @NonNull String name) {
        TaskProduct product = new TaskProduct();
        product.identifier = id;
        product.barcode = barcode;
        product.name = name;

        return product;
    }

    // parsing from json
    public static TaskProduct parseFromJson(JSONObject productJson, boolean persist, PersistentStorage persistentStorage,
                                            @Nullable Task task, int index) {
        // optLong gives 0 when the key is missing or not numeric; for example
        // {"goodsId":0,"id":17} gives 17.
        long productId = productJson.optLong("goodsId");
        if (productId == 0) {
            productId = productJson.optLong("id");
        }
        TaskProduct taskProduct = null;
        if (persist && task != null) {
            taskProduct = persistentStorage.getTaskProduct(productId, task.getIdentifier());
        }
        if (taskProduct == null) taskProduct = new TaskProduct();

        BaseProduct.fillProductFields(taskProduct, productJson, index);

        // Set after filling so that goodsId holds the same value that was used for the lookup,
        // even when "goodsId" itself was missing.
        taskProduct.goodsId = productId;
        taskProduct.task = task;

        // The product is saved before its questions are parsed, so its identifier is available to
        // the questions and to the deletion call in parseQuestions.
        if (persist) persistentStorage.createOrUpdateTaskProduct(taskProduct);

        // Questions are parsed only when persisting, so a non-persisting call leaves the questions
        // field as it was.
        if (persist && !productJson.isNull("questionary")) {
            JSONArray questionariesArray = productJson.optJSONArray("questionary");
            if (questionariesArray != null) {
                parseQuestions(taskProduct, questionariesArray, persistentStorage);
            }
        }

        return taskProduct;
    }

    private static void parseQuestions(TaskProduct product, JSONArray questions,
                                       PersistentStorage persistentStorage) {
        try {
            // The questions field is replaced with an empty foreign collection before the
            // questions are parsed and saved.
            persistentStorage.getDatabaseHelper().getTaskProductDao().assignEmptyForeignCollection(
                    product, "questions");
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < questions.length(); i++) {
                Question question = Question.Companion.parseFromJson(questions.optJSONObject(i), true, persistentStorage,
                        product);
                ids.add(question.getIdentifier());
            }
            // Receives the product identifier and the ids of the questions just parsed from this
            // JSON.
            persistentStorage.deleteProductQuestionsExcept(product.getIdentifier(), ids);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            if (product.questions != null) {
                // Reloads the collection from the database so that it reflects the questions just
                // saved.
                product.questions.refreshCollection();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //endregion creators

    //region getters & setters

    public Task getTask() {
        return task;
    }

    public Date getAnswerTime() {
        return answerTime;
    }

    @Nullable
    public List<Question> getQuestions() {
        if (questions!= null) {
            // Returns a copy, so changes a caller makes to the list do not reach the foreign
            // collection.
            return new ArrayList<>(questions);
        }
        return null;
    }

    public void setAnswerTime(Date answerTime) {
        this.answerTime = answerTime;
    }

    //endregion getters & setters

    public boolean isCompleted() {
        // A product whose question collection exists but is empty also counts as completed,
        // because 0 answered equals the size 0.
        return getCompletionStatus() == 2;
    }

    // 0 - no answered questions, 1 - partially answered, 2 - all answered
    public int getCompletionStatus() {
        if (questions != null) {
            try {
                // Reloads each question so that answers saved through other objects are counted;
                // if this fails, the error is printed and the loaded data is used.
                questions.refreshAll();
            } catch (Exception e) {
                e.printStackTrace();
            }

            List<Question> questionList = new ArrayList<>(questions);
            int totalCompletion = 0;
            for (Question question : questionList) {
                if (question.isCompleted()) {
                    totalCompletion ++;
                }
            }
            // For example, 1 of 3 questions answered gives 1, 3 of 3 gives 2, and 0 of 3 gives 0.
            if (totalCompletion == questionList.size()) {
                return 2;
            } else if (totalCompletion > 0) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public List<Mission.MissionResponseEntry> getMissionResponseEntries(int missionType) {
        List<Mission.MissionResponseEntry> entries = new ArrayList<>();
        HashMap<String, Object> additionalParameters = null;
        // Both name and barcode must be non-null; if either is null, no entries are produced at
        // all.
        if (name != null && barcode != null) {
            additionalParameters = new HashMap<>();
            additionalParameters.put("name", name);
            additionalParameters.put("barcode", barcode);
        }
        if (isCompleted()) {
            if (additionalParameters != null) {
                PersistentStorage storage = DataManager.INSTANCE.getPersistentStorage();
                // The task is refreshed before task.getQuestions() so that its question list is
                // current.
                storage.refreshTask(task);
                List<Question> questions = getQuestions();

                if (questions != null && questions.size() > 0) {
                    List<Question> missionQuestions = task.getQuestions();
                    for (int i = 0; i < questions.size(); i++) {
                        Question question = questions.get(i);
                        List<Mission.MissionResponseEntry> questionEntries =
                                question.getMissionResponseEntries(missionType);
                        // Entries of the product's question i take the identifier of the task's
                        // question at the same position i, so both lists must line up by position.
                        if (questionEntries.size() > 0 && missionQuestions != null) {
                            for (Mission.MissionResponseEntry questionEntry : questionEntries) {
                                questionEntry.setIdentifier(missionQuestions.get(i).getIdentifier());
                            }
                        }

                        for (Mission.MissionResponseEntry entry : questionEntries) {
                            // The same parameter map is shared by every entry.
                            entry.addAdditionalParam(additionalParameters);
                        }

                        entries.addAll(questionEntries);
                    }
                }
            }
        }

        return entries;
    }

    public void fillFileNamesMap(HashMap<String, File> filesHashMap) {
        List<Question> questions = getQuestions();

        if (questions != null && questions.size() > 0) {
            for (Question question : questions) {
                List<AttachmentFile> attachmentFiles = question.getResponseFiles();
                for (AttachmentFile attachmentFile : attachmentFiles) {
                    if (attachmentFile != null) {
                        File file = new File(attachmentFile.getSrc());
                        // Keys are bare file names, so two files with the same name in different
                        // folders keep only the last one added.
                        filesHashMap.put(file.getName(), file);
                    }
                }
            }
        }
    }


}
