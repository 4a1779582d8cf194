/*
 * A purchase record that can be passed between components as a Parcel or through Java
 * serialization. Records sort by purchase time and count as equal when their tokens match.
 * writeToParcel writes the seven fields as strings in a fixed order and turns the date into text
 * with DATE_FORMATTER. readFromParcel reads them back in the same order.
 */
package com.solsalor.sdk.test.service.billing;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ParcelablePurchase implements Parcelable, Comparable<ParcelablePurchase>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The format keeps only whole seconds, so a parcel round trip drops milliseconds. Its locale
	 * is the device default when the class loads.
	 */
	public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());

	public String typeStr;
	public String orderId;
	public String itemId;
	public Date purchaseTime;
	public String stateStr;
	public String devPayload;
	public String token;
	
	public ParcelablePurchase(){}

	private ParcelablePurchase(Parcel parcel) {
		readFromParcel(parcel);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(typeStr);
		out.writeString(orderId);
		out.writeString(itemId);
		// This order must match readFromParcel exactly. A null date is written as a null string.
		out.writeString(purchaseTime != null ? DATE_FORMATTER.format(purchaseTime) : null);
		out.writeString(stateStr);
		out.writeString(devPayload);
		out.writeString(token);
	}
	
	private void readFromParcel(Parcel in) {
		typeStr = in.readString();
		orderId = in.readString();
		itemId = in.readString();
		try {
			// The string is read before parse runs, so a null or unparseable value throws, is
			// caught, and leaves purchaseTime null while the following fields stay aligned.
			purchaseTime = DATE_FORMATTER.parse(in.readString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		stateStr = in.readString();
		devPayload = in.readString();
		token = in.readString();
	}
	
	public static final Creator<ParcelablePurchase> CREATOR = new Creator<ParcelablePurchase>() {
		@Override
		public ParcelablePurchase createFromParcel(Parcel in) {
			return new ParcelablePurchase(in);
		}

		@Override
		public ParcelablePurchase[] newArray(int size) {
			return new ParcelablePurchase[size];
		}
	};

	@Override
	public String toString() {
		return "{Purchase type:" + typeStr + ", orderId:" + orderId + ", itemId:"+ itemId + ", state:" + stateStr + ", developerPayload:" + devPayload + ", token:" + token + ", purchaseTime:" + (purchaseTime != null ? DATE_FORMATTER.format(purchaseTime) : null) + "}";
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ParcelablePurchase)) return false;
		ParcelablePurchase otherPurchase = (ParcelablePurchase)o;
		// Two different objects are equal only when their token strings are equal.
		return this == otherPurchase || token.equals(otherPurchase.token);
	}

	@Override
	public int compareTo(ParcelablePurchase another) {
		// Sorts in ascending order of purchase time, earliest first.
		return purchaseTime.compareTo(another.purchaseTime);
	}
}
