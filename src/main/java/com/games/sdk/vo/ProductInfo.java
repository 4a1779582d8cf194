/*
 * Value object for a purchasable product: id, display price, store channel, product type,
 * description, currency code, price in micros and a consumable flag. It has getters and setters,
 * and toString renders it as JSON.
 */
package com.games.sdk.vo;

import org.json.JSONObject;

public class ProductInfo {
	/**
	 * These are the channel values named in the field comment; setChannel accepts any string, so
	 * they are not enforced.
	 */
	public static final String CHANNEL_TYPE_GOOGLE         = "google";
	public static final String CHANNEL_TYPE_SAMSUNG		= "samsung";
	public static final String CHANNEL_TYPE_SANDBOX	    = "sandbox";
	
	private String productId;
	private String price;
	private String channel;      //google、samsung、sandbox
	private String product_type;
    /**
     * This boxed flag starts as true, so a product counts as consumable unless set otherwise; it
     * can also be set to null.
     */
    private Boolean mIsConsumable = true; //是否消耗型，默认是消耗型

	private String mDescription;
	private String mCurrencyCode;
	/**
	 * The price is in micros, millionths of a currency unit, so 0.99 is 990000; toString does not
	 * include it.
	 */
	long mAmountMicros;
	
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}


    public String getProduct_type() {
        return product_type;
    }

    public void setProduct_type(String product_type) {
        this.product_type = product_type;
    }

    public String getmDescription() {
		return mDescription;
	}
	public void setmDescription(String mDescription) {
		this.mDescription = mDescription;
	}
	public String getmCurrencyCode() {
		return mCurrencyCode;
	}
	public void setmCurrencyCode(String mCurrencyCode) {
		this.mCurrencyCode = mCurrencyCode;
	}
	public long getmAmountMicros() {
		return mAmountMicros;
	}
	public void setmAmountMicros(long mAmountMicros) {
		this.mAmountMicros = mAmountMicros;
	}
	public Boolean getmIsConsumable() {
		return mIsConsumable;
	}
	public void setmIsConsumable(Boolean mIsConsumable) {
		this.mIsConsumable = mIsConsumable;
	}
	
	@Override
	public String toString() {
		// A null field is left out, because JSONObject.put with a null value removes the key; an
		// exception is printed, and the partial object is still returned.
		JSONObject tmp = new JSONObject();
        try {
			tmp.put("productId", productId);
			tmp.put("price", price);
			tmp.put("channel", channel);
            tmp.put("product_type", product_type);
			tmp.put("mDescription", mDescription);
			tmp.put("mCurrencyCode", mCurrencyCode);
			tmp.put("mIsConsumable", mIsConsumable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return tmp.toString();
	}
	
}
