/*
 * Reads and writes Chat rows through the DAO of the DatabaseHelper supplied at construction. Each
 * synchronous method catches SQLException, prints it and reports it to Crashlytics. After that the
 * lookups return null and the write does nothing, so a failed query and a missing row look the
 * same. The Single-returning methods run the matching lookup through the base class's Rx path on a
 * fresh storage rather than on this instance's helper.
 */
package ru.brilalin.audit.datamanager.persistent;

import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;

import java.sql.SQLException;

import ru.brilalin.audit.models.chat.Chat;

import rx.Single;

public class ChatPersistentStorage extends BasePersistentStorage {
    private DatabaseHelper databaseHelper;

    public ChatPersistentStorage(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    @Nullable
    public Chat getChat(String chatId) {
        // A null id short-circuits to null before the DAO is touched.
        if (chatId == null) {
            return null;
        }

        Chat chat = null;

        try {
            chat = databaseHelper.getChatDao().queryForId(chatId);
        } catch (SQLException exception) {
            exception.printStackTrace();
            Crashlytics.logException(exception);
        }

        return chat;
    }

    @Nullable
    public Chat getUserChat() {

        Chat chat = null;

        try {
            // Takes the first row whose type column is 0; if several rows match, which one comes
            // first is left to the database.
            chat = databaseHelper.getChatDao().queryBuilder().where().eq("type", 0).queryForFirst();
        } catch (SQLException exception) {
            exception.printStackTrace();
            Crashlytics.logException(exception);
        }

        return chat;
    }

    public Single<Chat> getUserChatObservable() {
        // toSingle sees exactly one emission from the base class, so a missing chat arrives as a
        // null success value rather than an error.
        return performAsyncPersistentOperation((PersistentStorage storage) -> storage.getChatPersistentStorage().getUserChat()).toSingle();
    }

    @Nullable
    public Chat getReportChat(String reportId) {

        Chat chat = null;

        try {
            // Both conditions are joined with AND: the type column must be 1 and report_id must
            // equal the given id; the first such row is returned.
            chat = databaseHelper.getChatDao().queryBuilder().where().eq("type", 1).and().eq("report_id", reportId).queryForFirst();
        } catch (SQLException exception) {
            exception.printStackTrace();
            Crashlytics.logException(exception);
        }

        return chat;
    }


    public Single<Chat> getReportChatObservable(String reportId) {
        return performAsyncPersistentOperation((PersistentStorage storage) -> storage.getChatPersistentStorage().getReportChat(reportId)).toSingle();
    }

    /**
     * ORMLite's createOrUpdate inserts when no row with the chat's id exists and updates
     * otherwise. A failure is only logged, and the caller gets no signal.
     */
    public void createOrUpdateChat(Chat chat) {
        try {
            databaseHelper.getChatDao().createOrUpdate(chat);
        } catch (SQLException exception) {
            exception.printStackTrace();
            Crashlytics.logException(exception);
        }
    }
}
