/*
 * Holds one ad provider entry: provider name, ad type, publisher id and timeout. It can be built
 * from values or from JSON, and it is written back as ContentValues whose keys match both the JSON
 * keys and the Advertisments columns.
 */
package com.rennenia.applib.a4u;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public class AdProvider {
	public String provider;
	public String type;
	public String pubId;
	public long timeout;
	
	public AdProvider(String provider, String type, String pubId, long timeout) {
		this.provider = provider;
		this.type = type;
		this.pubId = pubId;
		this.timeout = timeout;
	}
	
	/**
	 * Every key is required; a missing or mistyped one throws JSONException.
	 */
	public AdProvider(JSONObject jobject) throws JSONException {
		provider = jobject.getString("AdProvider");
		type = jobject.getString("AdType");
		pubId = jobject.getString("PubId");
		timeout = jobject.getLong("timeout");
	}
	
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("AdProvider", provider);
		cv.put("AdType", type);
		cv.put("PubId", pubId);
		cv.put("timeout", timeout);
		return cv;
	}
}
