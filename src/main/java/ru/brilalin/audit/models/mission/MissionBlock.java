/*
 * Holds one block of a mission as an ORMLite row in mission_blocks, with its reward, descriptive
 * texts, per-kind counters and a lazily loaded collection of tasks. parseFromJson creates or
 * updates the block from server JSON and saves it. It then parses the block's tasks, removes
 * stored tasks the JSON no longer lists and saves the parent mission. The remaining methods read
 * the tasks collection: completion checks and counts, a status computed off the main thread and
 * posted on EventBus, and helpers that hand each task to serialization, file collection, photo
 * prefetching or answer clearing.
 */
package ru.brilalin.audit.models.mission;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.seppius.i18n.plurals.PluralResources;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.helpers.URLHelper;
import ru.brilalin.audit.models.interfaces.Action;

@DatabaseTable(tableName = "mission_blocks")
public class MissionBlock {
    /**
     * Values for acceptedStatus, which parseFromJson copies from the JSON key "status".
     */
    public  static final int STATUS_ACCEPTED                    = 0;

    public  static final int STATUS_REJECTED                    = 1;

    public static final int STATUS_FINALLY_REJECTED             = 2;

    /**
     * Identifier
     */
    @DatabaseField(id = true)
    private String identifier;

    /**
     * Order index of the block
     */
    @DatabaseField
    private int index;

    /**
     * JSON key "primary"
     */
    @DatabaseField
    private boolean primary;

    /**
     * JSON key "descriptionShort"
     */
    @DatabaseField
    private String title;

    /**
     * JSON key "price"
     */
    @DatabaseField
    private int totalReward;

    /**
     * JSON key "bonus"
     */
    @DatabaseField
    private int bonusesReward;

    /**
     * Full description
     */
    @DatabaseField
    private String fullDescription;

    /**
     * Status accepted
     */
    @DatabaseField
    private int acceptedStatus;

    /**
     * JSON key "questionCount"
     */
    @DatabaseField
    private int questionsCount;

    /**
     * JSON key "questionaryCount"
     */
    @DatabaseField
    private int questionnairesCount;

    /**
     * JSON key "photoCount"
     */
    @DatabaseField
    private int photosCount;

    /**
     * JSON key "actionCount"
     */
    @DatabaseField
    private int actionsCount;

    /**
     * Tasks of this block
     */
    @ForeignCollectionField(orderColumnName = "index", eager = false)
    private ForeignCollection<Task> tasks;

    /**
     * JSON key "goodsActionCount"
     */
    @DatabaseField
    private int goodsActionCount;

    /**
     * JSON key "goodsQuestionaryCount"
     */
    @DatabaseField
    private int goodsQuestionnairesCount;

    /**
     * JSON key "posQuestionnairesCount"
     */
    @DatabaseField
    private int posQuestionnairesCount;

    /**
     * Parent mission of this block
     */
    @DatabaseField(foreign = true, columnDefinition = "integer references missions(identifier) on delete cascade")
    private Mission mission;

    // Regular fields

    /**
     * The calculated degree of completion of this block from its tasks
     */
    private int calculatedCompletionStatus = MissionBlock.COMPLETION_STATUS_NOT_COMPLETE;

    /**
     * Source-retained IntDef: it lets lint check that ints marked with it are one of the three
     * completion constants, and it has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({COMPLETION_STATUS_NOT_COMPLETE, COMPLETION_STATUS_PARTIALLY_COMPLETE, COMPLETION_STATUS_COMPLETE})
    public @interface BlockCompletionStatus {}

    /**
     * 0 is also the starting value of calculatedCompletionStatus, so a block reads as not complete
     * until CalculateCompletionStatusTask has run for it.
     */
    public static final int COMPLETION_STATUS_NOT_COMPLETE = 0;
    public static final int COMPLETION_STATUS_PARTIALLY_COMPLETE = 1;
    public static final int COMPLETION_STATUS_COMPLETE = 2;

    // Constructors
    public MissionBlock() {
    }

