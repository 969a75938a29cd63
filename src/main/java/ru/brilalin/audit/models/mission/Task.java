/*
 * Task model stored with ORMLite in the "tasks" table, built from server JSON and queried by
 * screens for progress, acceptance and response data. parseFromJson merges JSON into an existing
 * row or a new object and saves it. It then fills one child collection (questions, goods, products
 * or POS questionnaires), chosen by the type code, and prunes stored children whose ids the JSON
 * no longer lists. The same type code steers completion, acceptance, answer clearing, response
 * serialization and file collection. getCompletionStatus stores its result in
 * calculatedCompletionStatus, so getCalculatedCompletionStatus only returns a fresh value after it
 * has run.
 */
package ru.brilalin.audit.models.mission;

import android.content.Context;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.brilalin.audit.R;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.helpers.URLHelper;
import ru.brilalin.audit.models.interfaces.MissionAnswerableEntry;
import ru.brilalin.audit.models.product.TaskProduct;
import ru.gk.commoncomponents.helpers.StringHelper;

/**
 * Model of task.
 */
@DatabaseTable(tableName = "tasks")
public class Task implements MissionAnswerableEntry {
    /**
     * Completion levels returned by getCompletionStatus; the chosen value is also cached in
     * calculatedCompletionStatus and persisted with the row.
     */
    public static final int COMPLETION_STATUS_NOT_COMPLETE = 0;
    public static final int COMPLETION_STATUS_PARTIALLY_COMPLETE = 1;
    public static final int COMPLETION_STATUS_COMPLETE = 2;
    /**
     * Type codes kept in the type field. Values 2 and 3 have no constant here, so a task carrying
     * them takes the default branch, or no branch, in each switch below.
     */
    public static final int TYPE_QUESTION = 0;
    public static final int TYPE_QUESTIONNAIRE = 1;
    public static final int TYPE_POS_QUESTIONNAIRE = 4;
    public static final int TYPE_PROMO = 5;
    public static final int TYPE_SPECIAL_QUESTIONNAIRE = 6;
    public static final int TYPE_INCREMENTAL_PROMO_ACTION = 7;
    public static final int TYPE_MULTI_QUESTIONNAIRE = 8;
    public static final int TYPE_GOODS_QUESTIONNAIRE = 9;

    /**
     * The server identifier is also the primary key, so parseFromJson can look up an already
     * stored row with it.
     */
    @DatabaseField(id = true)
    private String identifier;
    @DatabaseField
    private int index;
    @DatabaseField
    private int type;
    @DatabaseField
    private String name;
    @DatabaseField
    private String shortDescription;
    @DatabaseField
    private String fullDescription;
    @DatabaseField
    private String text;
    /**
     * Serialized as a whole array in one column; entries are file names taken from the "files"
     * JSON array and may include null slots.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String photos[];
    /**
     * Boolean wrapper that stays null until a JSON with a non-null "responseStatus" is parsed.
     */
    @DatabaseField
    private Boolean responseAccepted;
    /**
     * Filled from the JSON key "tasksId", not "taskId".
     */
    @DatabaseField
    private int taskId;
    /**
     * Block the task belongs to; deleting the block cascades to its tasks.
     */
    @DatabaseField(columnDefinition = "integer references mission_blocks(identifier) on delete cascade", foreign = true)
    private MissionBlock missionBlock;
    /**
     * Questions of this task.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "index")
    private ForeignCollection<Question> questions;
    /**
     * POS questionnaires of this task.
     */
    @ForeignCollectionField(eager = false, orderColumnName = "index")
    private ForeignCollection<POSQuestionnaire> posQuestionnaires;
    /**
     * Reference to Goods.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "index")
    private ForeignCollection<Goods> goods;
    /**
     * Reference to TaskProduct.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "index")
    private ForeignCollection<TaskProduct> products;
    @DatabaseField
    private String uuid;
    /**
     * Field serves for caching completion status value at the end of getCompletionStatus method and
     * reusing it further by other methods.
     */
    @DatabaseField
    private int calculatedCompletionStatus = COMPLETION_STATUS_NOT_COMPLETE;

