/*
 * A payment type parsed from JSON and passed between components as a Parcelable. It has no
 * storage. Missing keys give "" for strings and 0 for numbers, while enabled defaults to true. The
 * parcel round-trips all six fields in a fixed order.
 */
package ru.brilalin.audit.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PaymentType implements Parcelable{
	private String id;
	private String name;
	private double tax;
	private int minBalanceForWithdraw;
	private int paymentTypeId;
	private boolean enabled;

	public PaymentType() {

	}

	public static PaymentType parseFromJson(JSONObject json) {
		PaymentType paymentType = new PaymentType();
		paymentType.id = json.optString("id");
		paymentType.name = json.optString("name");
		paymentType.tax = json.optDouble("tax", 0);
		paymentType.minBalanceForWithdraw = json.optInt("minBalanceForWithdraw");
		// The JSON key is "paymentTypesId", not the field name.
		paymentType.paymentTypeId = json.optInt("paymentTypesId");
		paymentType.enabled = json.optBoolean("enabled", true);
		return paymentType;
	}

	public String getName() {
		return name;
	}

	public double getTax() {
		return tax;
	}

	public int getMinBalanceForWithdraw() {
		return minBalanceForWithdraw;
	}

	public int getPaymentTypeId() {
		return paymentTypeId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.name);
		dest.writeDouble(this.tax);
		dest.writeInt(this.minBalanceForWithdraw);
		dest.writeInt(this.paymentTypeId);
		// The boolean is stored as a byte, 1 for true and 0 for false. The constructor treats any
		// non-zero byte as true.
		dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
	}

	/**
	 * Must read the fields in the same order writeToParcel writes them.
	 */
	protected PaymentType(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
		this.tax = in.readDouble();
		this.minBalanceForWithdraw = in.readInt();
		this.paymentTypeId = in.readInt();
		this.enabled = in.readByte() != 0;
	}

	public static final Creator<PaymentType> CREATOR = new Creator<PaymentType>() {
		@Override
		public PaymentType createFromParcel(Parcel source) {
			return new PaymentType(source);
		}

		@Override
		public PaymentType[] newArray(int size) {
			return new PaymentType[size];
		}
	};
}