    /**
     * With needToSave, the stored block with the same identifier is reused and saved; otherwise a
     * new object is built. Keys that are absent or JSON null keep the current field values. Tasks
     * are always parsed with saving on, so persistentStorage is used for them even when needToSave
     * is false.
     */
    public static MissionBlock parseFromJson(JSONObject jsonObject, boolean needToSave,
                                             PersistentStorage persistentStorage, Mission mission) {
        MissionBlock result;
        String blockIdentifier = jsonObject.optString("identifier");

        result = needToSave ? persistentStorage.getMissionBlock(blockIdentifier) : null;

        if (result == null) {
            result = new MissionBlock();
            result.identifier = blockIdentifier;
        }

        if (!jsonObject.isNull("index")) {
            result.index = jsonObject.optInt("index");
        }

        if (!jsonObject.isNull("primary")) {
            result.primary = jsonObject.optBoolean("primary");
        }

        if (!jsonObject.isNull("descriptionShort")) {
            result.title = jsonObject.optString("descriptionShort");
        }

        if (!jsonObject.isNull("descriptionFull")) {
            result.fullDescription = jsonObject.optString("descriptionFull");
        }

        if (!jsonObject.isNull("price")) {
            result.totalReward = jsonObject.optInt("price");
        }

        if (!jsonObject.isNull("bonus")) {
            result.bonusesReward = jsonObject.optInt("bonus");
        }

        if (!jsonObject.isNull("questionCount")) {
            result.questionsCount = jsonObject.optInt("questionCount");
        }

        if (!jsonObject.isNull("questionaryCount")) {
            result.questionnairesCount = jsonObject.optInt("questionaryCount");
        }

        if (!jsonObject.isNull("posQuestionnairesCount")) {
            result.posQuestionnairesCount = jsonObject.optInt("posQuestionnairesCount");
        }

        if (!jsonObject.isNull("photoCount")) {
            result.photosCount = jsonObject.optInt("photoCount");
        }

        if (!jsonObject.isNull("actionCount")) {
            result.actionsCount = jsonObject.optInt("actionCount");
        }

        if (!jsonObject.isNull("goodsActionCount")) {
            result.goodsActionCount = jsonObject.optInt("goodsActionCount");
        }

        if (!jsonObject.isNull("goodsQuestionaryCount")) {
            result.goodsQuestionnairesCount = jsonObject.optInt("goodsQuestionaryCount");
        }

        if (!jsonObject.isNull("status")) {
            result.acceptedStatus = jsonObject.optInt("status");
        }

        // Set before the save so the stored row carries the mission link.
        result.mission = mission;

        // The block is written before its tasks are parsed, so its row is in storage before the
        // tasks that name it as parent are saved.
        if (needToSave) {
            persistentStorage.createOrUpdateMissionBlock(result);
        }

        // A missing or null "tasks" key leaves the stored tasks and the collection as they were,
        // and no deletion runs.
        if (!jsonObject.isNull("tasks")) {
            JSONArray tasksJsonArray = jsonObject.optJSONArray("tasks");
            if (tasksJsonArray != null) {
                try {
                    // ORMLite's assignEmptyForeignCollection gives the block a non-null, empty
                    // tasks collection bound to it, which matters for a newly built block whose
                    // field would otherwise be null.
                    persistentStorage.getDatabaseHelper().
                            getMissionBlockDao().assignEmptyForeignCollection(result, "tasks");

                    List<String> identifiersOfContainedTasks = new ArrayList<>();
                    for (int i = 0; i < tasksJsonArray.length(); i++) {
                        Task task = Task.parseFromJson(
                                tasksJsonArray.optJSONObject(i),
                                true,
                                persistentStorage,
                                result
                        );

                        // The identifiers of all parsed tasks form the list that deleteTasksExcept
                        // keeps for this block.
                        identifiersOfContainedTasks.add(task.getIdentifier());
                    }

                    // Deleting tasks that are not in the parsed json
                    persistentStorage.deleteTasksExcept(result.getIdentifier(), identifiersOfContainedTasks);
                } catch (SQLException e) {
                    // A SQLException here stops parsing the remaining tasks and skips the
                    // deletion. It is only printed, and the method goes on.
                    e.printStackTrace();
                }

                // Update foreign fields
                try {
                    // Runs even if the parsing block above failed, because that exception is
                    // caught separately.
                    if (result.tasks != null) {
                        result.tasks.refreshCollection();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        if (needToSave) {
            // The parent mission is saved last, after the block and its tasks, and only when
            // needToSave is set.
            persistentStorage.createOrUpdateMission(mission);
        }

        return result;
    }

    // Public API
    public String getIdentifier() {
        return identifier;
    }

    public int getIndex() {
        return index;
    }

    public boolean isPrimary() {
        return primary;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalReward() {
        return totalReward;
    }

    public int getBonusesReward() {
        return bonusesReward;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public Mission getMission() {
        return mission;
    }

    public ForeignCollection<Task> getTasks() {
        return tasks;
    }

    public int getCalculatedCompletionStatus() {
        return calculatedCompletionStatus;
    }

    public void setCalculatedCompletionStatus(int calculatedCompletionStatus) {
        this.calculatedCompletionStatus = calculatedCompletionStatus;
    }

    /**
     * Number of completed tasks, counted on the calling thread by getCompletionCount; 0 when the
     * collection is null.
     */
    public int getCompletionTaskCount() {
        return getCompletionCount();
    }

    public int getAcceptedStatus() {
        return acceptedStatus;
    }

    /**
     * Joins the non-zero counters into one line with "| " between parts, using plural forms.
     * Questionnaires combine the plain and goods counts. For example, 3 questions, 1
     * questionnaire, 2 goods questionnaires and nothing else give two parts, the second for 3
     * questionnaires. If PluralResources cannot be built, nothing is appended and the initial ""
     * is returned.
     */
    public String getCountersInfo() {
        String result = "";

        PluralResources pluralResources = null;
        try {
            pluralResources = new PluralResources(AuditApplication.Companion.getInstance().getResources());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        if (pluralResources != null) {
            // Questions
            if (questionsCount > 0) {
                result += pluralResources.getQuantityString(R.plurals.mission_block_questions_count, questionsCount,
                        questionsCount);
            }

            // Questionnaires
            if (questionnairesCount > 0 || goodsQuestionnairesCount > 0) {
                if (result.length() > 0) result += "| ";

                result += pluralResources.getQuantityString(R.plurals.mission_block_questionnaires_count,
                        questionnairesCount + goodsQuestionnairesCount,
                        questionnairesCount + goodsQuestionnairesCount);
            }

            // Photos
            if (photosCount > 0) {
                if (result.length() > 0) result += "| ";
                // Photos use a plain formatted string rather than a plural form.
                result += AuditApplication.Companion.getInstance().getResources().getString(R.string.mission_block_photos_count, photosCount);
            }

            // Actions
            if (actionsCount > 0) {
                if (result.length() > 0) result += "| ";
                result += pluralResources.getQuantityString(R.plurals.mission_block_actions_count, actionsCount,
                        actionsCount);
            }

            // Goods actions
            if (goodsActionCount > 0) {
                if (result.length() > 0) result += "| ";
                result += pluralResources.getQuantityString(R.plurals.mission_block_goodsAction_count, goodsActionCount,
                        goodsActionCount);
            }

            // POS questionnaires
            if (posQuestionnairesCount > 0) {
                if (result.length() > 0) result += "| ";
                result += pluralResources.getQuantityString(R.plurals.mission_block_pos_questionnaires_count,
                        posQuestionnairesCount, posQuestionnairesCount);
            }
        }

        return result;
    }

    /**
     * True only when the collection exists and every task reports completed. A block with no tasks
     * counts as completed, while a null collection gives false. The loop stops at the first
     * incomplete task.
     */
    public boolean isCompleted() {
        boolean result = true;
        if (tasks != null) {
            CloseableIterator<Task> tasksIterator = tasks.closeableIterator();
            try {
                while (tasksIterator.hasNext() && result) {
                    if (!tasksIterator.next().isCompleted()) result = false;
                }
            } finally {
                // The ORMLite iterator holds a database cursor, so it is closed in finally even
                // when a task's check throws.
                try {
                    tasksIterator.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Counts completed tasks and compares the count with the collection size: 5 of 5 gives
     * COMPLETE, 2 of 5 gives PARTIALLY_COMPLETE and 0 of 5 gives NOT_COMPLETE. An empty collection
     * gives 0 == 0 and so COMPLETE, while a null collection gives NOT_COMPLETE. It is marked for
     * worker threads because iterating the lazy collection reads tasks from the database.
     */
    @WorkerThread
    private @BlockCompletionStatus int getCompletionStatus() {
        int result = MissionBlock.COMPLETION_STATUS_NOT_COMPLETE;
        if (tasks != null) {
            CloseableIterator<Task> tasksIterator = tasks.closeableIterator();
            int completedTasksCounter = 0;
            try {
                while (tasksIterator.hasNext()) {
                    Task task = tasksIterator.next();
                    if (task.isCompleted()) completedTasksCounter++;
                }
            } finally {
                try {
                    tasksIterator.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (completedTasksCounter == tasks.size()) {
                // Filled all tasks
                result = MissionBlock.COMPLETION_STATUS_COMPLETE;
            } else if (completedTasksCounter > 0 && completedTasksCounter < tasks.size()) {
                result = MissionBlock.COMPLETION_STATUS_PARTIALLY_COMPLETE;
            }
        }

        return result;
    }

    @WorkerThread
    private int  getCompletionCount() {
        int result = 0;
        if (tasks != null) {
            for (Task task: tasks) {
                if( task.isCompleted()) result++;
            }
        }

        return result;
    }

    /**
     * doInBackground computes getCompletionStatus and stores it in the block. onPostExecute, which
     * AsyncTask runs on the main thread, then posts that same block on the default EventBus, so
     * subscribers can read getCalculatedCompletionStatus. Only the first argument is used, and a
     * null block posts nothing.
     */
    public static class CalculateCompletionStatusTask extends AsyncTask<MissionBlock, Void, MissionBlock> {
        @Override
        protected MissionBlock doInBackground(MissionBlock... params) {
            MissionBlock missionBlock = params[0];

            if (missionBlock != null) {
                int completionStatus = missionBlock.getCompletionStatus();
                missionBlock.setCalculatedCompletionStatus(completionStatus);

                return missionBlock;
            }

            return null;
        }

        @Override
        protected void onPostExecute(MissionBlock missionBlock) {
            super.onPostExecute(missionBlock);

            if (missionBlock != null) {
                EventBus.getDefault().post(missionBlock);
            }
        }
    }

    /**
     * Stops at the first task whose type is TYPE_INCREMENTAL_PROMO_ACTION; a null or empty
     * collection gives false.
     */
    public boolean containsIncrementalPromoActionTask() {
        boolean result = false;
        if (tasks != null) {
            CloseableIterator<Task> tasksIterator = tasks.closeableIterator();
            try {
                while (tasksIterator.hasNext() && !result) {
                    Task task = tasksIterator.next();

                    // Type 7 is the incremental promo action task
                    if (task.getType() == Task.TYPE_INCREMENTAL_PROMO_ACTION) result = true;
                }
            } finally {
                try {
                    tasksIterator.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Each task appends its own entries to responses, in the order given by the tasks' index
     * column.
     */
    public void serializeResponses(List<Mission.MissionResponseEntry> responses) {
        iterateOverTasks(task -> task.serializeResponses(responses));
    }

    /**
     * Tasks of any other type are skipped and add nothing to filesMap.
     */
    public void fillFileNamesMap(HashMap<String, File> filesMap) {
        iterateOverTasks(task -> {
            int taskType = task.getType();
            // Only task types that carry files
            if (taskType == Task.TYPE_POS_QUESTIONNAIRE ||
                    taskType == Task.TYPE_QUESTIONNAIRE ||
                    taskType == Task.TYPE_QUESTION ||
                    taskType == Task.TYPE_GOODS_QUESTIONNAIRE) {
                task.fillFileNamesMap(filesMap);
            }
        });
    }

    /**
     * The square target size comes from a dimension resource. For each info-photo link whose URL
     * is not yet in ImageLoader's disk cache, two loads are started, one at default size and one
     * at the square size. Links for which URLHelper returns null are skipped. POS questionnaire
     * tasks then prefetch their own photos.
     */
    public void prefetchPhotos(Context context) {
        int imageSize = context.getResources().getDimensionPixelSize(R.dimen.pos_questionnaire_photo_size);
        ImageSize imageSizeObject = new ImageSize(imageSize, imageSize);
        iterateOverTasks(task -> {
            if (task.getTaskInfoPhotos() != null) {
                String[] photos = task.getTaskInfoPhotos();
                for (String photoLink : photos) {
                    String url = URLHelper.getTaskImageUrl(photoLink);

                    if (url != null && DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache()) == null) {
                        ImageLoader.getInstance().loadImage(url, null);
                        ImageLoader.getInstance().loadImage(url, imageSizeObject, null);
                    }
                }
            }

            if (task.getType() == Task.TYPE_POS_QUESTIONNAIRE) {
                task.prefetchPhotos(context);
            }
        });
    }

    /**
     * Hands the same storage to each task; the block row itself is not written here.
     */
    public void clearAnswers(PersistentStorage persistentStorage) {
        iterateOverTasks(task -> task.clearAnswers(persistentStorage));
    }

    /**
     * Shared loop for the delegating methods. It does nothing on a null collection and closes the
     * iterator in finally, even when the action throws; a failure to close is only printed.
     */
    private void iterateOverTasks(@NonNull Action<Task> action) {
        if (tasks == null) return;

        CloseableIterator<Task> tasksIterator = tasks.closeableIterator();
        try {
            while (tasksIterator.hasNext()) {
                action.handleItem(tasksIterator.next());
            }
        } finally {
            try {
                tasksIterator.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
