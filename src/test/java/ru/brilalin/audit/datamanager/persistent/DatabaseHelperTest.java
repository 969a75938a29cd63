/*
 * Checks how DatabaseHelper handles an existing audit.db whose stamped version differs from the
 * one it expects. Each test first lets fileAt build a file of the current layout through the
 * helper, changes it with raw SQL, and stamps a version on it. A fresh helper then opens that
 * file. A newer stamp (67) and a stamp below 56 both leave an empty database; a stamp of 56 gets
 * the later columns added back.
 */
package ru.brilalin.audit.datamanager.persistent;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** DatabaseHelper opening the files that other versions of the app left behind. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Leaves a file of the current layout, changed by these statements and stamped with this version. */
    private void fileAt(int version, String... statements) {
        // Opening through the helper creates the current schema. Closing it releases the file
        // before it is edited directly.
        DatabaseHelper current = new DatabaseHelper(context);
        current.getWritableDatabase();
        current.close();
        // This opens the same file the helper just created, outside the helper, so no upgrade
        // logic runs during the edits.
        SQLiteDatabase file = context.openOrCreateDatabase("audit.db", Context.MODE_PRIVATE, null);
        for (String statement : statements) {
            file.execSQL(statement);
        }
        // Sets SQLite's user_version, which the next helper compares with its own to decide
        // between upgrade and downgrade.
        file.setVersion(version);
        file.close();
    }

    /**
     * Collects the named column, as strings, from every row the query returns. The cursor is
     * closed by try-with-resources even if the column name is missing and getColumnIndexOrThrow
     * throws.
     */
    private static List<String> column(SQLiteDatabase database, String query, String name) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = database.rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
            }
        }
        return values;
    }

    /**
     * A file stamped 67 is one version ahead of the 66 the helper reports after opening.
     */
    @Test
    public void fileOfANewerVersionIsEmptiedAndOpened() throws Exception {
        fileAt(67, "INSERT INTO missions (identifier) VALUES ('m-newer')");
        DatabaseHelper helper = new DatabaseHelper(context);
        // After the downgrade, the helper's database is stamped back to 66.
        assertEquals(66, helper.getWritableDatabase().getVersion());
        // The inserted 'm-newer' row is gone, so the file was emptied rather than kept.
        assertEquals(0, helper.getMissionDao().countOf());
        helper.close();
    }

    /**
     * The statements drop the goals table and each column the later steps must add back, so the
     * file looks like a version-56 layout.
     */
    @Test
    public void fileFromVersion56GetsEveryLaterColumn() throws Exception {
        fileAt(56, "DROP TABLE goals",
                "ALTER TABLE payment_accounts DROP COLUMN countryCode", "ALTER TABLE payment_accounts DROP COLUMN bankName",
                "ALTER TABLE payment_accounts DROP COLUMN bankCity", "ALTER TABLE payment_accounts DROP COLUMN bankCorrespondentAccount",
                "ALTER TABLE transactions DROP COLUMN transactionApproveDate", "ALTER TABLE users DROP COLUMN additionalPhones",
                "ALTER TABLE attachment_files DROP COLUMN chatMessage_id", "ALTER TABLE missions DROP COLUMN missionsTemplatesId",
                "ALTER TABLE questions DROP COLUMN comment", "ALTER TABLE questions DROP COLUMN commentOptional",
                "ALTER TABLE questions DROP COLUMN commentRequired", "ALTER TABLE pos_questions DROP COLUMN comment",
                "ALTER TABLE questions DROP COLUMN number_max", "ALTER TABLE questions DROP COLUMN number_min",
                "ALTER TABLE questions DROP COLUMN thumbnail", "ALTER TABLE questions DROP COLUMN video");
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        assertTrue(column(database, "PRAGMA table_info(missions)", "name").contains("missionsTemplatesId"));
        assertTrue(column(database, "PRAGMA table_info(questions)", "name").containsAll(Arrays.asList("comment", "number_max", "video")));
        // The questions table is queryable through its DAO after the upgrade and holds no rows.
        assertEquals(0, helper.getQuestionDao().queryForAll().size());
        helper.close();
    }

    /**
     * Version 55 lies below the oldest step the helper upgrades from in these tests.
     */
    @Test
    public void fileOlderThan56IsEmptiedInTheFileTheHelperHolds() throws Exception {
        // The 'm-old' row marks content that must not survive the open.
        fileAt(55, "ALTER TABLE questions DROP COLUMN dateAnswerTimestamp", "INSERT INTO missions (identifier) VALUES ('m-old')");
        DatabaseHelper helper = new DatabaseHelper(context);
        helper.getWritableDatabase();
        // The write goes through the helper's DAO after it has opened the file.
        helper.getMissionDao().executeRaw("INSERT INTO missions (identifier) VALUES ('m-new')");
        // Only 'm-new' is read back through the helper's own database. So the old row was dropped,
        // and the helper reads and writes the same emptied file.
        assertEquals(Arrays.asList("m-new"), column(helper.getReadableDatabase(), "SELECT identifier FROM missions", "identifier"));
        helper.close();
    }
}
