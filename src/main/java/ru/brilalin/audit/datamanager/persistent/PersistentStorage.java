package ru.brilalin.audit.datamanager.persistent;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.PredicateUtils;

import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import ru.brilalin.audit.helpers.AlphanumComparator;
import ru.brilalin.audit.helpers.RxUtils;
import ru.brilalin.audit.models.Category;
import ru.brilalin.audit.models.ConversationMessage;
import ru.brilalin.audit.models.Customer;
import ru.brilalin.audit.models.Order;
import ru.brilalin.audit.models.PaymentAccount;
import ru.brilalin.audit.models.Transaction;
import ru.brilalin.audit.models.User;
import ru.brilalin.audit.models.Wallet;
import ru.brilalin.audit.models.chat.Chat;
import ru.brilalin.audit.models.chat.ChatMessage;
import ru.brilalin.audit.models.mission.AttachmentFile;
import ru.brilalin.audit.models.mission.Goods;
import ru.brilalin.audit.models.mission.GoodsGroup;
import ru.brilalin.audit.models.mission.GoodsGroupGood;
import ru.brilalin.audit.models.mission.Mission;
import ru.brilalin.audit.models.mission.MissionBlock;
import ru.brilalin.audit.models.mission.POSQuestion;
import ru.brilalin.audit.models.mission.POSQuestionnaire;
import ru.brilalin.audit.models.mission.Question;
import ru.brilalin.audit.models.mission.Task;
import ru.brilalin.audit.models.product.CategoryProduct;
import ru.brilalin.audit.models.product.OrderProduct;
import ru.brilalin.audit.models.product.TaskProduct;

import rx.Observable;
import rx.Single;

/**
 * Хранилище данных
 */
public class PersistentStorage extends BasePersistentStorage {

    /**
     * Each method wraps one ORMLite DAO call. A SQLException is printed, logged to Crashlytics and
     * swallowed, so callers get null, 0, an empty result or no effect instead of an exception.
     * getReports and getWallet catch every Exception the same way. Every database method
     * dereferences databaseHelper, so a helper must be set before any of them runs.
     */
    private DatabaseHelper databaseHelper;

    /**
     * These are created only by the constructor that takes a helper. The no-argument constructor
     * leaves them null.
     */
    private ChatPersistentStorage chatPersistentStorage = null;
    private GoalPersistentStorage goalPersistentStorage = null;

    /* * * Constructors * * */
    public PersistentStorage() {
    }

    /**
     * The chat and goal storages share the helper given here.
     */
    public PersistentStorage(final DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        this.chatPersistentStorage = new ChatPersistentStorage(databaseHelper);
        this.goalPersistentStorage = new GoalPersistentStorage(databaseHelper);
    }

    /* * * Database Helper * * */
    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public void setDatabaseHelper(DatabaseHelper databaseHelper) {
        // Only the helper is replaced. The chat and goal storages keep the helper they were built
        // with, or stay null.
        this.databaseHelper = databaseHelper;
    }

    public void deleteDatabase() {
        // This does nothing when no helper is set or the helper is not open.
        if (databaseHelper != null && databaseHelper.isOpen()) {
            databaseHelper.deleteDatabaseData();
        }
    }

    /* * * Database Operations * * */

