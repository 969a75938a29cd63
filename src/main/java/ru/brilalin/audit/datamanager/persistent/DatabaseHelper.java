/*
 * Opens and shapes the local SQLite file audit.db through ORMLite and hands out one cached DAO per
 * model class. The platform calls onConfigure on each open, then onCreate, onUpgrade or
 * onDowngrade depending on the stored version. onCreate either builds every table from the current
 * models or, when it finds a populated file whose stored version reads as zero, runs the tail of
 * onUpgrade on it. onUpgrade applies numbered schema steps in ascending order, and its steps 56
 * and 57 reuse the same dropTables and createTables lists that onDowngrade and deleteDatabaseData
 * use. Each DAO getter creates its DAO on first use and keeps it in a field until close or
 * deleteDatabaseData empties all of them through clearDao.
 */
package ru.brilalin.audit.datamanager.persistent;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.models.Category;
import ru.brilalin.audit.models.ConversationMessage;
import ru.brilalin.audit.models.Customer;
import ru.brilalin.audit.models.Goal;
import ru.brilalin.audit.models.Order;
import ru.brilalin.audit.models.PaymentAccount;
import ru.brilalin.audit.models.Transaction;
import ru.brilalin.audit.models.User;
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

/**
 * Extends OrmLiteSqliteOpenHelper, which supplies getDao and the inherited connectionSource field
 * used below. The platform open logic compares DATABASE_VERSION with the stored version to choose
 * which callback runs.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "audit.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 66;

    /**
     * Lazily filled DAO cache with one field per model. Each field starts null, is set by its
     * getter on the first successful call, and is reset to null by clearDao. Key types follow the
     * models' id types, for example Integer for PaymentAccount and Long for the product,
     * order-product and attachment models.
     */
    private Dao<Mission, String> missionDao = null;
    private Dao<MissionBlock, String> missionBlockDao = null;
    private Dao<Task, String> taskDao = null;
    private Dao<Question, String> questionDao = null;
    private Dao<Goods, String> goodsDao = null;
    private Dao<ConversationMessage, String> conversationMessagesDao = null;
    private Dao<User, String> userDao = null;
    private Dao<POSQuestionnaire, String> posQuestionnaireDao = null;
    private Dao<POSQuestion, String> posQuestionDao = null;
    private Dao<PaymentAccount, Integer> paymentAccountDao = null;
    private Dao<Transaction, String> transactionDao = null;
    private Dao<ChatMessage, String> chatMessageDao = null;
    private Dao<Chat, String> chatDao = null;
    private Dao<GoodsGroup, String> goodsGroupDao = null;
    private Dao<GoodsGroupGood, String> goodsGroupGoodDao = null;
    private Dao<TaskProduct, Long> taskProductDao = null;
    private Dao<CategoryProduct, Long> categoryProductDao = null;
    private Dao<Customer, String> customerDao = null;
    private Dao<Category, String> categoryDao = null;
    private Dao<Order, String> orderDao = null;
    private Dao<OrderProduct, Long> orderProductDao = null;
    private Dao<AttachmentFile, Long> attachmentFileDao = null;
    private Dao<Goal, String> goalDao = null;

    /**
     * Only registers the file name and version with the platform helper; nothing is opened until a
     * database is first requested. The null argument selects the default cursor factory.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The platform calls this when the stored version is zero. That covers a brand-new file and
     * also one whose tables exist but whose version was never recorded. After this returns
     * normally, the platform records DATABASE_VERSION itself.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

        if (!database.isReadOnly()) {
            // enable foreign key support
            database.execSQL("PRAGMA foreign_keys=ON;");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // this it the preferred way to enable enforcement via an api call
                database.setForeignKeyConstraintsEnabled(true);
            }
        }

        Log.i(DatabaseHelper.class.getName(), "onCreate");

        createDatabaseIfNeeded(database, connectionSource);
    }

    /**
     * Chooses between migrating and creating by probing the data rather than the version number.
     * Any exception from the probe leaves the marker at 0. Example: a users table with one row and
     * a transactions table that has a transactionApproveDate column set the marker to 66, so the
     * file is migrated from 58. An empty users table, or a transactions table without that column,
     * leads straight to createTables.
     */
    private void createDatabaseIfNeeded(SQLiteDatabase database, ConnectionSource connectionSource) {
        // ищем данные в таблице пользователей
        // если они есть и в транзакциях уже есть transactionApproveDate - обновляем структуру до актуальной
        // иначе - просто создадим все таблицы по актуальной структуре

        int currentDBVersion = 0;
        try {
            // Throws when the users table does not exist, which is how a new file ends up in the
            // catch below with the marker still 0.
            Cursor cursor = database.rawQuery("select * from users", null);
            if (cursor.getCount() > 0) {
                cursor = database.rawQuery("select * from transactions", null);
                // getColumnIndex returns -1 for an absent column. The column set is known even
                // when the query returns no rows, so an empty transactions table still passes this
                // test.
                if (cursor.getColumnIndex("transactionApproveDate") != -1) {
                    currentDBVersion = DATABASE_VERSION;
                }
            }
        } catch (Exception e) {
            // Only printed, not reported to Crashlytics, because a missing table is the expected
            // outcome on a new file.
            e.printStackTrace();
        }

        if (currentDBVersion > 0) {
            try {
                // The platform already holds a transaction around onCreate, so this one nests
                // inside it. If anything throws before setTransactionSuccessful, endTransaction in
                // the finally leaves the nested part unmarked, and the whole outer transaction is
                // rolled back.
                database.beginTransaction();

                // Starts at 58 because the probe only proves the file already has
                // transactionApproveDate, which step 58 adds. onUpgrade then reads 58 back as
                // oldVersion and runs the steps guarded by < 59 through < 66.
                database.setVersion(58);

                onUpgrade(database, connectionSource, database.getVersion(), DATABASE_VERSION);

                // Sets 66 before the commit. The platform writes the same value again once
                // onCreate returns.
                database.setVersion(DATABASE_VERSION);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            // A new or unrecognised file gets every model table created if absent. A failure here
            // surfaces as a RuntimeException out of onCreate.
            createTables(connectionSource);
        }
    }

    /**
     * The platform runs this on every open, before onCreate, onUpgrade or onOpen, so foreign-key
     * enforcement also holds for files that need neither creation nor upgrade. Below Jelly Bean
     * nothing is enabled here.
     */
    @Override
    public void onConfigure(SQLiteDatabase database) {
        super.onConfigure(database);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            database.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * Each step is guarded by oldVersion < N with N rising, so a file runs every step above its
     * stored version once, in order; newVersion is never read. Example: a file at 63 skips
     * everything through step 62 and runs the steps for < 64, < 65 and < 66. Versions with no step
     * of their own, such as 25 to 28, fall through to the next higher guard. The single outer try
     * means the first failing statement ends the migration. The error is logged and reported, and
     * the method still returns normally, so the platform goes on to record the new version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.i(DatabaseHelper.class.getName(), "onUpgrade");

        try {
            // Most steps use ALTER TABLE ADD COLUMN through some DAO's executeRaw. Which DAO
            // carries the statement does not matter, because the SQL names its own table. Existing
            // rows get NULL in each added column, since none of these statements gives a default.
            if (oldVersion < 15) {
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN missionPriceMultiplier FLOAT;");
            }

            if (oldVersion < 16) {
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN customerPointName VARCHAR;");
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN finishTimestamp TIMESTAMP;");
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN finishLatitude FLOAT;");
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN finishLongitude FLOAT;");
            }

            if (oldVersion < 17) {
                getTaskDao().executeRaw("ALTER TABLE `tasks` ADD COLUMN answerGpsTime TIMESTAMP;");
                getQuestionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN answerGpsTime TIMESTAMP;");
                getPOSQuestionDao().executeRaw("ALTER TABLE `pos_questions` ADD COLUMN answerGpsTime TIMESTAMP;");
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN runGpsTimestamp TIMESTAMP;");
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN finishGpsTimestamp TIMESTAMP;");
            }

            if (oldVersion < 18) {
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN dateStart TIMESTAMP;");
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN timeAvailable TIMESTAMP;");
            }

            if (oldVersion < 19) {
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN isExpired BOOLEAN;");
            }

            if (oldVersion < 20) {
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN userFirstName VARCHAR;");
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN userLastName VARCHAR;");
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN userMiddleName VARCHAR;");

                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN documentType INTEGER;");
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN documentNumber INTEGER;");
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN documentIssueDate TIMESTAMP;");
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN documentIssuedBy VARCHAR;");
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN documentPlaceOfBirth VARCHAR;");
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN documentCountryCode INTEGER;");
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN documentPostalCode INTEGER;");
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN documentCity VARCHAR;");
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN documentAddress VARCHAR;");

                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN documentOfferAccepted BOOLEAN;");
            }

            if (oldVersion < 21) {
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN documentDepartmentCode VARCHAR;");
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN documentExpireDate TIMESTAMP;");
            }

            if (oldVersion < 22) {
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN basepointTimezone INTEGER;");
            }

            if (oldVersion < 23) {
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN runTimezoneOffset INTEGER;");
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN finishTimezoneOffset INTEGER;");

                getPOSQuestionDao().executeRaw("ALTER TABLE `pos_questions` ADD COLUMN answerTimezoneOffset INTEGER;");
                getQuestionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN answerTimezoneOffset INTEGER;");
                getTaskDao().executeRaw("ALTER TABLE `tasks` ADD COLUMN answerTimezoneOffset INTEGER;");
            }

            // Steps 24, 29 and 58 have their own catch. A failing statement there is logged and
            // reported, the rest of that block is skipped, and the migration continues with the
            // next step instead of stopping.
            if (oldVersion < 24) {
                try {
                    getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN autoOverdue TIMESTAMP;");
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }

            if (oldVersion < 29) {
                try {
                    getMissionDao().executeRaw("ALTER TABLE `users` ADD COLUMN `code` VARCHAR;");
                    getMissionBlockDao().executeRaw("ALTER TABLE `mission_blocks` ADD COLUMN `goodsActionCount` INTEGER;");

                    getQuestionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `textAnswerId` VARCHAR;");
                    getQuestionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `variantsIds` BLOB;");

                    // Creates the goods table by hand with a cascading reference to tasks, so
                    // removing a task row removes its goods rows while foreign keys are enforced.
                    // Its columns are the ones written here. Later changes to the Goods model
                    // reach an existing file only through further steps or the rebuild at step 56.
                    getGoodsDao().executeRaw("CREATE TABLE `goods` (`answerGpsTime` VARCHAR , `answerLatitude` DOUBLE PRECISION , `answerLongitude` DOUBLE PRECISION , `answerTime` VARCHAR , `answerTimezoneOffset` INTEGER , `identifier` VARCHAR , `variantsIds` BLOB , `responseAccepted` SMALLINT , `task_id` integer references tasks(identifier) on delete cascade , `variantsAnswers` BLOB , `variants` BLOB , `value` INTEGER , `type` INTEGER , `index` INTEGER , PRIMARY KEY (`identifier`) )");

                    getQuestionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `dateAnswer` VARCHAR;");
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }

            if (oldVersion < 31) {
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN imageUrl VARCHAR;");
            }

            if (oldVersion < 32) {
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN customIdentifier INTEGER;");
            }

            if (oldVersion < 33) {
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN shouldCheckExecutionTime BOOLEAN;");
            }

            if (oldVersion < 34) {
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN distributionRule INTEGER;");
            }

            if (oldVersion < 35) {
                getMissionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN attribute INTEGER;");
            }

            if (oldVersion < 36) {
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN isOnRating BOOLEAN;");
            }

            if (oldVersion < 37) {
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN receivedReward INTEGER;");
            }

            if (oldVersion < 38) {
                // Removes the old chat table by name and creates the ChatMessage table from the
                // current model. Step 60 later drops and rebuilds the ChatMessage table again.
                database.execSQL("DROP TABLE IF EXISTS 'chat'");
                TableUtils.createTable(connectionSource, ChatMessage.class);
            }

            if (oldVersion < 39) {
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN shouldCheckDistance BOOLEAN;");
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN checkDistance INTEGER;");
            }

            if (oldVersion < 40) {
                getQuestionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN isAnswerRequired BOOLEAN;");
            }

            if (oldVersion < 41) {
                // часть вопросов раньше не была связана с другими вопросами, но сейчас нужно уметь их связывать
                getMissionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `parentQuestion_id` integer references questions(identifier) on delete cascade;");
                getMissionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN isMultiAnswer BOOLEAN;");
            }

            if (oldVersion < 42) {
                getMissionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `isPhotoAttachmentAvailable` BOOLEAN;");
                getMissionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `isPhotoAttachmentRequired` BOOLEAN;");
                getMissionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `photos` BLOB;");
                getMissionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `responsePhotos` BLOB;");
            }

            if (oldVersion < 43) {
                getPaymentAccountDao().executeRaw("ALTER TABLE `payment_accounts` ADD COLUMN bankIdentificationCode VARCHAR;");
            }

            if (oldVersion < 44) {
                getTransactionDao().executeRaw("ALTER TABLE `transactions` ADD COLUMN `accountType` INTEGER;");
                getTransactionDao().executeRaw("ALTER TABLE `transactions` ADD COLUMN `isTax` BOOLEAN;");
                getTransactionDao().executeRaw("ALTER TABLE `transactions` ADD COLUMN `tax` INTEGER;");
            }

            // createTable, unlike createTableIfNotExists, throws when the table already exists.
            // That exception reaches the outer catch and stops every later step. The same applies
            // at step 38.
            if (oldVersion < 45) {
                TableUtils.createTable(connectionSource, GoodsGroup.class);
                TableUtils.createTable(connectionSource, GoodsGroupGood.class);
            }

            if (oldVersion < 46) {
                // Extends goods_group_good, created at step 45, with a cascading reference to the
                // goods table from step 29.
                getGoodsGroupGoodDao().executeRaw("ALTER TABLE `goods_group_good` ADD COLUMN `goods_id` integer references goods(identifier) on delete cascade;");
            }

            if (oldVersion < 47) {
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN avatar VARCHAR;");
            }

            if (oldVersion < 48) {
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN authorizedWithReferentCode BOOLEAN;");
            }

            if (oldVersion < 49) {
                getGoodsGroupGoodDao().executeRaw("ALTER TABLE `goods_group_good` ADD COLUMN `measureUnit` VARCHAR;");
                getGoodsGroupGoodDao().executeRaw("ALTER TABLE `goods_group_good` ADD COLUMN `plannedValue` INTEGER;");
            }

            if (oldVersion < 50) {
                // Unlike createTable at steps 38 and 45, createTableIfNotExists leaves an existing
                // table alone, so a products table that is already present does not end the
                // migration here.
                TableUtils.createTableIfNotExists(connectionSource, TaskProduct.class);

                // Links questions to products with a cascading delete, so removing a product row
                // removes the questions that point to it.
                getQuestionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `product_id` integer references products(identifier) on delete cascade;");
                getTaskDao().executeRaw("ALTER TABLE `tasks` ADD COLUMN calculatedCompletionStatus INTEGER;");
            }

            if (oldVersion < 51) {
                // The products table that the ALTERs below extend comes from step 50, which any
                // file below 51 passes first in the same run.
                TableUtils.createTableIfNotExists(connectionSource, CategoryProduct.class);

                TableUtils.createTableIfNotExists(connectionSource, Customer.class);
                TableUtils.createTableIfNotExists(connectionSource, Category.class);
                TableUtils.createTableIfNotExists(connectionSource, Order.class);
                TableUtils.createTableIfNotExists(connectionSource, OrderProduct.class);

                getTaskProductDao().executeRaw("ALTER TABLE `products` ADD COLUMN `customerName` VARCHAR;");
                getTaskProductDao().executeRaw("ALTER TABLE `products` ADD COLUMN `jsonBaseMeasureUnit` VARCHAR;");
                getTaskProductDao().executeRaw("ALTER TABLE `products` ADD COLUMN `jsonMeasureUnits` VARCHAR;");
                getTaskProductDao().executeRaw("ALTER TABLE `products` ADD COLUMN `imageUrl` VARCHAR;");
                getTaskProductDao().executeRaw("ALTER TABLE `products` ADD COLUMN `lowercaseName` VARCHAR;");
            }

            if (oldVersion < 52) {
                getTaskDao().executeRaw("ALTER TABLE `tasks` ADD COLUMN `uuid` VARCHAR;");

                getQuestionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `autoCalculation` BOOLEAN;");
                getQuestionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `jsonTaskUUIDs` VARCHAR;");
                getQuestionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `jsonIntervals` VARCHAR;");
                getQuestionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `jsonThresholds` VARCHAR;");
                getQuestionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `formulaCounter` INTEGER;");
            }

            if (oldVersion < 53) {
                getMissionBlockDao().executeRaw("ALTER TABLE `mission_blocks` ADD COLUMN `goodsQuestionnairesCount` INTEGER;");
            }

            // Adds integer timestamp columns beside the TIMESTAMP columns from step 17 in the
            // questions, tasks, goods_group_good and pos_questions tables.
            if (oldVersion < 54) {
                getQuestionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `answerTimestamp` INTEGER;");
                getQuestionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `answerGpsTimestamp` INTEGER;");

                getTaskDao().executeRaw("ALTER TABLE `tasks` ADD COLUMN `answerTimestamp` INTEGER;");
                getTaskDao().executeRaw("ALTER TABLE `tasks` ADD COLUMN `answerGpsTimestamp` INTEGER;");

                getGoodsGroupGoodDao().executeRaw("ALTER TABLE `goods_group_good` ADD COLUMN `answerTimestamp` INTEGER;");
                getGoodsGroupGoodDao().executeRaw("ALTER TABLE `goods_group_good` ADD COLUMN `answerGpsTimestamp` INTEGER;");

                getPOSQuestionDao().executeRaw("ALTER TABLE `pos_questions` ADD COLUMN `answerTimestamp` INTEGER;");
                getPOSQuestionDao().executeRaw("ALTER TABLE `pos_questions` ADD COLUMN `answerGpsTimestamp` INTEGER;");
            }

            if (oldVersion < 55) {
                getQuestionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN `dateAnswerTimestamp` INTEGER;");
            }

            // Any file older than 56 loses all of its rows here. Its tables are dropped and built
            // again from the current models, in this open's transaction on the same file. Steps 15
            // to 55 still run before this, against the old tables.
            if (oldVersion < 56) {
                // dropTables skips tables that are absent, and both calls go through the
                // connection source passed in. A failure in either becomes a RuntimeException,
                // which the outer catch logs, ending the migration at this point.
                dropTables(connectionSource);
                createTables(connectionSource);
            }

            // createTableIfNotExists leaves existing tables as they are and adds no missing columns
            // to them.
            if (oldVersion < 57) {
                createTables(connectionSource);
            }

            // transactionApproveDate, added here, is the marker createDatabaseIfNeeded probes for.
            // That is why a recognised file with a zero version is migrated from 58 onward.
            if (oldVersion < 58) {
                try {
                    getUserDao().executeRaw("ALTER TABLE `payment_accounts` ADD COLUMN `countryCode` VARCHAR;");
                    getUserDao().executeRaw("ALTER TABLE `payment_accounts` ADD COLUMN `bankName` VARCHAR;");
                    getUserDao().executeRaw("ALTER TABLE `payment_accounts` ADD COLUMN `bankCity` VARCHAR;");
                    getUserDao().executeRaw("ALTER TABLE `payment_accounts` ADD COLUMN `bankCorrespondentAccount` VARCHAR;");

                    getUserDao().executeRaw("ALTER TABLE `transactions` ADD COLUMN `transactionApproveDate` TIMESTAMP;");
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }

            // avatar is added by step 47, so this second ALTER normally finds the column already
            // present and throws. Its inner catch only prints the error and lets the migration
            // continue. additionalPhones has no such catch, so a failure there stops the remaining
            // steps.
            if (oldVersion < 59) {
                getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN `additionalPhones` BLOB;");
                try {
                    getUserDao().executeRaw("ALTER TABLE `users` ADD COLUMN `avatar` VARCHAR;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (oldVersion < 60) {
                // Drops the ChatMessage table with errors ignored, then creates the Chat and
                // ChatMessage tables if absent. The new attachment_files column references
                // chat_messages(id) with cascading delete, so removing a message removes its
                // attachment rows.
                TableUtils.dropTable(connectionSource, ChatMessage.class, true);
                TableUtils.createTableIfNotExists(connectionSource, Chat.class);
                TableUtils.createTableIfNotExists(connectionSource, ChatMessage.class);
                getAttachmentFileDao().executeRaw("ALTER TABLE `attachment_files` ADD COLUMN `chatMessage_id` VARCHAR references chat_messages(id) on delete cascade;");
            }

            // A file from 56 already has the goals table, made by step 57 from the current models.
            if (oldVersion < 61) {
                TableUtils.createTableIfNotExists(connectionSource, Goal.class);
            }

            if (oldVersion < 62) {
                getMissionDao().executeRaw("ALTER TABLE `missions` ADD COLUMN missionsTemplatesId VARCHAR;");
            }

            // A file at 62 or 63 enters here directly, since no step is guarded by < 63. The
            // comment column goes to both questions and pos_questions.
            if (oldVersion < 64) {
                getMissionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN comment VARCHAR;");
                getMissionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN commentOptional VARCHAR;");
                getMissionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN commentRequired VARCHAR;");

                getMissionDao().executeRaw("ALTER TABLE `pos_questions` ADD COLUMN comment VARCHAR;");
            }

            if (oldVersion < 65) {
                getMissionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN number_max INTEGER;");
                getMissionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN number_min INTEGER;");
            }

            if (oldVersion < 66) {
                getMissionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN thumbnail VARCHAR;");
                getMissionDao().executeRaw("ALTER TABLE `questions` ADD COLUMN video VARCHAR;");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Every table is dropped, so all local data is lost. onCreate then finds no users table, and
     * its query failure leads to createTables. The platform method supplies no connection source,
     * and the helper's own one would open the database again while it is opening, so the drop and
     * the creation go through a source on the given database.
     */
    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        Log.i(DatabaseHelper.class.getName(), "onDowngrade");

        ConnectionSource databaseConnectionSource = new AndroidConnectionSource(database);

        // A RuntimeException from dropTables propagates out of onDowngrade, so the platform does
        // not record the lower version.
        dropTables(databaseConnectionSource);

        // onCreate is called directly here because the platform does not call it after a
        // downgrade. Once this method returns, the platform records newVersion.
        onCreate(database, databaseConnectionSource);
    }

    /**
     * Wipes local data by replacing the file rather than dropping tables. It closes the helper's
     * connection source, deletes audit.db through the application context, forgets every cached
     * DAO and builds a new, empty file with all tables. DAOs already handed out still hold the
     * closed source, so callers need to fetch them again through the getters.
     */
    public void deleteDatabaseData() {
        connectionSource.close();

        AuditApplication.Companion.getInstance().deleteDatabase(DATABASE_NAME);

        // Cleared before the new source exists, so the next getter call builds its DAO against the
        // new source instead of returning one tied to the closed source.
        clearDao();

        // Opened directly through the context, not through the helper, so onConfigure, onCreate
        // and onUpgrade do not run for this file. Foreign keys are therefore enabled by hand
        // below.
        SQLiteDatabase database = AuditApplication.Companion.getInstance().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        // Only a writable handle gets the version and foreign-key setup; on a read-only handle the
        // stored version stays 0.
        if (!database.isReadOnly()) {
            database.beginTransaction();

            // Storing DATABASE_VERSION means a later open through the platform helper finds the
            // current version and runs no create or upgrade callback on this file.
            database.setVersion(DATABASE_VERSION);

            database.setTransactionSuccessful();

            database.endTransaction();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // this it the preferred way to enable enforcement via an api call
                database.setForeignKeyConstraintsEnabled(true);
            }
        }

        // Replaces the inherited connectionSource field, so getDao and every getter from now on
        // work on the new file.
        connectionSource = new AndroidConnectionSource(database);

        // Builds every table in the empty file. A failure surfaces as a RuntimeException from
        // deleteDatabaseData.
        createTables(connectionSource);
    }

    /**
     * Creates each model table that is absent and leaves present ones, columns included,
     * untouched. The first SQLException stops the list and is rethrown as a RuntimeException, so a
     * caller gets either every table or an exception. The list names the same 23 model classes as
     * dropTables and the DAO fields. A new model has to be added to all three lists for create,
     * drop and rebuild to cover it.
     */
    private void createTables(ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, Mission.class);
            TableUtils.createTableIfNotExists(connectionSource, MissionBlock.class);
            TableUtils.createTableIfNotExists(connectionSource, Task.class);
            TableUtils.createTableIfNotExists(connectionSource, Question.class);

            TableUtils.createTableIfNotExists(connectionSource, ConversationMessage.class);
            TableUtils.createTableIfNotExists(connectionSource, User.class);
            TableUtils.createTableIfNotExists(connectionSource, POSQuestionnaire.class);
            TableUtils.createTableIfNotExists(connectionSource, POSQuestion.class);
            TableUtils.createTableIfNotExists(connectionSource, PaymentAccount.class);
            TableUtils.createTableIfNotExists(connectionSource, Transaction.class);
            TableUtils.createTableIfNotExists(connectionSource, Chat.class);
            TableUtils.createTableIfNotExists(connectionSource, ChatMessage.class);

            TableUtils.createTableIfNotExists(connectionSource, Goods.class);
            TableUtils.createTableIfNotExists(connectionSource, GoodsGroup.class);
            TableUtils.createTableIfNotExists(connectionSource, GoodsGroupGood.class);
            TableUtils.createTableIfNotExists(connectionSource, TaskProduct.class);
            TableUtils.createTableIfNotExists(connectionSource, CategoryProduct.class);

            TableUtils.createTableIfNotExists(connectionSource, Customer.class);
            TableUtils.createTableIfNotExists(connectionSource, Category.class);
            TableUtils.createTableIfNotExists(connectionSource, Order.class);

            TableUtils.createTableIfNotExists(connectionSource, OrderProduct.class);

            TableUtils.createTableIfNotExists(connectionSource, AttachmentFile.class);

            TableUtils.createTableIfNotExists(connectionSource, Goal.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create tables", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes true for ignoreErrors, so a table that does not exist is skipped instead of failing.
     * The catch only sees errors ORMLite does not suppress and turns them into a RuntimeException.
     * All rows are lost, which is why both callers follow this with table creation.
     */
    private void dropTables(ConnectionSource connectionSource) {
        try {
            TableUtils.dropTable(connectionSource, Mission.class, true);
            TableUtils.dropTable(connectionSource, MissionBlock.class, true);
            TableUtils.dropTable(connectionSource, Task.class, true);
            TableUtils.dropTable(connectionSource, Question.class, true);

            TableUtils.dropTable(connectionSource, ConversationMessage.class, true);
            TableUtils.dropTable(connectionSource, User.class, true);
            TableUtils.dropTable(connectionSource, POSQuestionnaire.class, true);
            TableUtils.dropTable(connectionSource, POSQuestion.class, true);
            TableUtils.dropTable(connectionSource, PaymentAccount.class, true);
            TableUtils.dropTable(connectionSource, Transaction.class, true);
            TableUtils.dropTable(connectionSource, Chat.class, true);
            TableUtils.dropTable(connectionSource, ChatMessage.class, true);

            TableUtils.dropTable(connectionSource, Goods.class, true);
            TableUtils.dropTable(connectionSource, GoodsGroup.class, true);
            TableUtils.dropTable(connectionSource, GoodsGroupGood.class, true);
            TableUtils.dropTable(connectionSource, TaskProduct.class, true);
            TableUtils.dropTable(connectionSource, CategoryProduct.class, true);

            TableUtils.dropTable(connectionSource, Customer.class, true);
            TableUtils.dropTable(connectionSource, Category.class, true);
            TableUtils.dropTable(connectionSource, Order.class, true);
            TableUtils.dropTable(connectionSource, OrderProduct.class, true);

            TableUtils.dropTable(connectionSource, AttachmentFile.class, true);

            TableUtils.dropTable(connectionSource, Goal.class, true);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the DAO on the first call and caches it. setObjectCache(false) keeps ORMLite from
     * returning a shared instance per id, so every query builds fresh objects. On SQLException the
     * error is logged and reported, the field stays null and null is returned, so callers must
     * allow for null; the next call tries again. The other getters repeat this pattern.
     */
    public Dao<Mission, String> getMissionDao() {
        if (missionDao == null) {
            try {
                missionDao = getDao(Mission.class);
                missionDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return missionDao;
    }

    public Dao<MissionBlock, String> getMissionBlockDao() {
        if (missionBlockDao == null) {
            try {
                missionBlockDao = getDao(MissionBlock.class);
                missionBlockDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return missionBlockDao;
    }

    public Dao<Task, String> getTaskDao() {
        if (taskDao == null) {
            try {
                taskDao = getDao(Task.class);
                taskDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return taskDao;
    }

    public Dao<Question, String> getQuestionDao() {
        if (questionDao == null) {
            try {
                questionDao = getDao(Question.class);
                questionDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return questionDao;
    }

    public Dao<Goods, String> getGoodsDao() {
        if (goodsDao == null) {
            try {
                goodsDao = getDao(Goods.class);
                goodsDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return goodsDao;
    }

    public Dao<ConversationMessage, String> getConversationMessagesDao() {
        if (conversationMessagesDao == null) {
            try {
                conversationMessagesDao = getDao(ConversationMessage.class);
                conversationMessagesDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return conversationMessagesDao;
    }

    public Dao<User, String> getUserDao() {
        if (userDao == null) {
            try {
                userDao = getDao(User.class);
                userDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return userDao;
    }

    /**
     * Unlike the other getters, this one and getPOSQuestionDao never call setObjectCache(false).
     * These two DAOs keep whatever cache setting getDao gave them.
     */
    public Dao<POSQuestionnaire, String> getPOSQuestionnaireDao() {
        if (posQuestionnaireDao == null) {
            try {
                posQuestionnaireDao = getDao(POSQuestionnaire.class);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return posQuestionnaireDao;
    }

    public Dao<POSQuestion, String> getPOSQuestionDao() {
        if (posQuestionDao == null) {
            try {
                posQuestionDao = getDao(POSQuestion.class);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return posQuestionDao;
    }

    public Dao<PaymentAccount, Integer> getPaymentAccountDao() {
        if (paymentAccountDao == null) {
            try {
                paymentAccountDao = getDao(PaymentAccount.class);
                paymentAccountDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return paymentAccountDao;
    }

    public Dao<Transaction, String> getTransactionDao() {
        if (transactionDao == null) {
            try {
                transactionDao = getDao(Transaction.class);
                transactionDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return transactionDao;
    }

    public Dao<Chat, String> getChatDao() {
        if (chatDao == null) {
            try {
                chatDao = getDao(Chat.class);
                chatDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return chatDao;
    }

    public Dao<ChatMessage, String> getChatMessageDao() {
        if (chatMessageDao == null) {
            try {
                chatMessageDao = getDao(ChatMessage.class);
                chatMessageDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return chatMessageDao;
    }

    public Dao<GoodsGroup, String> getGoodsGroupDao() {
        if (goodsGroupDao == null) {
            try {
                goodsGroupDao = getDao(GoodsGroup.class);
                goodsGroupDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return goodsGroupDao;
    }

    public Dao<GoodsGroupGood, String> getGoodsGroupGoodDao() {
        if (goodsGroupGoodDao == null) {
            try {
                goodsGroupGoodDao = getDao(GoodsGroupGood.class);
                goodsGroupGoodDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return goodsGroupGoodDao;
    }

    public Dao<TaskProduct, Long> getTaskProductDao() {
        if (taskProductDao == null) {
            try {
                taskProductDao = getDao(TaskProduct.class);
                taskProductDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return taskProductDao;
    }

    public Dao<CategoryProduct, Long> getCategoryProductDao() {
        if (categoryProductDao == null) {
            try {
                categoryProductDao = getDao(CategoryProduct.class);
                categoryProductDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return categoryProductDao;
    }

    public Dao<Customer, String> getCustomerDao() {
        if (customerDao == null) {
            try {
                customerDao = getDao(Customer.class);
                customerDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return customerDao;
    }

    public Dao<Category, String> getCategoryDao() {
        if (categoryDao == null) {
            try {
                categoryDao = getDao(Category.class);
                categoryDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return categoryDao;
    }

    public Dao<Order, String> getOrderDao() {
        if (orderDao == null) {
            try {
                orderDao = getDao(Order.class);
                orderDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return orderDao;
    }

    public Dao<OrderProduct, Long> getOrderProductDao() {
        if (orderProductDao == null) {
            try {
                orderProductDao = getDao(OrderProduct.class);
                orderProductDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return orderProductDao;
    }

    public Dao<AttachmentFile, Long> getAttachmentFileDao() {
        if (attachmentFileDao == null) {
            try {
                attachmentFileDao = getDao(AttachmentFile.class);
                attachmentFileDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return attachmentFileDao;
    }

    public Dao<Goal, String> getGoalDao() {
        if (goalDao == null) {
            try {
                goalDao = getDao(Goal.class);
                goalDao.setObjectCache(false);
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return goalDao;
    }

    /**
     * Closes through the superclass first, then drops every cached DAO, so the getters build new
     * ones instead of reusing DAOs bound to the closed source.
     */
    @Override
    public void close() {
        super.close();

        clearDao();
    }

    /**
     * Resets all 23 DAO fields to null, so each getter creates its DAO again on its next call.
     * close and deleteDatabaseData are the only callers.
     */
    private void clearDao() {
        missionDao = null;
        missionBlockDao = null;
        taskDao = null;
        questionDao = null;
        userDao = null;
        posQuestionnaireDao = null;
        posQuestionDao = null;
        paymentAccountDao = null;
        transactionDao = null;
        conversationMessagesDao = null;
        goodsDao = null;
        chatDao = null;
        chatMessageDao = null;
        goodsGroupDao = null;
        goodsGroupGoodDao = null;
        taskProductDao = null;
        categoryProductDao = null;
        customerDao = null;
        categoryDao = null;
        orderDao = null;
        orderProductDao = null;
        attachmentFileDao = null;
        goalDao = null;
    }
}
