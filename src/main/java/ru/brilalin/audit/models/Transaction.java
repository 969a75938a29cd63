/*
 * Holds one money movement of an account as an ORMLite row in the transactions table, keyed by the
 * server's id string. parseFromJson builds it from a server JSON object. When asked to sync, it
 * first loads the stored row with the same id, overwrites only the keys that are present and
 * non-null in the JSON, then writes the row back through PersistentStorage. Otherwise it fills a
 * fresh object and does not touch storage. The int constants list the values used for type and
 * status.
 */
package ru.brilalin.audit.models;

import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.json.JSONObject;

import ru.brilalin.audit.datamanager.persistent.PersistentStorage;

@SuppressWarnings("unused")
@DatabaseTable(tableName = "transactions")
public class Transaction {

    /**
     * Values for type: parseFromJson sets TYPE_PAYMENT when isInternal is true and TYPE_WRITE_OFF
     * otherwise, including when the key is absent.
     */
    public static final int TYPE_PAYMENT = 0;
    public static final int TYPE_WRITE_OFF = 1;

    /**
     * Values meant for status; parseFromJson copies the JSON int as given and does not check that
     * it is one of these.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_SUCCESS = 3;
    public static final int STATUS_UNKNOWN = 4;
    public static final int STATUS_REJECTED = 5;
    public static final int STATUS_ACCRUED = 6;

    @DatabaseField
    private int type;

    @DatabaseField
    private double amount;

    @DatabaseField
    private String accountNumber;

    @DatabaseField
    private String missionTitle;

    @DatabaseField
    private int status;

    @DatabaseField
    private Date dateStart;

    @DatabaseField
    private Date dateEnd;

    /**
     * Primary key, taken from the JSON id, so two parses of the same id share one stored row.
     */
    @DatabaseField(id = true)
    private String identifier;

    @DatabaseField
    private int accountType;

    @DatabaseField
    private boolean isTax;

    @DatabaseField
    private double tax;

    @DatabaseField
    private Date transactionApproveDate;

    /**
     * Returns a Transaction built from jsonObject. With createOrUpdateInStorage true,
     * persistentStorage is read before the field updates and written after them, so an update
     * merges into the stored row. With false, persistentStorage is never used.
     */
    public static Transaction parseFromJson(JSONObject jsonObject, boolean createOrUpdateInStorage, PersistentStorage persistentStorage) {
        String identifier = jsonObject.optString("id");

        Transaction transaction = null;
        if (createOrUpdateInStorage) transaction = persistentStorage.getTransaction(identifier);

        if (transaction == null) {
            transaction = new Transaction();
            transaction.identifier = identifier;
        }

        // optBoolean gives false for a missing key, so every parse resets type even on an existing
        // row: {"isInternal": true} gives TYPE_PAYMENT, while {} gives TYPE_WRITE_OFF.
        boolean isInternal = jsonObject.optBoolean("isInternal");
        transaction.type = !isInternal ? Transaction.TYPE_WRITE_OFF : TYPE_PAYMENT;
        // Each isNull guard skips keys that are absent or JSON null, so such a field keeps the
        // stored row's value, or the Java default on a new object.
        if (!jsonObject.isNull("amount"))
            transaction.amount = jsonObject.optDouble("amount", 0d);
        // A missing status keeps the stored one; a new entry then stays at 0, which is STATUS_NEW.
        if (!jsonObject.isNull("status"))
            transaction.status = jsonObject.optInt("status");

        // Dates arrive as epoch milliseconds; a value of 0 becomes 1 January 1970 UTC.
        if (!jsonObject.isNull("dateStart"))
            transaction.dateStart = new Date(jsonObject.optLong("dateStart"));

        if (!jsonObject.isNull("dateEnd"))
            transaction.dateEnd = new Date(jsonObject.optLong("dateEnd"));

        if (!jsonObject.isNull("missionsName"))
            transaction.missionTitle = jsonObject.optString("missionsName");

        if (!jsonObject.isNull("accountType"))
            transaction.accountType = jsonObject.optInt("accountType");

        if (!jsonObject.isNull("accountNumber"))
            transaction.accountNumber = jsonObject.optString("accountNumber");

        if(!jsonObject.isNull("isTax"))
            transaction.isTax = jsonObject.optBoolean("isTax", false);

        if(!jsonObject.isNull("tax"))
            transaction.tax = jsonObject.optDouble("tax", 0);

        if(!jsonObject.isNull("transactionApproveDate"))
            transaction.transactionApproveDate = new Date(jsonObject.optLong("transactionApproveDate"));

        // Saved only after every field is set, so the stored row holds the fully merged state.
        if (createOrUpdateInStorage) persistentStorage.createOrUpdateTransaction(transaction);

        return transaction;
    }

    public int getType() {
        return type;
    }

    public double getAmount() {
        return amount;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getMissionTitle() {
        return missionTitle;
    }

    public int getStatus() {
        return status;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public int getAccountType() {
        return accountType;
    }

    public boolean isTax() {
        return isTax;
    }

    public double getTax() {
        return tax;
    }

    /**
     * Null when no parse has ever received a non-null transactionApproveDate for this row.
     */
    @Nullable
    public Date getTransactionApproveDate() {
        return transactionApproveDate;
    }
}
