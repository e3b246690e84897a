/*
 * Parses one JSON product record into string fields and keeps the raw JSON for toString.
 */
package com.rennenia.applib.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String productId;
	String type;
	String price;
	String title;
	String description;
	String sku;
	String json;

	/**
	 * Stores skuType in sku. A key missing from the JSON becomes an empty string through
	 * optString, while malformed JSON throws JSONException.
	 */
	public SkuDetails(String skuType, String json) throws JSONException {
		sku = skuType;
		this.json = json;
		JSONObject o = new JSONObject(this.json);
		productId = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");

	}

	public String getProductId() {
		return productId;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + json;
	}

}
