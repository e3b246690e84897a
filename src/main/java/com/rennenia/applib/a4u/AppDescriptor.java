/*
 * Parses one app entry from JSON and produces the SQL and ContentValues that replace it in the
 * Apps and Translations tables. The delete queries clear the old rows, and toContentValues and
 * translationValues supply the new ones. Translations are collected with addTranslation before
 * translationValues is read. The static helpers encode and decode the AppList format, a string of
 * three-digit hex ids.
 */
package com.rennenia.applib.a4u;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDescriptor {

	public static int getOwnAppId(Context context) {
		return AppDataStore.getOwnAppId(context);
	}

	private int appId;
	private String packageName;
	private String version;
	private ArrayList<Translation> translations;

	public static AppDescriptor fromJsonObject(JSONObject jApp) throws JSONException {
		return new AppDescriptor(jApp);
	}

	public static AppDescriptor parse(JSONObject jApp) throws JSONException {
		return new AppDescriptor(jApp);
	}

	/**
	 * AppId, Package and Version are required keys. Translations are not read here and stay null
	 * until addTranslation runs.
	 */
	private AppDescriptor(JSONObject jApp) throws JSONException {
		appId = jApp.getInt("AppId");
		packageName = jApp.getString("Package");
		version = jApp.getString("Version");
	}

	public String deleteQuery() {
		return deleteAppQuery(appId, packageName);
	}

	private String deleteAppQuery(int id, String pkgName) {
		// Matches by id or by package, so a row that holds the same package under another id is
		// also removed.
		return "DELETE FROM Apps WHERE AppId=\"" + id + "\" OR Package=" + DatabaseUtils.sqlEscapeString(pkgName) + ";";
	}
	
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("AppId", appId);
		cv.put("Package", packageName);
		cv.put("Version", version);
		return cv;
	}

	final private String deleteTranslationsPrefix = "DELETE FROM Translations WHERE AppId=";

	public String deleteTranslationsQuery() {
		// Also clears rows stored under appId + 4096, the offset that loadAppBundle uses. For
		// example, appId 12 deletes AppId 12 and AppId 4108.
		return deleteTranslationsPrefix + "\"" + appId + "\"" + " OR AppId=" + "\"" + (appId + 4096) + "\";";
	}

	public void addTranslation(JSONObject jt) throws JSONException {
		if (translations == null) {
			translations = new ArrayList<Translation>();
		}
		// A translation whose constructor reports an encoding error is logged and skipped, while a
		// missing JSON key still throws to the caller.
		try {
			Translation t = new Translation(jt.getInt("AppId"), jt.getString("Lang"), jt.getString("Title"), jt.getString("Description"), jt.getString("AppList"));
			translations.add(t);
		} catch (UnsupportedEncodingException e) {
			Log.e("Translation", "Error encoding translation: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Returns null, not an empty array, when no translation was added; insertRows treats null as
	 * nothing to insert.
	 */
	public ContentValues[] translationValues() {
		ContentValues[] values = null;
		if (translations != null && translations.size() > 0) {
			values = new ContentValues[translations.size()];
			for (int i = 0; i < translations.size(); i++) {
				values[i] = translations.get(i).toContentValues();
			}
		}
		return values;
	}

	/**
	 * Reads idList in fixed three-character hex chunks, ignores leftover characters and drops
	 * entries equal to appId. For example, "00a01f005" with appId 31 gives 10 and 5. A non-hex
	 * chunk throws NumberFormatException. Returns null for strings shorter than three characters
	 * or when only appId was listed.
	 */
	public static int[] parseIdList(String idList, int appId) {
		int[] result = null;
		int count = idList.length() / 3;
		if (count == 0) {
			return null;
		}
		ArrayList<Integer> list = new ArrayList<Integer>();
		int j = 3;
		int k = 0;
		for (int i = 0; i < count; i++) {
			int id = Integer.parseInt(idList.substring(k, j), 16);
			k += 3;
			j += 3;
			if (id != appId) {
				list.add(id);
			}
		}
		if (list.size() > 0) {
			result = new int[list.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = list.get(i);
			}
		}
		return result;
	}

	/**
	 * Left-pads to three hex digits to match parseIdList; for example, 10 gives "00a" and 255
	 * gives "0ff". Values above 0xfff come out with more than three digits.
	 */
	public static String toHex(int value) {
		StringBuilder result = new StringBuilder();
		result.append(Integer.toHexString(value));
		if (result.length() < 2) {
			result.insert(0, "00");
		} else if (result.length() < 3) {
			result.insert(0, '0');
		}
		return result.toString();
	}

}
