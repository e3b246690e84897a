package com.rennenia.applib.a4u;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

/**
 * One row of the Translations table. HttpJsonClient reads replies as ISO-8859-1, so the UTF-8
 * title and description are decoded again here.
 */
public class Translation {
	private int appId;
	private String lang;
	private String title;
	private String description;
	private String appList;

	public Translation(int appId, String lang, String title, String description, String appList) throws UnsupportedEncodingException {
		this.appId = appId;
		this.lang = lang;
		this.title = new String(title.getBytes("ISO-8859-1"), "UTF-8");
		this.description = new String(description.getBytes("ISO-8859-1"), "UTF-8");
		this.appList = appList;
	}

	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("AppId", appId);
		cv.put("Lang", lang);
		cv.put("Title", title);
		cv.put("Description", description);
		cv.put("AppList", appList);
		return cv;
	}
}
