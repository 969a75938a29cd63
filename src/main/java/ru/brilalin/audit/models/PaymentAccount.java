/*
 * An ORMLite row in "payment_accounts", keyed by an integer identifier. It is built from JSON and
 * passed between Android components as a Parcelable. parseFromJson merges JSON into the stored row
 * when saving. The parcel carries only identifier, type, accountNumber, bankIdentificationCode and
 * countryCode, so bank name, bank city and correspondent account are null after unparcelling.
 */
package ru.brilalin.audit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

import ru.brilalin.audit.datamanager.persistent.PersistentStorage;

@DatabaseTable(tableName = "payment_accounts")
public class PaymentAccount implements Parcelable{
	/**
	 * Compared with type, which is parsed from "accountType".
	 */
	public static final int TYPE_YANDEX = 0;
	public static final int TYPE_BANK_CARD = 1;
	public static final int TYPE_PHONE_NUMBER = 2;
	public static final int TYPE_BANK_ACCOUNT = 3;

	@DatabaseField(id = true)
	private Integer identifier;
	@DatabaseField
	private int type;
	@DatabaseField
	private String accountNumber;
	@DatabaseField
	private String countryCode;
	@DatabaseField
	private String bankName;
	@DatabaseField
	private String bankCity;
	@DatabaseField
	private String bankIdentificationCode;
	@DatabaseField
	private String bankCorrespondentAccount;

	public PaymentAccount() {

	}

	/**
	 * A missing "identifier" parses as 0, so such JSON reads and writes the row with id 0. Each
	 * field is overwritten only when its key is present and non-null, so partial JSON keeps stored
	 * values. With saveToStorage false, persistentStorage is never touched.
	 */
	public static PaymentAccount parseFromJson(JSONObject json, boolean saveToStorage, PersistentStorage persistentStorage) {
		Integer identifier = json.optInt("identifier");

		PaymentAccount paymentAccount = null;

		if (saveToStorage) {
			paymentAccount = persistentStorage.getPaymentAccount(identifier);
		}

		if (paymentAccount == null) {
			paymentAccount = new PaymentAccount();
			paymentAccount.identifier = identifier;
		}

		if (!json.isNull("accountType")) {
			paymentAccount.type = json.optInt("accountType");
		}
		if (!json.isNull("accountNumber")) {
			paymentAccount.accountNumber = json.optString("accountNumber");
		}
		if (!json.isNull("country")) {
			paymentAccount.countryCode = json.optString("country");
		}
		if (!json.isNull("bankName")) {
			paymentAccount.bankName = json.optString("bankName");
		}
		if (!json.isNull("bankCity")) {
			paymentAccount.bankCity = json.optString("bankCity");
		}
		if (!json.isNull("bankIdentificationCode")) {
			paymentAccount.bankIdentificationCode = json.optString("bankIdentificationCode");
		}
		if (!json.isNull("bankCorAccount")) {
			paymentAccount.bankCorrespondentAccount = json.optString("bankCorAccount");
		}

		if (saveToStorage) {
			persistentStorage.createOrUpdatePaymentAccount(paymentAccount);
		}

		return paymentAccount;
	}

	public Integer getIdentifier() {
		return identifier;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getBankName() {
		return bankName;
	}

	public String getBankCity() {
		return bankCity;
	}

	public String getBankIdentificationCode() {
		return bankIdentificationCode;
	}

	public String getBankCorrespondentAccount() {
		return bankCorrespondentAccount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the reads in the Parcel constructor. writeValue is used so
		// that a null Integer identifier survives.
		dest.writeValue(this.identifier);
		dest.writeInt(this.type);
		dest.writeString(this.accountNumber);
		dest.writeString(this.bankIdentificationCode);
		dest.writeString(this.countryCode);
	}

	/**
	 * Reads in exactly the order writeToParcel writes. Changing either side alone shifts every
	 * field after it.
	 */
	protected PaymentAccount(Parcel in) {
		this.identifier = (Integer) in.readValue(Integer.class.getClassLoader());
		this.type = in.readInt();
		this.accountNumber = in.readString();
		this.bankIdentificationCode = in.readString();
		this.countryCode = in.readString();
	}

	public static final Creator<PaymentAccount> CREATOR = new Creator<PaymentAccount>() {
		@Override
		public PaymentAccount createFromParcel(Parcel source) {
			return new PaymentAccount(source);
		}

		@Override
		public PaymentAccount[] newArray(int size) {
			return new PaymentAccount[size];
		}
	};
}