    /**
     * Получение миссии по идентификатору
     *
     * @param missionId идентификатор
     */
    @Nullable
    public Mission getMission(@NonNull String missionId) {
        // queryForId returns null when no row has that id, so a null result means either a missing
        // row or a failed query.
        try {
            return databaseHelper.getMissionDao().queryForId(missionId);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }


    public Observable<List<Mission>> getMissionsByTemplateId(@NonNull String templateId) {
        // fromCallable defers the query until subscription. No scheduler is applied here, so the
        // query runs on the thread that subscribes.
        return Observable.fromCallable(() -> {
            try {
                // Rows are sorted by status descending and grouped by identifier, so at most one
                // row per mission identifier comes back. Which row of a group is returned is up to
                // the database.
                Where<Mission, String> where = databaseHelper.getMissionDao().queryBuilder()
                        .orderBy("status", false).groupBy("identifier").where();
                // ORMLite's or(...) and and(...) combine the clauses most recently built on the
                // same Where. The three status checks are therefore built as the or arguments, and
                // the template check as an and argument next to the or clause. Moving these eq
                // calls elsewhere changes which clauses get combined. Only statuses 0, 1 and 2 are
                // kept.
                Where<Mission, String> orClause = where.or(
                        where.eq("status", 0),
                        where.eq("status", 1),
                        where.eq("status", 2));
                return where.and(
                        where.eq("missionsTemplatesId", templateId),
                        orClause).query();
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            // On SQLException the stream emits an empty list rather than an error. Subscribers
            // cannot tell a failed query from a template with no matching missions.
            return Collections.emptyList();
        });
    }

    /**
     * Получение миссии по идентификатору
     *
     * @param missionId идентификатор
     * @param callback  callback-исполнитель
     */
    public void getMission(@NonNull final String missionId, RequestCallback<?> callback) {
        // This wraps the synchronous lookup in an AsyncPersistentOperation bound to callback and
        // hands it to performAsyncPersistentOperation. The method itself returns nothing.
        AsyncPersistentOperation operation = new AsyncPersistentOperation(callback) {
            @Override
            public Object performOperation(final PersistentStorage persistentStorage) {
                return getMission(missionId);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Получение миссий по идентификатору мишен-шаблона
     *
     * @param missionTemplatesId идентификатор шаблона
     * @param callback           callback-исполнитель
     */
    public void getMissionsByTemplateId(String missionTemplatesId, RequestCallback<?> callback) {
        AsyncPersistentOperation operation = new AsyncPersistentOperation(callback) {
            @Override
            public Object performOperation(PersistentStorage persistentStorage) {
                return getMissionsByTemplateId(missionTemplatesId).toBlocking().first();
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Создание или обновление миссии
     *
     * @param mission исходый обхект миссии
     */
    public void createOrUpdateMission(Mission mission) {
        try {
            // createOrUpdate inserts the entity when no row with its id exists and updates that
            // row otherwise.
            databaseHelper.getMissionDao().createOrUpdate(mission);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление миссии
     *
     * @param mission исходый обхект миссии
     */
    public void updateMission(Mission mission) {
        try {
            // update changes an existing row only. The affected-row count is ignored, so a missing
            // row goes unnoticed.
            databaseHelper.getMissionDao().update(mission);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    /**
     * Получение всех миссий
     */
    @Nullable
    public List<Mission> getMissions() {
        List<Mission> missions = null;
        try {
            // This returns null on failure and an empty list when the table is empty.
            missions = databaseHelper.getMissionDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return missions;
    }

    /**
     * Получение всех миссий
     *
     * @param callback callback-исполнитель
     */
    public void getMissions(RequestCallback<?> callback) {
        AsyncPersistentOperation<List<Mission>> operation = new AsyncPersistentOperation(callback) {
            @Override
            public List<Mission> performOperation(PersistentStorage persistentStorage) {
                return getMissions();
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Получение отчетов по статусам и дате
     */
    @Nullable
    public List<Mission> getReports(List<Integer> statuses, Long dateStart, Long dateEnd) {
        List<Mission> missions = null;
        try {
            QueryBuilder<Mission, String> queryBuilder = databaseHelper.getMissionDao().queryBuilder();
            // A null or empty status list falls back to statuses 3 through 12, so the IN clause is
            // never built from an empty list.
            if (statuses == null || statuses.size() == 0) {
                statuses = Arrays.asList(3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
            }
            Where<Mission, String> where = queryBuilder.where().in("status", statuses);
            // Both bounds are epoch milliseconds and inclusive, and either may be null to leave
            // that side open. For example, dateStart 1000 and dateEnd 2000 keep missions whose
            // executionDate is from 1000 ms through 2000 ms.
            if (dateStart != null) {
                where.and().ge("executionDate", new Date(dateStart));
            }
            if (dateEnd != null) {
                where.and().le("executionDate", new Date(dateEnd));
            }
            // Newest executionDate comes first.
            queryBuilder.orderBy("executionDate", false);
            PreparedQuery<Mission> prepare = queryBuilder.prepare();
            missions = databaseHelper.getMissionDao().query(prepare);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return missions;
    }

    /**
     * Получение отчетов по статусам и дате
     *
     * @param callback callback-исполнитель
     */
    public void getReports(List<Integer> statuses, Long dateStart, Long dateEnd, RequestCallback<?> callback) {
        AsyncPersistentOperation<List<Mission>> operation = new AsyncPersistentOperation(callback) {
            @Override
            public List<Mission> performOperation(PersistentStorage persistentStorage) {
                return getReports(statuses, dateStart, dateEnd);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Удаление миссий по статусам
     *
     * @param statuses массив статусов
     */
    public void deleteMissions(@NonNull List<Integer> statuses) {
        try {
            DeleteBuilder<Mission, String> deleteBuilder = databaseHelper.getMissionDao().deleteBuilder();
            deleteBuilder.where().in("status", statuses);
            databaseHelper.getMissionDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Сброс связей пользователя с миссиями
     *
     * @param userId ид пользователя
     */
    public void removeMissionBindings(@NonNull String userId, List<String> identifierList) {
        try {
            User user = getMyUser();
            // The unbinding runs only when a record for the current user exists locally. Otherwise
            // nothing changes, whatever userId is passed.
            if (user != null) {
                UpdateBuilder<Mission, String> missionUpdate = getDatabaseHelper().getMissionDao().updateBuilder();
                // Only missions bound to userId whose identifier is not in identifierList lose
                // their binding. user_id is set to null and the mission rows themselves stay.
                missionUpdate.where().eq("user_id", userId)
                        .and().notIn("identifier", identifierList);
                missionUpdate.updateColumnValue("user_id", null);
                getDatabaseHelper().getMissionDao().update(missionUpdate.prepare());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение моих миссий
     */
    @Nullable
    public List<Mission> getMyAgentMissions() {
        String userId;
        // This returns null when DataManager has no user identifier and also when the query fails.
        // An empty list means no missions are bound to that identifier.
        if ((userId = DataManager.INSTANCE.getUserIdentifier()) != null) {
            try {
                QueryBuilder<Mission, String> missionQuery = getDatabaseHelper().getMissionDao().queryBuilder();
                missionQuery.where().eq("user_id", userId);
                PreparedQuery<Mission> prepare = missionQuery.prepare();
                return getDatabaseHelper().getMissionDao().query(prepare);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * Получение моих миссий
     *
     * @param callback callback-исполнитель
     */
    public void getMyAgentMissions(RequestCallback<?> callback) {
        AsyncPersistentOperation<List<Mission>> operation = new AsyncPersistentOperation(callback) {
            @Override
            public List<Mission> performOperation(PersistentStorage persistentStorage) {
                return getMyAgentMissions();
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Обновление данных миссии
     *
     * @param mission экзепляр миссии
     */
    public void refreshMission(@NonNull Mission mission) {
        try {
            // refresh reloads the instance's fields from its row in place, without creating a new
            // object.
            databaseHelper.getMissionDao().refresh(mission);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение блока миссии по идентификатору
     *
     * @param missionBlockId идентификатор
     */
    @Nullable
    public MissionBlock getMissionBlock(String missionBlockId) {
        // A null id returns null without touching the database.
        if (missionBlockId != null) {
            try {
                return databaseHelper.getMissionBlockDao().queryForId(missionBlockId);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * Получение блока миссии по идентификатору
     *
     * @param missionBlockId идентификатор
     * @param callback       callback-исполнитель
     */
    public void getMissionBlock(String missionBlockId, RequestCallback<?> callback) {
        AsyncPersistentOperation operation = new AsyncPersistentOperation(callback) {
            @Override
            public Object performOperation(final PersistentStorage persistentStorage) {
                return getMissionBlock(missionBlockId);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Создание или обновление блока миссии
     *
     * @param missionBlock экземпляр сущности блока миссии
     */
    public void createOrUpdateMissionBlock(MissionBlock missionBlock) {
        try {
            databaseHelper.getMissionBlockDao().createOrUpdate(missionBlock);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление блоков миссии по ее идентификатору, за исключением блоков из переданной коллекии
     *
     * @param missionId идентификатор миссии, для который блоки удаляются
     * @param exceptIds общая коллекция идентификаторов для блоков, которые удалять не нужно
     */
    public void deleteMissionBlocksExcept(String missionId, Collection<String> exceptIds) {
        try {
            // Only blocks of missionId whose identifier is not in exceptIds are removed. Blocks of
            // other missions are untouched.
            DeleteBuilder<MissionBlock, String> missionBlockDelete = databaseHelper.getMissionBlockDao().deleteBuilder();
            missionBlockDelete.where()
                    .notIn("identifier", exceptIds)
                    .and()
                    .eq("mission_id", missionId);
            databaseHelper.getMissionBlockDao().delete(missionBlockDelete.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление данных блока миссии
     *
     * @param missionBlock экземпляр блока миссии
     */
    public void refreshMissionBlock(@NonNull MissionBlock missionBlock) {
        try {
            databaseHelper.getMissionBlockDao().refresh(missionBlock);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение задания по ид.
     *
     * @param taskId ид. задания
     */
    @Nullable
    public Task getTask(String taskId) {
        if (taskId != null) {
            try {
                return databaseHelper.getTaskDao().queryForId(taskId);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * Получение задания по ид.
     *
     * @param taskId   ид. задания
     * @param callback callback-исполнитель
     */
    public void getTask(String taskId, RequestCallback<?> callback) {
        AsyncPersistentOperation operation = new AsyncPersistentOperation(callback) {
            @Override
            public Object performOperation(final PersistentStorage persistentStorage) {
                return getTask(taskId);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Получение списка заданий блока.
     *
     * @param missionBlockId ид. блока миссии
     */
    @Nullable
    public List<Task> getTasks(String missionBlockId) {
        // A null block id returns null, not an empty list.
        if (missionBlockId == null) return null;

        List<Task> tasks;
        try {
            QueryBuilder<Task, String> taskQuery = databaseHelper.getTaskDao().queryBuilder();
            taskQuery.where().eq("missionBlock_id", missionBlockId);
            // Tasks are ordered by index, and identifier breaks ties so that equal indexes keep a
            // stable order between calls.
            taskQuery.orderBy("index", true);
            taskQuery.orderBy("identifier", true);

            tasks = taskQuery.query();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            tasks = null;
        }

        return tasks;
    }

    /**
     * Получение списка заданий блока.
     *
     * @param missionBlockId ид. блока миссии
     * @param callback       callback-исполнитель
     */
    public void getTasks(String missionBlockId, RequestCallback<?> callback) {
        AsyncPersistentOperation<List<Task>> operation = new AsyncPersistentOperation(callback) {
            @Override
            public List<Task> performOperation(final PersistentStorage persistentStorage) {
                return persistentStorage.getTasks(missionBlockId);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Создание или обновление сущности задания.
     *
     * @param task исходный объект Task
     */
    public void createOrUpdateTask(Task task) {
        try {
            databaseHelper.getTaskDao().createOrUpdate(task);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление сущности задания.
     *
     * @param task исходный объект Task
     */
    public void updateTask(Task task) {
        try {
            databaseHelper.getTaskDao().update(task);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление заданий миссии, за исключением заданий из переданной коллекии
     *
     * @param missionBlockId ид. блока миссии, для которого задания удаляются
     * @param exceptIds      общая коллекция идентификаторов для заданий, которые удалять не нужно
     */
    public void deleteTasksExcept(String missionBlockId, Collection<String> exceptIds) {
        try {
            DeleteBuilder<Task, String> taskDelete = databaseHelper.getTaskDao().deleteBuilder();
            // Only tasks of missionBlockId whose identifier is not in exceptIds are removed.
            taskDelete.where()
                    .notIn("identifier", exceptIds)
                    .and()
                    .eq("missionBlock_id", missionBlockId);
            databaseHelper.getTaskDao().delete(taskDelete.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление данных задания
     *
     * @param task экземпляр сущности задания
     */
    public void refreshTask(@NonNull Task task) {
        try {
            databaseHelper.getTaskDao().refresh(task);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение экземпляра сущности вопроса по идентификатору
     *
     * @param questionId идентификатор вопроса
     */
    @Nullable
    public Question getQuestion(String questionId) {
        if (questionId != null) {
            try {
                return databaseHelper.getQuestionDao().queryForId(questionId);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    public Single<Question> getQuestionByObservable(@NonNull String questionId) {
        // Unlike the other lookups, a SQLException here is not caught and reaches the subscriber
        // as an error. Threading comes from RxUtils.applySingleSchedulers.
        return Single.fromCallable(() -> databaseHelper.getQuestionDao().queryForId(questionId)).compose(RxUtils.applySingleSchedulers());
    }

    /**
     * Получение списка всех вопросов для задания
     *
     * @param taskId идентификатор задания, к которому привязаны вопросы
     */
    @Nullable
    public List<Question> getQuestions(String taskId) {
        // A null task id returns null, not an empty list.
        if (taskId == null) return null;

        List<Question> questions;
        try {
            QueryBuilder<Question, String> queryBuilder = databaseHelper.getQuestionDao().queryBuilder();
            queryBuilder.where().eq("task_id", taskId);
            questions = queryBuilder.query();
            // Questions are ordered in memory with AlphanumComparator after the query, not by SQL.
            // Their order therefore follows that comparator alone.
            Collections.sort(questions, new AlphanumComparator());
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            questions = null;
        }

        return questions;
    }

    /**
     * Получение списка вопросов товара по товару
     *
     * @param productId идентификатор товара
     */
    @Nullable
    public List<Question> getProductQuestions(long productId) {
        List<Question> questions;
        try {
            QueryBuilder<Question, String> queryBuilder = databaseHelper.getQuestionDao().queryBuilder();
            queryBuilder.where().eq("product_id", productId);
            // Product questions are ordered by index ascending in SQL.
            queryBuilder.orderBy("index", true);
            questions = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            questions = null;
        }
        return questions;
    }

    /**
     * Получение списка всех вопросов для задания
     *
     * @param taskId   идентификатор задания, к которому привязаны вопросы
     * @param callback callback-исполнитель
     */
    public void getQuestions(String taskId, RequestCallback<?> callback) {
        AsyncPersistentOperation operation = new AsyncPersistentOperation(callback) {
            @Override
            public Object performOperation(final PersistentStorage persistentStorage) {
                return getQuestions(taskId);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Получение списка вопросов товара по товару
     *
     * @param productId идентификатор товара
     * @param callback  callback-исполнитель
     */
    public void getProductQuestions(long productId, RequestCallback<?> callback) {
        AsyncPersistentOperation operation = new AsyncPersistentOperation(callback) {
            @Override
            public Object performOperation(final PersistentStorage persistentStorage) {
                return getProductQuestions(productId);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Создание или обновление сущности вопроса
     *
     * @param question экземпляр сущности вопроса
     */
    public void createOrUpdateQuestion(Question question) {
        try {
            databaseHelper.getQuestionDao().createOrUpdate(question);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление сущности вопроса
     *
     * @param question экземпляр сущности вопроса
     */
    public void updateQuestion(Question question) {
        try {
            databaseHelper.getQuestionDao().update(question);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление вопросов задания, за исключением вопросов из переданной коллекии
     *
     * @param taskId    идентификатор задания, для которого задания удаляются
     * @param exceptIds коллекция идентификаторов для вопросов, которые удалять не нужно
     */
    public void deleteTaskQuestionsExcept(String taskId, Collection<String> exceptIds) {
        try {
            DeleteBuilder<Question, String> queryDelete = databaseHelper.getQuestionDao().deleteBuilder();
            // Only questions linked by task_id are affected here. Questions linked by product_id
            // are handled by deleteProductQuestionsExcept.
            queryDelete.where()
                    .notIn("identifier", exceptIds)
                    .and()
                    .eq("task_id", taskId);
            databaseHelper.getQuestionDao().delete(queryDelete.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление вопросов товара, за исключением вопросов из переданной коллекии
     *
     * @param productId идентификатор товара, для которого вопросы удаляются
     * @param exceptIds коллекция идентификаторов для вопросов, которые удалять не нужно
     */
    public void deleteProductQuestionsExcept(long productId, Collection<String> exceptIds) {
        try {
            DeleteBuilder<Question, String> queryDelete = databaseHelper.getQuestionDao().deleteBuilder();
            // Only questions with this product_id whose identifier is not in exceptIds are
            // removed.
            queryDelete.where()
                    .notIn("identifier", exceptIds)
                    .and()
                    .eq("product_id", productId);
            databaseHelper.getQuestionDao().delete(queryDelete.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление сущности вопроса
     *
     * @param questionIdentifier идентфикатор вопроса
     */
    public int deleteQuestion(String questionIdentifier) {
        try {
            // This returns the number of rows removed. It is also 0 when no row has that id or
            // when the delete fails.
            return databaseHelper.getQuestionDao().deleteById(questionIdentifier);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return 0;
    }

    /**
     * Обновление данных вопроса
     *
     * @param question экземпляр сущности вопроса
     */
    public void refreshQuestion(@NonNull Question question) {
        try {
            databaseHelper.getQuestionDao().refresh(question);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление вопросов товара
     *
     * @param productId идентификатор товара, вопросы которого удаляются
     */
    public int deleteProductQuestions(long productId) {
        try {
            DeleteBuilder<Question, String> queryDelete = databaseHelper.getQuestionDao().deleteBuilder();
            queryDelete.where()
                    .eq("product_id", productId);
            // This returns the number of questions removed for the product, or 0 on failure.
            return queryDelete.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return 0;
    }

    /**
     * Создание или обновление сущности файла
     *
     * @param attachment экземпляр сущности файла
     */
    public void createOrUpdateAttachmentFile(AttachmentFile attachment) {
        try {
            databaseHelper.getAttachmentFileDao().createOrUpdate(attachment);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление сущности файла
     *
     * @param attachment экземпляр сущности файла
     */
    public void deleteAttachmentFile(@Nullable AttachmentFile attachment) {
        try {
            databaseHelper.getAttachmentFileDao().delete(attachment);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление списка сущностей файла
     *
     * @param attachments экземпляр сущности файла
     */
    public void deleteAttachmentFiles(@Nullable Collection<AttachmentFile> attachments) {
        try {
            // Rows are removed by the ids of the given entities.
            databaseHelper.getAttachmentFileDao().delete(attachments);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение экхемпляра сущности группы товаров по идентификатору
     *
     * @param goodsId идентификаитор группы товаров
     */
    @Nullable
    public Goods getGoods(String goodsId) {
        if (goodsId != null) {
            try {
                return databaseHelper.getGoodsDao().queryForId(goodsId);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return null;
    }

    /**
     * Получение списка групп товаров для задания
     *
     * @param taskId идентификатор задания, для которого производится поиск
     */
    @Nullable
    public List<Goods> getGoodsList(String taskId) {
        // A null task id returns null, not an empty list.
        if (taskId == null) return null;

        List<Goods> goodsList;
        try {
            QueryBuilder<Goods, String> goodsQuery = databaseHelper.getGoodsDao().queryBuilder();
            goodsQuery.where().eq("task_id", taskId);
            goodsList = goodsQuery.query();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            goodsList = null;
        }

        return goodsList;
    }

    /**
     * Сохранение или обновление сущности группы товаров
     *
     * @param goods сущность группы товаров
     */
    public void createOrUpdateGoods(Goods goods) {
        try {
            databaseHelper.getGoodsDao().createOrUpdate(goods);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление сущности группы товаров
     *
     * @param goods сущность группы товаров
     */
    public void updateGoods(Goods goods) {
        try {
            databaseHelper.getGoodsDao().update(goods);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление групп товаров
     *
     * @param taskId    идентификатор задания
     * @param exceptIds коллекция идентификаторов групп товаров, которые не требуется удалять
     */
    public void deleteGoodsExcept(String taskId, Collection<String> exceptIds) {
        try {
            DeleteBuilder<Goods, String> goodsDelete = databaseHelper.getGoodsDao().deleteBuilder();
            // Only goods of taskId whose identifier is not in exceptIds are removed.
            goodsDelete.where()
                    .notIn("identifier", exceptIds)
                    .and()
                    .eq("task_id", taskId);
            databaseHelper.getGoodsDao().delete(goodsDelete.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение списка групп товаров для задания
     *
     * @param taskId   идентификатор задания, для которого производится поиск
     * @param callback callback-исполнитель
     */
    public void getGoodsList(String taskId, RequestCallback<?> callback) {
        AsyncPersistentOperation<List<Goods>> operation = new AsyncPersistentOperation(callback) {
            @Override
            public List<Goods> performOperation(final PersistentStorage persistentStorage) {
                return getGoodsList(taskId);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Обновление данных сущности группы товаров
     *
     * @param goods сущность группы товаров
     */
    public void refreshGoods(@NonNull Goods goods) {
        try {
            databaseHelper.getGoodsDao().refresh(goods);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение группы товаров по ид.
     *
     * @param goodsGroupId ид. группы товаров
     */
    @Nullable
    public GoodsGroup getGoodsGroup(String goodsGroupId) {
        if (goodsGroupId != null) {
            try {
                return databaseHelper.getGoodsGroupDao().queryForId(goodsGroupId);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * Получение списка групп товаров товаров по ид. группы товаров
     *
     * @param goodsId идентификатор тоаров, в которые будет производиться поиск
     */
    @Nullable
    public List<GoodsGroup> getGoodsGroupsList(@Nullable String goodsId) {
        if (goodsId == null) return null;

        List<GoodsGroup> goodsGroups;
        try {
            QueryBuilder<GoodsGroup, String> goodsGroupQuery = databaseHelper.getGoodsGroupDao().queryBuilder();
            goodsGroupQuery.where().eq("goods_id", goodsId);
            goodsGroups = goodsGroupQuery.query();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            goodsGroups = null;
        }

        return goodsGroups;
    }

    /**
     * Сохранение или обновление сущности группы товаров
     *
     * @param goodsGroup исходный объект группы товаров
     */
    public void createOrUpdateGoodsGroup(GoodsGroup goodsGroup) {
        try {
            databaseHelper.getGoodsGroupDao().createOrUpdate(goodsGroup);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление сущности группы товаров
     *
     * @param goodsGroup исходый объект группы товаров
     */
    public void updateGoodsGroup(GoodsGroup goodsGroup) {
        try {
            databaseHelper.getGoodsGroupDao().update(goodsGroup);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление групп товаров
     *
     * @param goodsId   идентификатор тоаров, в которые будет производиться поиск
     * @param exceptIds коллекция идентификаторов групп товаров, которые не требуется удалять
     */
    public void deleteGoodsGroupExcept(String goodsId, Collection<String> exceptIds) {
        try {
            DeleteBuilder<GoodsGroup, String> goodsGroupDelete = databaseHelper.getGoodsGroupDao().deleteBuilder();
            // Only groups of goodsId whose identifier is not in exceptIds are removed.
            goodsGroupDelete.where()
                    .notIn("identifier", exceptIds)
                    .and()
                    .eq("goods_id", goodsId);
            databaseHelper.getGoodsGroupDao().delete(goodsGroupDelete.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение списка групп товаров товаров по ид. группы товаров
     *
     * @param goodsId  идентификатор тоаров, в которые будет производиться поиск
     * @param callback callback-исполнитель
     */
    public void getGoodsGroupsList(String goodsId, RequestCallback<?> callback) {
        AsyncPersistentOperation<List<GoodsGroup>> operation = new AsyncPersistentOperation(callback) {
            @Override
            public List<GoodsGroup> performOperation(final PersistentStorage persistentStorage) {
                return getGoodsGroupsList(goodsId);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Получение группы товаров по ид.
     *
     * @param goodsId  ид. группы товаров
     * @param callback callback-исполнитель
     */
    public void getGoodsGroup(String goodsId, RequestCallback<?> callback) {
        AsyncPersistentOperation<GoodsGroup> operation = new AsyncPersistentOperation(callback) {
            @Override
            public GoodsGroup performOperation(final PersistentStorage persistentStorage) {
                return getGoodsGroup(goodsId);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Обновление данных сущности группы товаров
     *
     * @param goodsGroup сущность группы товаров
     */
    public void refreshGoodsGroup(@NonNull GoodsGroup goodsGroup) {
        try {
            databaseHelper.getGoodsGroupDao().refresh(goodsGroup);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение экхемпляра сущности товаров группы по идентификатору
     *
     * @param goodsGroupGoodId идентификаитор товаров группы
     */
    @Nullable
    public GoodsGroupGood getGoodsGroupGood(String goodsGroupGoodId) {
        if (goodsGroupGoodId != null) {
            try {
                return databaseHelper.getGoodsGroupGoodDao().queryForId(goodsGroupGoodId);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * Получение списка товаров группы товаров
     *
     * @param goodsGroupId идентификатор группы товаров, в которые будет производиться поиск
     */
    @Nullable
    public List<GoodsGroupGood> getGoodsGroupGoodsList(@Nullable String goodsGroupId) {
        if (goodsGroupId == null) return null;

        List<GoodsGroupGood> goodsGroupGoods;
        try {
            QueryBuilder<GoodsGroupGood, String> goodsGroupGoodQuery = databaseHelper.getGoodsGroupGoodDao().queryBuilder();
            goodsGroupGoodQuery.where().eq("goodsGroup_id", goodsGroupId);

            goodsGroupGoods = goodsGroupGoodQuery.query();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            goodsGroupGoods = null;
        }

        return goodsGroupGoods;
    }

    /**
     * Сохранение или обновление сущности товаров группы
     *
     * @param goodsGroupGood исходный объект товаров группы
     */
    public void createOrUpdateGoodsGroupGood(GoodsGroupGood goodsGroupGood) {
        try {
            databaseHelper.getGoodsGroupGoodDao().createOrUpdate(goodsGroupGood);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление сущности товаров группы
     *
     * @param goodsGroupGood исходый объект товаров группы
     */
    public void updateGoodsGroupGood(GoodsGroupGood goodsGroupGood) {
        try {
            databaseHelper.getGoodsGroupGoodDao().update(goodsGroupGood);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление товаров групп групп
     *
     * @param goodsGroupId идентификатор групп товаров, в которые будет производиться поиск
     * @param exceptIds    коллекция идентификаторов товаров группы, которые не требуется удалять
     */
    public void deleteGoodsGroupGoodsExcept(String goodsGroupId, Collection<String> exceptIds) {
        try {
            DeleteBuilder<GoodsGroupGood, String> goodsGroupGoodDelete = databaseHelper.getGoodsGroupGoodDao().deleteBuilder();
            // Only rows of goodsGroupId whose identifier is not in exceptIds are removed.
            goodsGroupGoodDelete.where()
                    .notIn("identifier", exceptIds)
                    .and()
                    .eq("goodsGroup_id", goodsGroupId);
            databaseHelper.getGoodsGroupGoodDao().delete(goodsGroupGoodDelete.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление товаров групп
     *
     * @param goodsId   идентификатор групп товаров, в которые будет производиться поиск
     * @param exceptIds коллекция идентификаторов товаров группы, которые не требуется удалять
     */
    public void deleteGoodsListGoodsExcept(String goodsId, Collection<String> exceptIds) {
        try {
            DeleteBuilder<GoodsGroupGood, String> goodsGroupGoodDelete = databaseHelper.getGoodsGroupGoodDao().deleteBuilder();
            // This matches GoodsGroupGood rows on goods_id rather than goodsGroup_id, so it
            // reaches the rows of every group under goodsId.
            goodsGroupGoodDelete.where()
                    .notIn("identifier", exceptIds)
                    .and()
                    .eq("goods_id", goodsId);
            databaseHelper.getGoodsGroupGoodDao().delete(goodsGroupGoodDelete.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение списка товаров группы товаров
     *
     * @param goodsGroupId идентификатор группы товаров, в которые будет производиться поиск
     * @param callback     callback-исполнитель
     */
    public void getGoodsGroupGoodsList(String goodsGroupId, RequestCallback<?> callback) {
        AsyncPersistentOperation<List<GoodsGroupGood>> operation = new AsyncPersistentOperation(callback) {
            @Override
            public List<GoodsGroupGood> performOperation(final PersistentStorage persistentStorage) {
                return getGoodsGroupGoodsList(goodsGroupId);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Получение экхемпляра сущности сообщения по идентификатору
     *
     * @param conversationMessageId идентификаитор сообщения
     */
    @Nullable
    public ConversationMessage getConversationMessage(String conversationMessageId) {
        if (conversationMessageId != null) {
            try {
                return databaseHelper.getConversationMessagesDao().queryForId(conversationMessageId);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return null;
    }

    /**
     * Создание или обновление сущности сообщения
     *
     * @param conversationMessage исходый объект сообщения
     */
    public void createOrUpdateConversationMessage(ConversationMessage conversationMessage) {
        try {
            databaseHelper.getConversationMessagesDao().createOrUpdate(conversationMessage);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление списка сообщения
     *
     * @param conversationMessages исходый объект сообщения
     */
    public void deleteConversationMessages(Collection<ConversationMessage> conversationMessages) {
        try {
            // Rows are removed by the ids of the given messages.
            databaseHelper.getConversationMessagesDao().delete(conversationMessages);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение сущности пользователя по идентификатору
     *
     * @param userId идентификаитор
     */
    @Nullable
    public User getUser(String userId) {
        if (userId != null) {
            try {
                // A null id returns null without a query, which getMyUser relies on.
                return databaseHelper.getUserDao().queryForId(userId);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return null;
    }

    /**
     * Сохранение или обновление сущности пользователя
     *
     * @param user исходый объект пользователя
     */
    public void createOrUpdateUser(User user) {
        try {
            databaseHelper.getUserDao().createOrUpdate(user);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление сущности пользователя
     *
     * @param user исходый объект пользователя
     */
    public void updateUser(@NonNull User user) {
        try {
            databaseHelper.getUserDao().update(user);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение экземпляра сущности текущего пользователя
     */
    public User getMyUser() {
        // getUser returns null for a null identifier, so a missing current identifier makes the
        // result null without a query.
        User user = getUser(DataManager.INSTANCE.getUserIdentifier());
        if (user != null) {
            // The refresh runs only when the mission collection exists. The user row is reloaded
            // first, then refreshCollection reloads the foreign mission collection.
            if (user.getMissions() != null) {
                try {
                    getDatabaseHelper().getUserDao().refresh(user);
                    user.getMissions().refreshCollection();
                } catch (SQLException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        }
        return user;
    }

    /**
     * Получение экземпляра сущности текущего пользователя
     * @param callback callback-исполнитель
     */
    public void getMyUser(RequestCallback<?> callback) {
        AsyncPersistentOperation<User> operation = new AsyncPersistentOperation(callback) {
            @Override
            public User performOperation(PersistentStorage persistentStorage) {
                return getMyUser();
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Получение экземпляра сущности текущего пользователя
     */
    public Observable<User> getMyUserObservable() {
        // The lambda calls getMyUser on the storage instance passed to the operation.
        return performAsyncPersistentOperation(persistentStorage -> persistentStorage.getMyUser());
    }

    /**
     * Получение экхемпляра сущности опросника по идентификатору
     *
     * @param posQuestionnaireId идентификаитор опросника
     */
    @Nullable
    public POSQuestionnaire getPOSQuestionnaire(String posQuestionnaireId) {
        if (posQuestionnaireId != null) {
            try {
                return databaseHelper.getPOSQuestionnaireDao().queryForId(posQuestionnaireId);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * Получение экхемпляра сущности опросника по идентификатору
     *
     * @param posQuestionnaireId идентификаитор опросника
     * @param callback           callback-исполнитель
     */
    public void getPOSQuestionnaire(String posQuestionnaireId, RequestCallback<?> callback) {
        AsyncPersistentOperation<POSQuestionnaire> operation = new AsyncPersistentOperation(callback) {
            @Override
            public POSQuestionnaire performOperation(final PersistentStorage persistentStorage) {
                return getPOSQuestionnaire(posQuestionnaireId);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Получение списка опросников
     *
     * @param taskId идентификатор задания
     */
    @Nullable
    public List<POSQuestionnaire> getPOSQuestionnaires(String taskId) {
        if (taskId == null) return null;

        List<POSQuestionnaire> posQuestionnaires;
        try {
            QueryBuilder<POSQuestionnaire, String> posQuestionnaireQuery = databaseHelper.getPOSQuestionnaireDao().queryBuilder();
            posQuestionnaireQuery.where().eq("task_id", taskId);

            posQuestionnaires = posQuestionnaireQuery.query();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            posQuestionnaires = null;
        }

        return posQuestionnaires;
    }

    /**
     * Получение списка опросников
     *
     * @param taskId   идентификатор задания
     * @param callback callback-исполнитель
     */
    public void getPOSQuestionnaires(String taskId, RequestCallback<?> callback) {
        AsyncPersistentOperation<List<POSQuestionnaire>> operation = new AsyncPersistentOperation(callback) {
            @Override
            public List<POSQuestionnaire> performOperation(final PersistentStorage persistentStorage) {
                return getPOSQuestionnaires(taskId);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Сохранение или обновление сущности опросника
     *
     * @param posQuestionnaire исходый объект опросника
     */
    public void createOrUpdatePOSQuestionnaire(POSQuestionnaire posQuestionnaire) {
        try {
            databaseHelper.getPOSQuestionnaireDao().createOrUpdate(posQuestionnaire);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление сущности опросника
     *
     * @param posQuestionnaire исходый объект опросника
     */
    public void updatePOSQuestionnaire(POSQuestionnaire posQuestionnaire) {
        try {
            databaseHelper.getPOSQuestionnaireDao().update(posQuestionnaire);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление опросников
     *
     * @param taskId    идентификатор задания, для которого удаляются все опросники.
     * @param exceptIds коллекция идентификаторов опросников, которые не требуется удалять
     */
    public void deletePOSQuestionnairesExcept(String taskId, Collection<String> exceptIds) {
        try {
            DeleteBuilder<POSQuestionnaire, String> posQuestionnaireDelete = databaseHelper.getPOSQuestionnaireDao().deleteBuilder();
            // Only questionnaires of taskId whose identifier is not in exceptIds are removed.
            posQuestionnaireDelete.where()
                    .notIn("identifier", exceptIds)
                    .and()
                    .eq("task_id", taskId);
            databaseHelper.getPOSQuestionnaireDao().delete(posQuestionnaireDelete.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление данных опросника
     *
     * @param posQuestionnaire экземпляр опросника
     */
    public void refreshPOSQuestionnaire(@NonNull POSQuestionnaire posQuestionnaire) {
        try {
            databaseHelper.getPOSQuestionnaireDao().refresh(posQuestionnaire);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение экхемпляра сущности вопроса опросника по идентификатору
     *
     * @param posQuestionId идентификаитор вопроса опросника
     */
    @Nullable
    public POSQuestion getPOSQuestion(String posQuestionId) {
        if (posQuestionId != null) {
            try {
                return databaseHelper.getPOSQuestionDao().queryForId(posQuestionId);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * Получение списка вопросов опросника
     *
     * @param posQuestionnaireId идентификатор опросника
     */
    @Nullable
    public List<POSQuestion> getPOSQuestions(String posQuestionnaireId) {
        if (posQuestionnaireId == null) return null;

        List<POSQuestion> posQuestions;
        try {
            QueryBuilder<POSQuestion, String> posQuestionnaireQuery = databaseHelper.getPOSQuestionDao().queryBuilder();
            posQuestionnaireQuery.where().eq("posQuestionnaire_id", posQuestionnaireId);

            posQuestions = posQuestionnaireQuery.query();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            posQuestions = null;
        }

        return posQuestions;
    }

    /**
     * Получение списка вопросов опросника
     *
     * @param posQuestionnaireId идентификатор опросника
     * @param callback           callback-исполнитель
     */
    public void getPOSQuestions(String posQuestionnaireId, RequestCallback<?> callback) {
        AsyncPersistentOperation<List<POSQuestion>> operation = new AsyncPersistentOperation(callback) {
            @Override
            public List<POSQuestion> performOperation(PersistentStorage persistentStorage) {
                return getPOSQuestions(posQuestionnaireId);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Сохранение или обновление сущности вопроса опросника
     *
     * @param posQuestion исходый объект вопроса опросника
     */
    public void createOrUpdatePOSQuestion(POSQuestion posQuestion) {
        try {
            databaseHelper.getPOSQuestionDao().createOrUpdate(posQuestion);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление сущности вопроса опросника
     *
     * @param posQuestion исходый объект вопроса опросника
     */
    public void updatePOSQuestion(POSQuestion posQuestion) {
        try {
            databaseHelper.getPOSQuestionDao().update(posQuestion);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление данных вопроса опросника
     *
     * @param posQuestion экземпляр вопроса опросника
     */
    public void refreshPOSQuestion(@NonNull POSQuestion posQuestion) {
        try {
            databaseHelper.getPOSQuestionDao().refresh(posQuestion);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление вопросов опросников
     *
     * @param posQuestionnaireId идентификатор опросника, для которого удаляются все вопросы
     * @param exceptIds          коллекция идентификаторов вопросов опросника, которые не требуется удалять
     */
    public void deletePOSQuestionsExcept(String posQuestionnaireId, Collection<String> exceptIds) {
        try {
            DeleteBuilder<POSQuestion, String> posQuestionDelete = databaseHelper.getPOSQuestionDao().deleteBuilder();
            // Only questions of posQuestionnaireId whose identifier is not in exceptIds are
            // removed.
            posQuestionDelete.where()
                    .notIn("identifier", exceptIds)
                    .and()
                    .eq("posQuestionnaire_id", posQuestionnaireId);
            databaseHelper.getPOSQuestionDao().delete(posQuestionDelete.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение экхемпляра сущности кошелька по идентификатору
     *
     * @param paymentAccountId идентификаитор кошелька
     */
    @Nullable
    public PaymentAccount getPaymentAccount(Integer paymentAccountId) {
        if (paymentAccountId != null) {
            try {
                return databaseHelper.getPaymentAccountDao().queryForId(paymentAccountId);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * Сохранение или обновление экхемпляра сущности кошелька
     *
     * @param paymentAccount исходый объект кошелька
     */
    public void createOrUpdatePaymentAccount(PaymentAccount paymentAccount) {
        try {
            databaseHelper.getPaymentAccountDao().createOrUpdate(paymentAccount);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление всех кошельков
     */
    public void deletePaymentAccounts() {
        try {
            // The delete builder has no where clause, so every payment account row is removed.
            DeleteBuilder<PaymentAccount, Integer> deleteBuilder = databaseHelper.getPaymentAccountDao().deleteBuilder();
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение списка кошельков
     */
    public List<PaymentAccount> getPaymentAccounts() {
        try {
            return databaseHelper.getPaymentAccountDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }

    public Observable<List<PaymentAccount>> getPaymentAccountsObservable() {
        // Each call re-reads all accounts. The list is null when the query fails.
        return performAsyncPersistentOperation(PersistentStorage::getPaymentAccounts);
    }

    /**
     * Получение экхемпляра сущности трансакции по идентификатору
     *
     * @param transactionId идентификаитор трансакции
     */
    @Nullable
    public Transaction getTransaction(String transactionId) {
        if (transactionId != null) {
            try {
                return databaseHelper.getTransactionDao().queryForId(transactionId);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * Сохранение или обновление экхемпляра сущности трансакции
     *
     * @param transaction исходый объект трансакции
     */
    public void createOrUpdateTransaction(Transaction transaction) {
        try {
            databaseHelper.getTransactionDao().createOrUpdate(transaction);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление списка трансакций
     */
    public void deleteTransactions() {
        try {
            // The delete builder has no where clause, so every transaction row is removed.
            DeleteBuilder<Transaction, String> deleteBuilder = databaseHelper.getTransactionDao().deleteBuilder();
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение кошелька и списка трансакций
     *
     * @param statuses  массив статусов трансакций
     * @param dateStart дата от
     * @param dateEnd   дата до
     */
    private Wallet getWallet(@NonNull List<Integer> statuses, @Nullable Long dateStart, @Nullable Long dateEnd) {
        try {
            QueryBuilder<Transaction, String> queryBuilder = databaseHelper.getTransactionDao().queryBuilder();
            // Transactions are filtered by status and by their dateStart column on both bounds.
            // The bounds are inclusive epoch milliseconds, and a null bound is skipped.
            Where<Transaction, String> where = queryBuilder.where().in("status", statuses);
            if (dateStart != null) {
                where.and().ge("dateStart", new Date(dateStart));
            }
            if (dateEnd != null) {
                where.and().le("dateStart", new Date(dateEnd));
            }
            // The result is ordered by dateEnd descending, while the filter above works on
            // dateStart.
            queryBuilder.orderBy("dateEnd", false);
            PreparedQuery<Transaction> prepare = queryBuilder.prepare();
            List<Transaction> transactions = databaseHelper.getTransactionDao().query(prepare);
            // Balance and bonus figures come from DataManager, not from the selected transactions,
            // so the status and date filters never change them.
            int walletCurrentBalance = DataManager.INSTANCE.getWalletCurrentBalance();
            int walletExpectedBalance = DataManager.INSTANCE.getWalletExpectedBalance();
            int walletAccruedBalance = DataManager.INSTANCE.getWalletAccruedBalance();
            int walletCurrentBonus = DataManager.INSTANCE.getWalletCurrentBonus();
            int walletExpectedBonus = DataManager.INSTANCE.getWalletExpectedBonus();
            int walletAccruedBonus = DataManager.INSTANCE.getWalletAccruedBonus();
            return new Wallet(
                    walletCurrentBalance,
                    walletAccruedBalance,
                    walletExpectedBalance,
                    walletCurrentBonus,
                    walletAccruedBonus,
                    walletExpectedBonus,
                    transactions);
        } catch (Exception e) {
            // Any exception, including one from DataManager, makes the whole wallet null.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * Получение кошелька и списка трансакций
     *
     * @param statuses  массив статусов трансакций
     * @param dateStart дата от
     * @param dateEnd   дата до
     */
    public Observable<Wallet> getWalletObservable(@NonNull List<Integer> statuses, @Nullable Long dateStart, @Nullable Long dateEnd) {
        // The wallet is assembled on the storage passed to the operation and is null if building
        // it fails.
        return performAsyncPersistentOperation(persistentStorage -> persistentStorage.getWallet(statuses, dateStart, dateEnd));
    }

    /**
     * Отдает хранилище для данных чатов
     */
    public ChatPersistentStorage getChatPersistentStorage() {
        return chatPersistentStorage;
    }

    /**
     * Отдает сообщение чата по ид
     *
     * @param messageId ид
     */
    @Nullable
    public ChatMessage getChatMessage(String messageId) {
        if (messageId == null) {
            return null;
        }
        try {
            return databaseHelper.getChatMessageDao().queryForId(messageId);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * Сохранение или обновление сообщения чата
     *
     * @param message экземпляр сообщения
     */
    public void createOrUpdateChatMessage(ChatMessage message) {
        try {
            databaseHelper.getChatMessageDao().createOrUpdate(message);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Перечитывает содержимое сообщения чата
     *
     * @param message сообщение
     */
    public void refreshChatMessage(ChatMessage message) {
        try {
            databaseHelper.getChatMessageDao().refresh(message);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение сообщений определенного чата
     *
     * @param briefing  чат
     * @param dateStart limit
     * @param dateEnd   offset
     * @return список сообщений
     */
    @CheckResult
    @NonNull
    private List<ChatMessage> getChatMessages(@Nullable Chat briefing, Long dateStart, Long dateEnd) {
        // A null chat yields a new empty list, never null. A failed query yields the same, so
        // callers may always iterate the result.
        if (briefing == null) {
            return new ArrayList<>();
        }
        try {
            QueryBuilder<ChatMessage, String> queryBuilder = databaseHelper.getChatMessageDao().queryBuilder();
            // dateStart is used as the limit and dateEnd as the offset, as the parameter docs
            // state, and a null value skips each one. For example, dateStart 20 and dateEnd 40
            // return up to 20 messages after skipping the first 40 in descending messageId order.
            if (dateStart != null) {
                queryBuilder.limit(dateStart);
            }
            if (dateEnd != null) {
                queryBuilder.offset(dateEnd);
            }
            queryBuilder.where().eq("chat_id", briefing.getId());
            // The highest messageId comes first, so offset counts from the newest end.
            queryBuilder.orderBy("messageId", false);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return new ArrayList<>();
    }

    /**
     * Получение сообщений определенного чата
     *
     * @param chat      чат
     * @param dateStart limit
     * @param dateEnd   offset
     * @return список сообщений
     */
    public Observable<List<ChatMessage>> getChatMessagesObservable(Chat chat, Long dateStart, Long dateEnd) {
        // The resulting list is never null, even for a null chat or a failed query.
        return performAsyncPersistentOperation(persistentStorage -> persistentStorage.getChatMessages(chat, dateStart, dateEnd));
    }

    /**
     * Получение экхемпляра сущности продукта по идентификатору.
     *
     * @param productId ид. продукта
     * @param taskId    ид. задания
     * @return экхемпляр сущности продукта по идентификатору
     */
    @Nullable
    public TaskProduct getTaskProduct(@Nullable long productId, @Nullable String taskId) {
        if (taskId != null) {
            try {
                QueryBuilder<TaskProduct, Long> taskProductQuery = databaseHelper.getTaskProductDao().queryBuilder();
                taskProductQuery.where()
                        .eq("goodsId", productId)
                        .and()
                        .eq("task_id", taskId);

                return taskProductQuery.queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * Получение экхемпляра сущности продукта по штрихкоду.
     *
     * @param barcode штрихкод продукта
     * @param taskId  ид. задания
     */
    @Nullable
    public TaskProduct getTaskProduct(@Nullable String barcode, @Nullable String taskId) {
        if (taskId != null && barcode != null) {
            try {
                QueryBuilder<TaskProduct, Long> taskProductQuery = databaseHelper.getTaskProductDao().queryBuilder();
                taskProductQuery.where()
                        .eq("barcode", barcode)
                        .and()
                        .eq("task_id", taskId);

                return taskProductQuery.queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return null;
    }

    /**
     * Получение списка products для задания
     *
     * @param taskId ид. задания
     */
    @Nullable
    public List<TaskProduct> getTaskProducts(@Nullable String taskId) {
        if (taskId == null) return null;

        List<TaskProduct> taskProducts;
        try {
            QueryBuilder<TaskProduct, Long> taskProductQuery = databaseHelper.getTaskProductDao().queryBuilder();
            taskProductQuery.where()
                    .eq("task_id", taskId);
            // Products are ordered by index ascending.
            taskProductQuery.orderBy("index", true);
            taskProducts = taskProductQuery.query();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            taskProducts = null;
        }

        return taskProducts;
    }

    /**
     * Сохранение или обновление сущности товара
     *
     * @param taskProduct экземпляр объект товара
     */
    public void createOrUpdateTaskProduct(TaskProduct taskProduct) {
        try {
            databaseHelper.getTaskProductDao().createOrUpdate(taskProduct);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление сущности товара задания
     *
     * @param taskProduct экземпляр товара
     */
    public void updateTaskProduct(TaskProduct taskProduct) {
        try {
            databaseHelper.getTaskProductDao().update(taskProduct);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление товара
     *
     * @param taskProductId идентификатор
     */
    public void deleteTaskProduct(long taskProductId) {
        try {
            // Deleting an id with no row changes nothing and raises no error.
            databaseHelper.getTaskProductDao().deleteById(taskProductId);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление продуктов
     *
     * @param taskId    идентификатор. задания
     * @param exceptIds идентификаторы ид исключения
     */
    public void deleteTaskProductsExcept(String taskId, Collection<Long> exceptIds) {
        try {
            DeleteBuilder<TaskProduct, Long> taskProductDeleteBuilder = databaseHelper.getTaskProductDao().deleteBuilder();
            // Only positions of taskId whose identifier is not in exceptIds are removed. Products
            // of other tasks stay.
            taskProductDeleteBuilder.where()
                    .eq("task_id", taskId)
                    .and()
                    .notIn("identifier", exceptIds);
            taskProductDeleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Получение списка products для задания
     *
     * @param taskId   идентификатор задания
     * @param callback callback-исполнитель
     */
    public void getTaskProducts(@Nullable String taskId, RequestCallback<?> callback) {
        AsyncPersistentOperation<List<TaskProduct>> operation = new AsyncPersistentOperation(callback) {
            @Override
            public List<TaskProduct> performOperation(final PersistentStorage persistentStorage) {
                return getTaskProducts(taskId);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Обновление данных товара задания
     *
     * @param taskProduct экземпляр товара
     */
    public void refreshTaskProduct(@NonNull TaskProduct taskProduct) {
        try {
            databaseHelper.getTaskProductDao().refresh(taskProduct);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


    /**
     * Получение экземпляра сущности заказчика
     *
     * @param customerId идентификатор заказчика
     */
    @Nullable
    public Customer getCustomer(String customerId) {
        if (customerId != null) {
            try {
                return databaseHelper.getCustomerDao().queryForId(customerId);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * Получение списка всех заказчиков
     */
    @Nullable
    public List<Customer> getCustomers() {
        try {
            return databaseHelper.getCustomerDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return null;
    }

    /**
     * Получение списка всех заказчиков
     * @param callback callback-исполнитель
     */
    public void getCustomers(RequestCallback<?> callback) {
        AsyncPersistentOperation<List<Customer>> operation = new AsyncPersistentOperation(callback) {
            @Override
            public List<Customer> performOperation(final PersistentStorage persistentStorage) {
                return getCustomers();
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Создание или обновление сущности заказчика
     *
     * @param customer исходный объект заказчика
     */
    public void createOrUpdateCustomer(Customer customer) {
        try {
            databaseHelper.getCustomerDao().createOrUpdate(customer);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление сущности заказчика
     *
     * @param customer исходный объект заказчика
     */
    public void updateCustomer(Customer customer) {
        try {
            databaseHelper.getCustomerDao().update(customer);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление заказчиков
     *
     * @param exceptIds коллекция идентификаторов заказчиков, которые не требуется удалять
     */
    public void deleteCustomersExcept(Collection<String> exceptIds) {
        try {
            DeleteBuilder<Customer, String> customerDeleteBuilder = databaseHelper.getCustomerDao().deleteBuilder();
            // There is no parent filter here, so every customer in the table whose id is not in
            // exceptIds is removed.
            customerDeleteBuilder.where()
                    .notIn("id", exceptIds);
            databaseHelper.getCustomerDao().delete(customerDeleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


    /**
     * Получение экхемпляра дерева сущности категорий по идентификатору
     *
     * @param categoryId идентификаитор категории
     */
    @Nullable
    public Category getCategory(String categoryId) {
        if (categoryId != null) {
            try {
                return databaseHelper.getCategoryDao().queryForId(categoryId);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * Получение дерева сущности категорий по идентификатору
     *
     * @param categoryId идентификаитор категории
     * @param callback   callback-исполнитель
     */
    public void getCategory(@Nullable String categoryId, RequestCallback<?> callback) {
        AsyncPersistentOperation<Category> operation = new AsyncPersistentOperation(callback) {
            @Override
            public Category performOperation(final PersistentStorage persistentStorage) {
                return getCategory(categoryId);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Получение дерева иерархии категорий для заказчика
     *
     * @param customerId идентификатор заказчика
     */
    @Nullable
    public Category getCustomerHierarchy(@Nullable String customerId) {
        if (customerId == null) return null;

        Category customerHierarchy;
        try {
            QueryBuilder<Category, String> customerHierarchyQuery = databaseHelper.getCategoryDao().queryBuilder();
            customerHierarchyQuery.where()
                    .eq("customer_id", customerId);
            // Among the customer's categories, the one with the lowest productsTreeNodesId is
            // returned as the hierarchy. The others are reachable only through it.
            customerHierarchyQuery.orderBy("productsTreeNodesId", true);
            customerHierarchy = customerHierarchyQuery.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            customerHierarchy = null;
        }

        return customerHierarchy;
    }

    /**
     * Получение дерева иерархии категорий для заказчика
     *
     * @param customerId идентификатор заказчика
     * @param callback   callback-исполнитель
     */
    public void getCustomerHierarchy(@Nullable String customerId, RequestCallback<?> callback) {
        AsyncPersistentOperation<Category> operation = new AsyncPersistentOperation(callback) {
            @Override
            public Category performOperation(final PersistentStorage persistentStorage) {
                return getCustomerHierarchy(customerId);
            }
        };

        performAsyncPersistentOperation(operation);
    }


    /**
     * Создание или обновление объекта сущности категории
     *
     * @param category объект категории
     */
    public void createOrUpdateCategory(Category category) {
        try {
            databaseHelper.getCategoryDao().createOrUpdate(category);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление категорий заказчика, за исключением категорий из переданной коллекии
     *
     * @param customerId идентификатор заказчика, для которого категории удаляются
     * @param exceptIds  общая коллекция идентификаторов для категорий, которые удалять не нужно
     */
    public void deleteCustomerCategoriesExcept(@Nullable String customerId, Collection<String> exceptIds) {
        try {
            DeleteBuilder<Category, String> categoryDelete = databaseHelper.getCategoryDao().deleteBuilder();
            // Only categories of customerId whose id is not in exceptIds are removed.
            categoryDelete.where()
                    .notIn("id", exceptIds)
                    .and()
                    .eq("customer_id", customerId);
            databaseHelper.getCategoryDao().delete(categoryDelete.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление дочерних категорий, за исключением категорий из переданной коллекии
     *
     * @param parentCategoryId идентификатор родительской категории, для которой дочерние категории удаляются
     * @param exceptIds        общая коллекция идентификаторов для дочерних категорий, которые удалять не нужно
     */
    public void deleteChildCategoriesExcept(@Nullable String parentCategoryId, Collection<String> exceptIds) {
        try {
            DeleteBuilder<Category, String> categoryDelete = databaseHelper.getCategoryDao().deleteBuilder();
            // Only direct children of parentCategoryId whose id is not in exceptIds are removed.
            categoryDelete.where()
                    .notIn("id", exceptIds)
                    .and()
                    .eq("parentCategory_id", parentCategoryId);
            databaseHelper.getCategoryDao().delete(categoryDelete.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


    /**
     * Получение экходпляра заказа по идентификатору
     *
     * @param orderId идентификатор заказа
     */
    @Nullable
    public Order getOrder(@Nullable String orderId) {
        if (orderId != null) {
            try {
                return databaseHelper.getOrderDao().queryForId(orderId);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * Получение заказа по идентификатору
     *
     * @param orderId  идентификатор заказа
     * @param callback callback-исполнитель
     */
    public void getOrder(@Nullable String orderId, RequestCallback<?> callback) {
        AsyncPersistentOperation<Order> operation = new AsyncPersistentOperation(callback) {
            @Override
            public Order performOperation(final PersistentStorage persistentStorage) {
                return getOrder(orderId);
            }
        };

        performAsyncPersistentOperation(operation);
    }


    /**
     * Получение списка заказов по статусу
     *
     * @param statuses массив статусов заказов
     */
    @Nullable
    public List<Order> getOrderList(@NonNull List<Integer> statuses) {
        List<Order> orders = null;

        try {
            QueryBuilder<Order, String> queryBuilder = databaseHelper.getOrderDao().queryBuilder();
            queryBuilder.where().in("status", statuses);
            // Orders are ordered by createDate, newest first.
            queryBuilder.orderBy("createDate", false);
            orders = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return orders;
    }

    /**
     * Получение списка заказов по статусу
     *
     * @param statuses массив статусов заказов
     * @param callback callback-исполнитель
     */
    public void getOrderList(@NonNull List<Integer> statuses, RequestCallback<?> callback) {
        AsyncPersistentOperation<List<Order>> operation = new AsyncPersistentOperation(callback) {
            @Override
            public List<Order> performOperation(final PersistentStorage persistentStorage) {
                return getOrderList(statuses);
            }
        };

        performAsyncPersistentOperation(operation);
    }


    /**
     * Получение списка кэшированных заказов
     */
    @NonNull
    private List<Order> getCachedOrders() {
        List<Order> cachedOrders = new ArrayList<>();

        // Statuses -1 and -2, the same ones getDraftOrderList selects, are added first, then
        // statuses 0 to 3. Each group is ordered newest createDate first, and the groups are not
        // merged by date.
        List<Order> orderList = getOrderList(Arrays.asList(-1, -2));
        // A failed query returns null and simply adds nothing, so the combined list is never null.
        if (orderList != null) cachedOrders.addAll(orderList);

        orderList = getOrderList(Arrays.asList(0, 1, 2, 3));
        if (orderList != null) cachedOrders.addAll(orderList);

        return cachedOrders;
    }

    /**
     * Получение списка кэшированных заказов
     *
     * @param callback callback-исполнитель
     */
    public void getCachedOrders(RequestCallback<?> callback) {
        AsyncPersistentOperation<List<Order>> operation = new AsyncPersistentOperation(callback) {
            @Override
            public List<Order> performOperation(final PersistentStorage persistentStorage) {
                return getCachedOrders();
            }
        };

        performAsyncPersistentOperation(operation);
    }


    /**
     * Получение списка местных заказов
     */
    @Nullable
    public List<Order> getDraftOrderList() {
        List<Order> orders = null;

        try {
            QueryBuilder<Order, String> queryBuilder = databaseHelper.getOrderDao().queryBuilder();
            // Only statuses -1 and -2 are selected, newest createDate first.
            queryBuilder.where().in("status", Arrays.asList(-1, -2));
            queryBuilder.orderBy("createDate", false);
            orders = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return orders;
    }

    /**
     * Получение списка местных заказов
     *
     * @param callback callback-исполнитель
     */
    public void getDraftOrderList(RequestCallback<?> callback) {
        AsyncPersistentOperation<List<Order>> operation = new AsyncPersistentOperation(callback) {
            @Override
            public List<Order> performOperation(final PersistentStorage persistentStorage) {
                return getDraftOrderList();
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Создание или обновление сущности заказа
     *
     * @param order сущность заказа
     */
    public void createOrUpdateOrder(Order order) {
        try {
            databaseHelper.getOrderDao().createOrUpdate(order);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление сущности заказа
     *
     * @param order сущность заказа
     */
    public void updateOrder(Order order) {
        try {
            databaseHelper.getOrderDao().update(order);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление заказа
     *
     * @param order сущность заказа
     */
    public void deleteOrder(Order order) {
        try {
            databaseHelper.getOrderDao().delete(order);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление заказов, за исключением заказов из переданной коллекии
     *
     * @param exceptIds общая коллекция идентификаторов для заказов, которые удалять не нужно
     */
    public void deleteOrdersExcept(Collection<String> exceptIds) {
        try {
            DeleteBuilder<Order, String> orderDelete = databaseHelper.getOrderDao().deleteBuilder();
            // There is no parent filter here, so every order in the table whose id is not in
            // exceptIds is removed, whatever its status.
            orderDelete.where()
                    .notIn("id", exceptIds);
            orderDelete.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


    /**
     * Получить экземпляра сущности товара по ид
     *
     * @param id ид. товара
     */
    @Nullable
    public CategoryProduct getCategoryProduct(long id) {
        // An id of 0 is treated as absent and returns null without a query.
        if (id != 0) {
            try {
                return databaseHelper.getCategoryProductDao().queryForId(id);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return null;
    }

    /**
     * Получить экземпляра сущности товара по ид. продукта
     *
     * @param remoteId         ид. продукта
     * @param parentCategoryId ид. родительской категории
     */
    @Nullable
    public CategoryProduct getCategoryProduct(@Nullable String remoteId, @Nullable String parentCategoryId) {
        if (remoteId != null && parentCategoryId != null) {
            try {
                QueryBuilder<CategoryProduct, Long> q = databaseHelper.getCategoryProductDao().queryBuilder();
                // If several products match, only the first is returned.
                q.where()
                        .eq("remoteId", remoteId)
                        .and()
                        .eq("parentCategory_id", parentCategoryId);

                return q.queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return null;
    }

    /**
     * Сохранение или обновление сущности товара категории
     *
     * @param categoryProduct экземпляр товара категории
     */
    public void createOrUpdateCategoryProduct(CategoryProduct categoryProduct) {
        try {
            databaseHelper.getCategoryProductDao().createOrUpdate(categoryProduct);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


    /**
     * Удаление товаров категории
     *
     * @param parentCategoryId идентификатор родительской категории
     **/
    public void deleteCategoryProducts(String parentCategoryId) {
        try {
            DeleteBuilder<CategoryProduct, Long> deleteBuilder = databaseHelper.getCategoryProductDao().deleteBuilder();
            // Every product whose parentCategory_id equals parentCategoryId is removed.
            deleteBuilder.where()
                    .eq("parentCategory_id", parentCategoryId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Поиск товаров по категориям
     *
     * @param searchQuery искомая фраза
     */
    @Nullable
    public List<CategoryProduct> searchLocalCategoryProducts(@Nullable String searchQuery) {
        // A null search term returns null, not an empty list.
        if (searchQuery != null) {
            try {
                QueryBuilder<CategoryProduct, Long> q = databaseHelper.getCategoryProductDao().queryBuilder();
                // The term matches anywhere inside name, lowercaseName or barcode. The characters
                // % and _ inside the term act as LIKE wildcards.
                q.distinct()
                        .where()
                        .like("name", "%" + searchQuery + "%")
                        .or()
                        .like("lowercaseName", "%" + searchQuery + "%")
                        .or()
                        .like("barcode", "%" + searchQuery + "%");

                List<CategoryProduct> query = q.query();
                // CollectionUtils.filter edits the list in place. uniquePredicate keeps only the
                // first element of each group equal under equals and hashCode, and the remaining
                // elements keep their query order.
                CollectionUtils.filter(query, PredicateUtils.uniquePredicate());

                return query;
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return null;
    }

    /**
     * Поиск товаров по категориям
     *
     * @param searchQuery искомая фраза
     * @param callback    callback-исполнитель
     */
    public void searchLocalCategoryProducts(@Nullable String searchQuery, RequestCallback<?> callback) {
        AsyncPersistentOperation<List<CategoryProduct>> operation = new AsyncPersistentOperation(callback) {
            @Override
            public List<CategoryProduct> performOperation(final PersistentStorage persistentStorage) {
                return searchLocalCategoryProducts(searchQuery);
            }
        };

        performAsyncPersistentOperation(operation);
    }


    /**
     * Получить экземпляра сущности позиции продукта по ид
     *
     * @param remoteId ид. товара
     * @param orderId  ид. заказа
     */
    @Nullable
    public OrderProduct getOrderProduct(@Nullable String remoteId, @Nullable String orderId) {
        if (remoteId != null && orderId != null) {
            // If several positions match, only the first is returned.
            try {
                QueryBuilder<OrderProduct, Long> q = databaseHelper.getOrderProductDao().queryBuilder();
                q.where()
                        .eq("remoteId", remoteId)
                        .and()
                        .eq("order_id", orderId);

                return q.queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return null;
    }

    /**
     * Получить экземпляра сущности позиции продукта по ид
     *
     * @param id ид. позиции продукта
     */
    @Nullable
    public OrderProduct getOrderProduct(long id) {
        try {
            // Unlike the other lookup by id, 0 is not treated as absent here, and the query runs
            // for any id.
            return databaseHelper.getOrderProductDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return null;
    }

    /**
     * Получить экземпляра сущности позиции продукта по ид
     *
     * @param id ид. позиции продукта
     */
    public void getOrderProduct(long id, RequestCallback<?> callback) {
        AsyncPersistentOperation<OrderProduct> operation = new AsyncPersistentOperation(callback) {
            @Override
            public OrderProduct performOperation(PersistentStorage persistentStorage) {
                return getOrderProduct(id);
            }
        };

        performAsyncPersistentOperation(operation);
    }

    /**
     * Сохранение или обновление сущности позиции продукта
     *
     * @param orderProduct экземпляр позиции продукта
     */
    public void createOrUpdateOrderProduct(OrderProduct orderProduct) {
        try {
            databaseHelper.getOrderProductDao().createOrUpdate(orderProduct);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Обновление сущности позиции продукта
     *
     * @param orderProduct экземпляр позиции продукта
     */
    public void updateOrderProduct(OrderProduct orderProduct) {
        try {
            databaseHelper.getOrderProductDao().update(orderProduct);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление позиции продукта
     *
     * @param orderProduct экземпляр позиции продукта
     */
    public void deleteOrderProduct(OrderProduct orderProduct) {
        try {
            databaseHelper.getOrderProductDao().delete(orderProduct);
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление позиций продукта заказа
     *
     * @param orderId идентификатор заказа
     */
    public void deleteOrderProducts(String orderId) {
        try {
            DeleteBuilder<OrderProduct, Long> deleteBuilder = databaseHelper.getOrderProductDao().deleteBuilder();
            // Every position of the order is removed, with no exceptions.
            deleteBuilder.where().eq("order_id", orderId);
            deleteBuilder.delete();

        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Удаление позиций продукта заказа, за исключением позиций из переданной коллекии
     *
     * @param exceptIds общая коллекция идентификаторов для позиций продукта, которые удалять не нужно
     */
    public void deleteOrderProductsExcept(String orderId, Collection<Long> exceptIds) {
        try {
            DeleteBuilder<OrderProduct, Long> orderProductDelete = databaseHelper.getOrderProductDao().deleteBuilder();
            // Only positions of orderId whose identifier is not in exceptIds are removed.
            // Positions of other orders stay.
            orderProductDelete.where()
                    .eq("order_id", orderId)
                    .and()
                    .notIn("identifier", exceptIds);
            orderProductDelete.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Get Goal Persistent Storage
     * @return Goal storage
     */
    public GoalPersistentStorage getGoalPersistentStorage() {
        return goalPersistentStorage;
    }
}