    /**
     * When savedDbRecord is true the stored row is reused and updated; otherwise a detached object
     * is built, although child entries are still parsed with savedDbRecord true. A scalar field is
     * overwritten only when its key is present and non-null, so partial JSON keeps stored values.
     * The task is saved before its children are parsed and saved again at the end.
     */
    public static Task parseFromJson(JSONObject jsonObject, boolean savedDbRecord, PersistentStorage persistentStorage, MissionBlock parentBlock) {
        String identifier = jsonObject.optString("identifier");
        Task task = null;
        // The stored row is looked up only when savedDbRecord is true; with no match, or when it
        // is false, a new Task carrying just the identifier is used.
        if (savedDbRecord)
            task = persistentStorage.getTask(identifier);
        if (task == null) {
            task = new Task();
            task.identifier = identifier;
        }
        // isNull is true both for an absent key and for JSON null, so either case leaves the
        // current value; calling optInt without the check would write 0.
        if (!jsonObject.isNull("index")) {
            task.index = jsonObject.optInt("index");
        }

        if (!jsonObject.isNull("tasksId")) {
            task.taskId = jsonObject.optInt("tasksId");
        }

        if (!jsonObject.isNull("name")) {
            task.name = jsonObject.optString("name");
        }
        if (!jsonObject.isNull("descriptionShort")) {
            task.shortDescription = jsonObject.optString("descriptionShort");
        }
        if (!jsonObject.isNull("descriptionFull")) {
            task.fullDescription = jsonObject.optString("descriptionFull");
        }
        if (!jsonObject.isNull("type")) {
            task.type = jsonObject.optInt("type");
        }
        if (!jsonObject.isNull("text")) {
            task.text = jsonObject.optString("text");
        }
        // Photos are reset on every parse, so JSON without "files" clears names kept from an
        // earlier parse.
        task.photos = null;
        if (!jsonObject.isNull("files")) {
            JSONArray photosArray = jsonObject.optJSONArray("files");
            if (photosArray != null) {
                // The array is sized to the JSON array; an entry that is not an object or lacks
                // "fileName" leaves its slot null, e.g. two files where the second has no name
                // give {name, null}.
                task.photos = new String[photosArray.length()];
                for (int i = 0; i < photosArray.length(); i++) {
                    JSONObject photoObject = photosArray.optJSONObject(i);
                    if (photoObject != null && !photoObject.isNull("fileName")) {
                        String fileName = photoObject.optString("fileName");
                        task.photos[i] = fileName;
                    }
                }
            }
        }
        if (!jsonObject.isNull("responseStatus")) {
            task.responseAccepted = jsonObject.optBoolean("responseStatus");
        }
        if (!jsonObject.isNull("uuid")) {
            task.uuid = jsonObject.optString("uuid");
        }
        // The parent block is assigned on every parse, replacing the stored reference even when
        // parentBlock is null.
        task.missionBlock = parentBlock;
        // This first save has to precede child parsing, because each child is saved with this task
        // as its foreign parent.
        if (savedDbRecord)
            persistentStorage.createOrUpdateTask(task);
        // The one "questionary" array holds questions for most types but goods for TYPE_PROMO and
        // TYPE_INCREMENTAL_PROMO_ACTION; both checks read task.type after it was updated above.
        if (!jsonObject.isNull("questionary")) {
            if (task.type != Task.TYPE_PROMO && task.type != Task.TYPE_INCREMENTAL_PROMO_ACTION) {
                JSONArray questionsArray = jsonObject.optJSONArray("questionary");
                if (questionsArray != null) {
                    parseQuestions(task, questionsArray, persistentStorage);
                }
            }
        }
        if (!jsonObject.isNull("questionary")) {
            if (task.type == Task.TYPE_PROMO || task.type == Task.TYPE_INCREMENTAL_PROMO_ACTION) {
                JSONArray goodsArray = jsonObject.optJSONArray("questionary");
                if (goodsArray != null) {
                    parseGoods(task, goodsArray, persistentStorage);
                }
            }
        }
        // Products are parsed only for TYPE_GOODS_QUESTIONNAIRE and come from the "goods" key, not
        // from "questionary".
        if (task.type == Task.TYPE_GOODS_QUESTIONNAIRE) {
            if (!jsonObject.isNull("goods")) {
                JSONArray goodsArray = jsonObject.optJSONArray("goods");
                if (goodsArray != null) {
                    parseProducts(task, goodsArray, persistentStorage);
                }
            }
        }
        // This runs for every type. If a non-promo task also had "questionary", parseQuestions
        // runs twice, and the ids of this second run are the ones passed to
        // deleteTaskQuestionsExcept.
        if (!jsonObject.isNull("question")) {
            JSONArray questionsArray = jsonObject.optJSONArray("question");
            if (questionsArray != null) {
                parseQuestions(task, questionsArray, persistentStorage);
            }
        }
        // POS questionnaires are parsed only for TYPE_POS_QUESTIONNAIRE; a missing or non-array
        // value leaves the stored collection as it was.
        if (task.type == Task.TYPE_POS_QUESTIONNAIRE) {
            JSONArray posQuestionnaireJSONArray = jsonObject.optJSONArray("posQuestionnaires");
            if (posQuestionnaireJSONArray != null) {
                try {
                    // Binds an empty collection to the task through its DAO, so that
                    // refreshCollection below has a collection to reload.
                    persistentStorage.getDatabaseHelper().getTaskDao().assignEmptyForeignCollection(task, "posQuestionnaires");
                    List<String> savedPOSQuestionnairesIds = new ArrayList<>();
                    for (int i = 0; i < posQuestionnaireJSONArray.length(); i++) {
                        POSQuestionnaire posQuestionnaire = POSQuestionnaire.parseFromJson(posQuestionnaireJSONArray.optJSONObject(i), true, persistentStorage, task);
                        savedPOSQuestionnairesIds.add(posQuestionnaire.getIdentifier());
                    }
                    // removing stored entries that are not among the saved identifiers
                    persistentStorage.deletePOSQuestionnairesExcept(task.getIdentifier(), savedPOSQuestionnairesIds);
                } catch (SQLException e) {
                    // The error is printed and swallowed; the refresh attempt below still runs.
                    e.printStackTrace();
                }
                // A separate try, so the collection is still reloaded from the database after a
                // failure while saving or pruning children.
                try {
                    if (task.posQuestionnaires != null)
                        task.posQuestionnaires.refreshCollection();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        // The second save persists the task once more after its children have been handled, so the
        // returned object and its stored row agree.
        if (savedDbRecord)
            persistentStorage.createOrUpdateTask(task);
        // Returned whether or not it was persisted; callers passing false get an object with no
        // database row of its own.
        return task;
    }

    /**
     * Saves each entry as a Question with this task as parent, deletes this task's stored
     * questions whose ids were not just saved, then reloads the collection so getters see current
     * rows. A SQLException at any step skips the rest; e.g. a failure on the third question leaves
     * pruning and refresh undone.
     */
    private static void parseQuestions(Task task, JSONArray questionsArray, PersistentStorage persistentStorage) {
        try {
            persistentStorage.getDatabaseHelper().getTaskDao().assignEmptyForeignCollection(task, "questions");
            List<String> savedQuestionsIds = new ArrayList<>();
            for (int i = 0; i < questionsArray.length(); i++) {
                Question question = Question.Companion.parseFromJson(questionsArray.optJSONObject(i), true, persistentStorage, task);
                savedQuestionsIds.add(question.getIdentifier());
            }
            // removing stored entries that are not among the saved identifiers
            persistentStorage.deleteTaskQuestionsExcept(task.getIdentifier(), savedQuestionsIds);
            if (task.questions != null)
                task.questions.refreshCollection();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same save, prune and reload pattern as parseQuestions, applied to the goods collection of
     * promo tasks.
     */
    private static void parseGoods(Task task, JSONArray questionsArray, PersistentStorage persistentStorage) {
        try {
            persistentStorage.getDatabaseHelper().getTaskDao().assignEmptyForeignCollection(task, "goods");
            List<String> savedQuestionsIds = new ArrayList<>();
            for (int i = 0; i < questionsArray.length(); i++) {
                Goods goods = Goods.parseFromJson(questionsArray.optJSONObject(i), true, persistentStorage, task);
                savedQuestionsIds.add(goods.getIdentifier());
            }
            // removing stored entries that are not among the saved identifiers
            persistentStorage.deleteGoodsExcept(task.getIdentifier(), savedQuestionsIds);
            if (task.goods != null)
                task.goods.refreshCollection();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for products, with Long identifiers; the array position i is passed to
     * TaskProduct.parseFromJson along with the task.
     */
    private static void parseProducts(Task task, JSONArray questionsArray, PersistentStorage persistentStorage) {
        try {
            persistentStorage.getDatabaseHelper().getTaskDao().assignEmptyForeignCollection(task, "products");
            List<Long> savedQuestionsIds = new ArrayList<>();
            for (int i = 0; i < questionsArray.length(); i++) {
                TaskProduct product = TaskProduct.parseFromJson(questionsArray.optJSONObject(i), true, persistentStorage, task, i);
                savedQuestionsIds.add(product.getIdentifier());
            }
            // removing stored entries that are not among the saved identifiers
            persistentStorage.deleteTaskProductsExcept(task.getIdentifier(), savedQuestionsIds);
            if (task.products != null)
                task.products.refreshCollection();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the stored array itself, not a copy, so changes by the caller alter this task; null
     * after a parse without "files".
     */
    public String[] getTaskInfoPhotos() {
        return photos;
    }

    /**
     * The first question in collection order, which the annotation sets by the "index" column;
     * TYPE_QUESTION logic consults only this one.
     */
    @Nullable
    public Question getQuestion() {
        if (questions != null) {
            ArrayList<Question> questionsArray = new ArrayList<>(questions);
            if (questionsArray.size() > 0) {
                return questionsArray.get(0);
            }
        }
        return null;
    }

    /**
     * A new list snapshot each call, so callers may modify it without touching the foreign
     * collection; null when no collection is assigned.
     */
    @Nullable
    public List<Question> getQuestions() {
        if (questions != null) {
            return new ArrayList<>(questions);
        }
        return null;
    }
    /**
     * Only the first goods entry is returned; promo completion in isCompleted checks just this
     * entry.
     */
    @Nullable
    public Goods getGoods() {
        if (goods != null) {
            ArrayList<Goods> questionsArray = new ArrayList<>(goods);
            if (questionsArray.size() > 0) {
                return questionsArray.get(0);
            }
        }
        return null;
    }

    /**
     * refreshAll reloads each product from the database before copying, so changes saved elsewhere
     * are seen; on failure the error is printed and the unrefreshed list is still returned.
     */
    @Nullable
    public List<TaskProduct> getProducts() {
        if (products != null) {
            try {
                products.refreshAll();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (products != null) {
            return new ArrayList<>(products);
        }
        return null;
    }

    /**
     * True only when there is at least one product and every product has a non-blank remote id.
     * E.g. 3 products with 2 remote ids give counter 2 against size 3, so false; an empty
     * collection gives 0, so false.
     */
    public boolean hasProductsGroup() {
        if (products != null) {
            int counter = (int) IterableUtils.countMatches(products, new Predicate<TaskProduct>() {
                @Override
                public boolean evaluate(TaskProduct taskProduct) {
                    return !StringHelper.isEmptyOrWhitespaced(taskProduct.getRemoteId());
                }
            });
            return counter == products.size() && counter > 0;
        }
        return false;
    }

    /**
     * Returns the value set by the last getCompletionStatus call or loaded from the row,
     * NOT_COMPLETE by default; nothing is recomputed here.
     */
    public int getCalculatedCompletionStatus() {
        return calculatedCompletionStatus;
    }

    private void setCalculatedCompletionStatus(int calculatedCompletionStatus) {
        this.calculatedCompletionStatus = calculatedCompletionStatus;
    }

    public MissionBlock getMissionBlock() {
        return missionBlock;
    }

    /**
     * Uses the DataManager singleton's storage to refresh the block and then its mission, because
     * ORMLite foreign fields hold only the id until refreshed.
     */
    @Override
    @Nullable
    public Mission getParentMission() {
        PersistentStorage storage = DataManager.INSTANCE.getPersistentStorage();
        MissionBlock missionBlock = this.getMissionBlock();
        storage.refreshMissionBlock(missionBlock);
        Mission mission = missionBlock.getMission();
        storage.refreshMission(mission);
        return mission;
    }

    /**
     * Null when the parent mission is null; otherwise the mission's timezone under its
     * distribution rule.
     */
    @Override
    @Nullable
    public Integer getParentMissionBasePointTimezone() {
        Mission mission = getParentMission();
        return mission != null ? mission.getBasepointTimezoneAccordingToDistributionRule() : null;
    }

    /**
     * Pairs with getTaskEntitiesCounter. A single question yields its own answered count. A
     * questionnaire yields 1 only when it is completed and not every question is auto-calculated;
     * e.g. 3 questions, 1 auto-calculated, all completed give 1, while 3 auto-calculated give 0.
     * Other types yield 1 when completed.
     */
    public int getAnsweredTaskEntitiesCounter() {
        switch (this.type) {
            case Task.TYPE_QUESTION: {
                Question question = getQuestion();
                return question != null ? question.getAnsweredCounter() : 0;
            }
            case Task.TYPE_QUESTIONNAIRE:
                if (questions != null) {
                    ArrayList<Question> questionsArray = new ArrayList<>(questions);
                    int counter = 0;
                    for (Question question : questionsArray) {
                        if (question.getAutoCalculation()) {
                            counter++;
                        }
                    }
                    if (counter != questionsArray.size()) {
                        if (this.isCompleted()) {
                            return 1;
                        }
                    }
                }
                // Reaches the final return 0 for a questionnaire with no collection, one that is
                // incomplete, or one whose questions are all auto-calculated.
                break;
            default:
                return this.isCompleted() ? 1 : 0;
        }
        return 0;
    }

    /**
     * Counts task inner entities. A single question is counted together with its child questions;
     * a questionnaire counts as 1 entity unless all its questions are auto-calculated, then as 0;
     * other task types count as 1 entity.
     * @return counter
     */
    public int getTaskEntitiesCounter() {
        int counter = 0;
        switch (this.type) {
            case Task.TYPE_QUESTION: {
                Question question = getQuestion();
                if (question != null) {
                    // E.g. a question with 2 child questions counts as 3 entities; with no
                    // question the counter stays 0.
                    counter += question.getChildQuestions().size() + 1;
                }
                break;
            }
            case Task.TYPE_QUESTIONNAIRE:
                if (questions != null) {
                    ArrayList<Question> questionsArray = new ArrayList<>(questions);
                    counter = 0;
                    for (Question question : questionsArray) {
                        if (question.getAutoCalculation()) {
                            counter++;
                        }
                    }
                    if (counter != questionsArray.size()) {
                        // E.g. 4 questions of which 1 is auto-calculated give 1; 4 of 4 give 0; an
                        // empty questionnaire gives 0, since 0 equals size 0.
                        counter = 1;
                    } else {
                        counter = 0;
                    }
                }
                break;
            default:
                counter = 1;
                break;
        }
        return counter;
    }

    /**
     * Only TYPE_QUESTION depends on its question's flag; the listed questionnaire and promo types
     * are always required, while TYPE_GOODS_QUESTIONNAIRE and unlisted codes such as
     * TYPE_MULTI_QUESTIONNAIRE are not.
     */
    public boolean isAnswerRequired() {
        switch (this.type) {
            case Task.TYPE_QUESTION: {
                Question question = getQuestion();
                return question != null && question.isAnswerRequired();
            }
            case Task.TYPE_QUESTIONNAIRE:
            case Task.TYPE_POS_QUESTIONNAIRE:
            case Task.TYPE_PROMO:
            case Task.TYPE_SPECIAL_QUESTIONNAIRE:
            case Task.TYPE_INCREMENTAL_PROMO_ACTION:
                return true;
            case Task.TYPE_GOODS_QUESTIONNAIRE:
                return false;
        }
        return false;
    }

    /**
     * Only TYPE_QUESTION can count as answered; getCompletionStatus uses this in its final branch,
     * so other types that reach it stay NOT_COMPLETE.
     */
    private boolean isAnswered() {
        switch (this.type) {
            case Task.TYPE_QUESTION:
                Question question = getQuestion();
                if (question != null) {
                    return question.isAnswered();
                }
                break;
            default:
                return false;
        }
        return false;
    }

    /**
     * Checks that task is complete.
     * Task completeness defines by rule that all inner objects are filled.
     * In case of task contains one question, task considered as complete only if question is
     * completed.
     * @return true if task is completed, false otherwise
     */
    public boolean isCompleted() {
        switch (this.type) {
            case Task.TYPE_QUESTION: {
                Question question = getQuestion();
                if (question != null) {
                    return question.isCompleted();
                }
                break;
            }
            case Task.TYPE_QUESTIONNAIRE:
            case Task.TYPE_SPECIAL_QUESTIONNAIRE:
                // Every question must be completed; e.g. 4 questions with 3 completed give false,
                // and an empty collection gives true because 0 equals size 0.
                if (questions != null) {
                    ArrayList<Question> questionsArray = new ArrayList<>(questions);
                    int counter = 0;
                    for (Question question : questionsArray) {
                        if (question.isCompleted()) {
                            counter++;
                        }
                    }
                    return counter == questionsArray.size();
                }
                break;
            case Task.TYPE_POS_QUESTIONNAIRE:
                // Same counting over POS questionnaires; an empty collection counts as completed.
                if (posQuestionnaires != null) {
                    ArrayList<POSQuestionnaire> posQuestionnairesArray = new ArrayList<>(posQuestionnaires);
                    int counter = 0;
                    for (POSQuestionnaire posQuestionnaire : posQuestionnairesArray) {
                        if (posQuestionnaire.isCompleted()) {
                            counter++;
                        }
                    }
                    return counter == posQuestionnairesArray.size();
                }
                break;
            case Task.TYPE_PROMO:
            case Task.TYPE_INCREMENTAL_PROMO_ACTION: {
                Goods goods = getGoods();
                if (goods != null) {
                    return goods.isAnsweredAllGoods();
                }
            }
            case Task.TYPE_GOODS_QUESTIONNAIRE: {
                // Only picked products, those with at least one question, are checked; no picked
                // products give false.
                List<TaskProduct> products = getPickedProducts();
                if (products != null && products.size() != 0) {
                    boolean isAllCompleted = true;
                    for (TaskProduct product : products) {
                        // Stops at the first incomplete product; e.g. for A complete, B
                        // incomplete, C, the loop sets false at B and breaks before checking C.
                        if (!isAllCompleted) break;
                        isAllCompleted = product.isCompleted();
                    }
                    return isAllCompleted;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Method returns completeness status of potential inner task entities. In case of questionnaire,
     * When answered all questions - returns COMPLETION_STATUS_COMPLETE, if
     * answered partially - COMPLETION_STATUS_PARTIALLY_COMPLETE, otherwise
     * COMPLETION_STATUS_NOT_COMPLETE.
     * @return complete status
     */
    public int getCompletionStatus() {
        // Each branch caches its status via setCalculatedCompletionStatus before returning,
        // including the null-collection fallthrough at the end.
        int status = Task.COMPLETION_STATUS_NOT_COMPLETE;
        if (this.type == Task.TYPE_QUESTIONNAIRE || this.type == Task.TYPE_SPECIAL_QUESTIONNAIRE) {
            if (questions != null) {
                try {
                    // Reloads each question from the database so answers saved elsewhere are
                    // counted; on failure the cached objects are used.
                    questions.refreshAll();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                ArrayList<Question> questionsArray = new ArrayList<>(questions);
                int counter = 0;
                int counterAnswered = 0;
                for (Question question : questionsArray) {
                    if (question.isAnswered()) {
                        counterAnswered++;
                    }
                    counter++;
                }
                // The zero check comes first, so an empty questionnaire is NOT_COMPLETE; e.g. 5
                // questions with 2 answered give PARTIALLY_COMPLETE, 5 of 5 give COMPLETE.
                if (counterAnswered == 0) {
                    status = COMPLETION_STATUS_NOT_COMPLETE;
                } else if (counterAnswered == counter) {
                    status = COMPLETION_STATUS_COMPLETE;
                } else {
                    status = COMPLETION_STATUS_PARTIALLY_COMPLETE;
                }
                this.setCalculatedCompletionStatus(status);
                return status;
            }
        } else if (this.type == Task.TYPE_POS_QUESTIONNAIRE) {
            if (posQuestionnaires != null) {
                ArrayList<POSQuestionnaire> posQuestionnairesArray = new ArrayList<>(posQuestionnaires);
                int counter = 0;
                int counterCompleteness = 0;
                for (POSQuestionnaire posQuestionnaire : posQuestionnairesArray) {
                    // counter counts only partially complete questionnaires, and an empty list is
                    // COMPLETE since 0 equals size 0. E.g. 3 questionnaires with 1 complete and 2
                    // not started give NOT_COMPLETE; with one of them partial the result is
                    // PARTIALLY_COMPLETE.
                    int completionStatus = posQuestionnaire.getCompletionStatus();
                    if (completionStatus == COMPLETION_STATUS_COMPLETE) {
                        counterCompleteness++;
                    }
                    if (completionStatus == COMPLETION_STATUS_PARTIALLY_COMPLETE) {
                        counter++;
                    }
                }
                if (counterCompleteness == posQuestionnairesArray.size()) {
                    status = COMPLETION_STATUS_COMPLETE;
                } else if (counter > 0) {
                    status = COMPLETION_STATUS_PARTIALLY_COMPLETE;
                } else {
                    status = COMPLETION_STATUS_NOT_COMPLETE;
                }
                this.setCalculatedCompletionStatus(status);
                return  status;
            }
        } else if ((this.type == Task.TYPE_PROMO || this.type == Task.TYPE_INCREMENTAL_PROMO_ACTION) && this.goods != null) {
            // This branch runs only when the goods collection exists; a promo task without it
            // reaches the final else branch and gets NOT_COMPLETE.
            try {
                goods.refreshAll();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            int goodsFilled = 0;
            int goodsCount = 0;
            for (Goods good : new ArrayList<>(goods)) {
                goodsCount++;
                if (good.isAnsweredAllGoods()) {
                    goodsFilled++;
                }
            }
            // E.g. 4 goods with all 4 fully answered give COMPLETE, 1 of 4 gives
            // PARTIALLY_COMPLETE, and an empty collection gives NOT_COMPLETE.
            if (goodsFilled == 0) {
                status = COMPLETION_STATUS_NOT_COMPLETE;
            } else if (goodsFilled == goodsCount) {
                status = COMPLETION_STATUS_COMPLETE;
            } else {
                status = COMPLETION_STATUS_PARTIALLY_COMPLETE;
            }
            this.setCalculatedCompletionStatus(status);
            return status;
        } else if (this.type == Task.TYPE_GOODS_QUESTIONNAIRE) {
            List<TaskProduct> products = getPickedProducts();
            if (products != null && products.size() != 0) {
                int answered = 0;
                for (TaskProduct product : products) {
                    if (product.isCompleted()) {
                        answered++;
                    }
                }
                // For example, 3 picked products with 1 completed give PARTIALLY_COMPLETE. With no
                // picked products the result is NOT_COMPLETE and is cached as well.
                if (answered == products.size()) {
                    status = COMPLETION_STATUS_COMPLETE;
                } else if (answered > 0) {
                    status = COMPLETION_STATUS_PARTIALLY_COMPLETE;
                } else {
                    status = COMPLETION_STATUS_NOT_COMPLETE;
                }
                this.setCalculatedCompletionStatus(status);
                return status;
            }
            this.setCalculatedCompletionStatus(status);
            return status;
        } else {
            // Covers TYPE_QUESTION and every other code; only an answered single question raises
            // the status to COMPLETE.
            status = isAnswered() ? COMPLETION_STATUS_COMPLETE : status;
            this.setCalculatedCompletionStatus(status);
            return status;
        }
        // Reached when a questionnaire or POS task has no collection; NOT_COMPLETE is cached.
        this.setCalculatedCompletionStatus(status);
        return status;
    }

    /**
     * Checks that task is accepted.
     * @return true if task is accepted, false otherwise
     */
    public boolean isAccepted() {
        // Only question, questionnaire, special questionnaire and POS types can be accepted;
        // promo, goods questionnaire and other codes give false. Empty questionnaire or POS
        // collections count as accepted, since 0 equals size 0.
        switch (this.type) {
            case Task.TYPE_QUESTION: {
                Question question = getQuestion();
                if (question != null) {
                    return question.isAccepted();
                }
                break;
            }
            case Task.TYPE_QUESTIONNAIRE:
            case Task.TYPE_SPECIAL_QUESTIONNAIRE:
                if (questions != null) {
                    ArrayList<Question> questionsArray = new ArrayList<>(questions);
                    int counter = 0;
                    for (Question question : questionsArray) {
                        if (question.isAccepted()) {
                            counter++;
                        }
                    }
                    return counter == questionsArray.size();
                }
                break;
            case Task.TYPE_POS_QUESTIONNAIRE:
                if (posQuestionnaires != null) {
                    ArrayList<POSQuestionnaire> posQuestionnairesArray = new ArrayList<>(posQuestionnaires);
                    int counter = 0;
                    for (POSQuestionnaire posQuestionnaire : posQuestionnairesArray) {
                        if (posQuestionnaire.isAccepted()) {
                            counter++;
                        }
                    }
                    return counter == posQuestionnairesArray.size();
                }
                break;
        }
        return false;
    }

    /**
     * Only for POS tasks. Each photo URL is requested twice through Universal Image Loader, once
     * at default size and once as a square of the pos_questionnaire_photo_size dimension, with no
     * listener, so nothing is done with the results here.
     */
    public void prefetchPhotos(Context context) {
        if (this.type == Task.TYPE_POS_QUESTIONNAIRE && posQuestionnaires != null) {
            // The POS collection is lazy, so this iterator reads from the database and must be
            // closed; the finally block closes it even if loading throws.
            CloseableIterator<POSQuestionnaire> iterator = posQuestionnaires.closeableIterator();
            try {
                int imageSize = context.getResources().getDimensionPixelSize(R.dimen.pos_questionnaire_photo_size);
                ImageSize imageSizeSpecifier = new ImageSize(imageSize, imageSize);
                while (iterator.hasNext()) {
                    POSQuestionnaire next = iterator.next();
                    if (next.getPhotos() != null) {
                        String[] photos = next.getPhotos();
                        for (String photo : photos) {
                            // Photos for which URLHelper returns no URL are skipped.
                            String url = URLHelper.getPosQuestionnaireImageUrl(photo);
                            if (url != null) {
                                ImageLoader.getInstance().loadImage(url, null);
                                ImageLoader.getInstance().loadImage(url, imageSizeSpecifier, null);
                            }
                        }
                    }
                }
            } finally {
                try {
                    iterator.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears answers only for question, questionnaire, special questionnaire and POS types; promo,
     * goods questionnaire and other codes are left untouched.
     */
    public void clearAnswers(PersistentStorage persistentStorage) {
        switch (this.type) {
            case Task.TYPE_QUESTION: {
                Question question = getQuestion();
                if (question != null) {
                    question.clearAnswers(persistentStorage);
                }
                break;
            }
            case Task.TYPE_QUESTIONNAIRE:
            case Task.TYPE_SPECIAL_QUESTIONNAIRE:
                if (questions != null) {
                    ArrayList<Question> questionsArray = new ArrayList<>(questions);
                    for (Question question : questionsArray) {
                        question.clearAnswers(persistentStorage);
                    }
                }
                break;
            case Task.TYPE_POS_QUESTIONNAIRE:
                if (posQuestionnaires != null) {
                    ArrayList<POSQuestionnaire> posQuestionnairesArray = new ArrayList<>(posQuestionnaires);
                    for (POSQuestionnaire posQuestionnaire : posQuestionnairesArray) {
                        posQuestionnaire.clearAnswers(persistentStorage);
                    }
                }
                break;
        }
    }

    /**
     * A product counts as picked once it has at least one question; this is the exact complement
     * of getUnansweredProducts over the same refreshed list.
     */
    @Nullable
    public List<TaskProduct> getPickedProducts() {
       return getFilteredProducts(new Predicate<TaskProduct>() {
           @Override
           public boolean evaluate(TaskProduct taskProduct) {
               return taskProduct.getQuestions() != null && taskProduct.getQuestions().size() > 0;
           }
       });
    }

    @Nullable
    public List<TaskProduct> getUnansweredProducts() {
        return getFilteredProducts(new Predicate<TaskProduct>() {
            @Override
            public boolean evaluate(TaskProduct taskProduct) {
                return taskProduct.getQuestions() == null || taskProduct
                        .getQuestions().size() == 0;
            }
        });
    }

    /**
     * Goes through getProducts, so products are refreshed from the database on every call; returns
     * a new filtered list, or null when no collection is assigned.
     */
    @Nullable
    public List<TaskProduct> getFilteredProducts(Predicate<TaskProduct> predicate) {
        List<TaskProduct> products = getProducts();
        if (products != null) {
            return ListUtils.select(new ArrayList<>(products), predicate);
        }
        return null;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Appends to the caller's list rather than building a new one, in collection order; the task
     * type is passed down to each child's entry builder.
     */
    public void serializeResponses(List<Mission.MissionResponseEntry> entryList) {
        switch (this.type) {
            case Task.TYPE_QUESTION: {
                Question question = getQuestion();
                if (question != null) {
                    entryList.addAll(question.getMissionResponseEntries(this.type));
                }
                break;
            }
            case Task.TYPE_QUESTIONNAIRE:
            case Task.TYPE_SPECIAL_QUESTIONNAIRE:
                if (questions != null) {
                    ArrayList<Question> questionsArray = new ArrayList<>(questions);
                    for (Question question : questionsArray) {
                        entryList.addAll(question.getMissionResponseEntries(this.type));
                    }
                }
                break;
            case Task.TYPE_POS_QUESTIONNAIRE:
                if (posQuestionnaires != null) {
                    ArrayList<POSQuestionnaire> posQuestionnairesArray = new ArrayList<>(posQuestionnaires);
                    for (POSQuestionnaire posQuestionnaire : posQuestionnairesArray) {
                        // Each POS questionnaire appends its own entries to the shared list.
                        posQuestionnaire.serializeResponses(entryList);
                    }
                }
                break;
            case Task.TYPE_INCREMENTAL_PROMO_ACTION:
            case Task.TYPE_PROMO:
                if (goods != null) {
                    ArrayList<Goods> posQuestionnairesArray = new ArrayList<>(goods);
                    for (Goods posQuestionnaire : posQuestionnairesArray) {
                        entryList.addAll(posQuestionnaire.getMissionResponseEntries(this.type));
                    }
                }
            case Task.TYPE_GOODS_QUESTIONNAIRE:
                List<TaskProduct> products = getPickedProducts();
                if (products != null) {
                    for (TaskProduct product : products) {
                        entryList.addAll(product.getMissionResponseEntries(this.type));
                    }
                }
        }
    }

    /**
     * Children add to the caller's map; only question, questionnaire, POS and goods questionnaire
     * types contribute, and for the last only picked products are visited.
     * TYPE_SPECIAL_QUESTIONNAIRE and promo types add nothing.
     */
    public void fillFileNamesMap(HashMap<String, File> map) {
        switch (this.type) {
            case Task.TYPE_QUESTION: {
                Question question = getQuestion();
                if (question != null) {
                    question.fillFileNamesMap(map);
                }
                break;
            }
            case Task.TYPE_QUESTIONNAIRE:
                if (questions != null) {
                    ArrayList<Question> questionsArray = new ArrayList<>(questions);
                    for (Question question : questionsArray) {
                        question.fillFileNamesMap(map);
                    }
                }
                break;
            case Task.TYPE_POS_QUESTIONNAIRE:
                if (posQuestionnaires != null) {
                    ArrayList<POSQuestionnaire> posQuestionnairesArray = new ArrayList<>(posQuestionnaires);
                    for (POSQuestionnaire posQuestionnaire : posQuestionnairesArray) {
                        posQuestionnaire.fillFileNamesMap(map);
                    }
                }
                break;
            case Task.TYPE_GOODS_QUESTIONNAIRE:
                List<TaskProduct> products = getPickedProducts();
                if (products != null) {
                    for (TaskProduct product : products) {
                        product.fillFileNamesMap(map);
                    }
                }
                break;
        }
    }

    /**
     * Products that are picked and also completed, so the result is a subset of getPickedProducts;
     * e.g. 3 picked with 1 completed give a list of 1.
     */
    @Nullable
    public List<TaskProduct> getAnsweredProducts() {
        return getFilteredProducts(new Predicate<TaskProduct>() {
            @Override
            public boolean evaluate(TaskProduct taskProduct) {
                return taskProduct.getQuestions() != null && taskProduct
                        .getQuestions().size() > 0 && taskProduct.isCompleted();
            }
        });
    }
}
