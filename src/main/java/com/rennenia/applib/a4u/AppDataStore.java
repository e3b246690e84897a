/*
 * Static helpers over the library's SQLite tables Apps, Translations, Advertisments and
 * ActionsReports. They also read picture files named pic<appId> in the private apps4u directory.
 * Each method that touches the database opens its own AppLibDatabaseHelper for the call and closes
 * it, so no connection is shared between calls. Recommended ids come from a hex-encoded AppList
 * column that AppDescriptor.parseIdList decodes. The action-report methods back the install report
 * queue that the install verifier fills and flushes.
 */
package com.rennenia.applib.a4u;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import com.rennenia.applib.d.AdInfo;
import com.rennenia.applib.db.AppLibDatabaseHelper;
import com.rennenia.applib.recom.ActionRecord;

public class AppDataStore {
	/**
	 * Returns the AppId stored for this app's own package, or 0 when no row matches. The bound ?
	 * parameter means the package name needs no escaping.
	 */
	public static int getOwnAppId(Context context) {
		String thisPackage = context.getPackageName();
		AppLibDatabaseHelper dataBaseHelper = null;
		dataBaseHelper = new AppLibDatabaseHelper(context);
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT AppId FROM Apps WHERE Package=?;", new String[] { thisPackage });
		c.moveToFirst();
		int result = 0;
		if (c.getCount() > 0) {
			result = c.getInt(0);
		}
		c.close();
		dataBaseHelper.close();
		return result;
	}

	/**
	 * Same parameterized lookup as getOwnAppId, for any package name; returns 0 when absent.
	 */
	public static int getAppId(Context context, String packageName) {
		AppLibDatabaseHelper dataBaseHelper = null;
		dataBaseHelper = new AppLibDatabaseHelper(context);
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT AppId FROM Apps WHERE Package=?;", new String[] { packageName });
		c.moveToFirst();
		int result = 0;
		if (c.getCount() > 0) {
			result = c.getInt(0);
		}
		c.close();
		dataBaseHelper.close();
		return result;
	}

	@SuppressLint("DefaultLocale")
	public static AppPromo loadAppPromo(Context context, int appId, byte store, String lang) {
		AppPromo promo = null;
		AppLibDatabaseHelper dataBaseHelper = null;
		dataBaseHelper = new AppLibDatabaseHelper(context);
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		Cursor cPackage = db.rawQuery("SELECT Package FROM Apps WHERE AppId=\"" + appId + "\";", null);
		cPackage.moveToFirst();
		if (cPackage.getCount() > 0) {
			// package name:
			String pkgName = cPackage.getString(0);
			String link = null;
			if (store == 1) {
				link = "samsungapps://ProductDetail/" + pkgName;
			} else {
				link = "market://details?id=" + pkgName;
			}
			cPackage.close();
			// title & description:
			Cursor c = db.rawQuery("SELECT Lang, Title, Description FROM Translations WHERE AppId=\"" + appId + "\";", null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				// Requires lang to have at least two characters, or substring throws. For example,
				// "pt_BR" becomes "PT", and because matching uses contains, any stored Lang value
				// containing PT qualifies.
				String langShort = lang.toUpperCase().substring(0, 2);
				// find me the translation:
				String title = "";
				String desc = "";
				do {
					String clang = c.getString(0);
					if (clang.contains(langShort)) {
						title = c.getString(1);
						desc = c.getString(2);
						break;
					}
				} while (c.moveToNext());
				// fall back to English, then to the first translation:
				if (title.equals("")) {
					c.moveToFirst();
					do {
						if (c.getString(0).contains("EN")) {
							title = c.getString(1);
							desc = c.getString(2);
							break;
						}
					} while (c.moveToNext());
				}
				if (title.equals("")) {
					c.moveToFirst();
					title = c.getString(1);
					desc = c.getString(2);
				}
				c.close();
				// load picture:
				dataBaseHelper.close();
				File path = context.getDir("apps4u", Context.MODE_PRIVATE);
		        File file = new File(path, "pic" + appId);
		        Bitmap bitmap = null;
		        if (!file.exists()) {
		        	dataBaseHelper.close();
					return null;
		        } else {
		        	try{
		        		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		        		// A file that exists but does not decode also yields null, so callers
		        		// never receive a promo without a picture.
		        		if(bitmap == null) return null;
		        	} catch(Exception e) {
		        		Log.d("FACTORY ERR", "" + e.getMessage());
		        		e.printStackTrace();
		        		dataBaseHelper.close();
		        		return null;
		        	}
		        }
				promo = new AppPromo(title, desc, link, bitmap);
				dataBaseHelper.close();
			} else {
				dataBaseHelper.close();
				return null;
			}
		} else {
			cPackage.close();
			dataBaseHelper.close();
			return null;
		}
		return promo;
	}
	
	/**
	 * Reads the package from Apps under appId - 4096, while the description and picture stay keyed
	 * by appId itself. For example, appId 4100 takes the package of AppId 4 and the Translations
	 * row and pic file of 4100. Returns null when either row or the picture file is missing. A
	 * picture that decodes to null still produces an AdInfo with a null bitmap.
	 */
	public static AdInfo loadAppBundle(Context context, int appId) {
		int internalId = appId - 4096;
		AdInfo bundle = null;
		AppLibDatabaseHelper dataBaseHelper = new AppLibDatabaseHelper(context);
		SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
		Cursor cPackage = db.rawQuery("SELECT Package FROM Apps WHERE AppId=\"" + internalId + "\";", null);
		cPackage.moveToFirst();
		if (cPackage.getCount() > 0) {
			// package name:
			String pkgName = cPackage.getString(0);
			cPackage.close();
			// description:
			Cursor c = db.rawQuery("SELECT Description FROM Translations WHERE AppId=\"" + appId + "\";", null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				// Only the first Translations row is used; no language is chosen here.
				String description = c.getString(0);
				c.close();
				// load picture:
				dataBaseHelper.close();
				File path = context.getDir("apps4u", Context.MODE_PRIVATE);
		        File file = new File(path, "pic" + appId);
		        Bitmap bitmap = null;
		        if (file.exists()) {
		        	try{
		        		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		        	} catch(Exception e) {
		        		Log.d("FACTORY ERR", "" + e.getMessage());
		        		e.printStackTrace();
		        		dataBaseHelper.close();
		        		return null;
		        	}
					bundle = new AdInfo(pkgName, description, bitmap);
		        }
			} else {
				c.close();
				dataBaseHelper.close();
			}
		} else {
			cPackage.close();
			dataBaseHelper.close();
		}
		return bundle;
	}
	
	/**
	 * Builds query text for one app's Version by concatenating the int id directly.
	 * translationQuery below escapes its language string with sqlEscapeString.
	 */
	public static String versionQuery(int appId) {
		return "SELECT Version FROM Apps WHERE AppId=\"" + appId + "\";";
	}

	public static String translationQuery(int appId, String lang) {
		return "SELECT AppList, Lang FROM Translations WHERE AppId=\"" + appId + "\" AND Lang=" + DatabaseUtils.sqlEscapeString(lang) + ";";
	}
	
	/**
	 * Resolves ids in order and drops those with no Apps row. The result can therefore be shorter
	 * than appIds, and its indexes need not line up with it.
	 */
	public static ArrayList<String> getPackageNames(Context context, int[] appIds) {
		AppLibDatabaseHelper dataBaseHelper = null;
		dataBaseHelper = new AppLibDatabaseHelper(context);
		SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
		ArrayList<String> packageList = new ArrayList<String>();
		Cursor cPackage = null;
		for (int id : appIds) {
			cPackage = db.rawQuery("SELECT Package FROM Apps WHERE AppId=\"" + id + "\";", null);
			cPackage.moveToFirst();
			if (cPackage.getCount() > 0) {
				packageList.add(cPackage.getString(0));
			}
			cPackage.close();
		}
		dataBaseHelper.close();
		return packageList;
	}
	
	/**
	 * Queues one report row. sendReport reads these rows back through getActionReports and empties
	 * the table with clearActionReports after a post the server confirms.
	 */
	public static void insertActionReport(Context context, int method, String action, String pkg) {
		ContentValues cv = new ContentValues();
		cv.put("Method", method);
		cv.put("Action", action);
		cv.put("Package", pkg);
		insertRow(context, "ActionsReports", cv);
	}

	public static void insertRow(Context context, String table, ContentValues cv) {
		AppLibDatabaseHelper dataBaseHelper = null;
		dataBaseHelper = new AppLibDatabaseHelper(context);
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		db.insert(table, null, cv);
		dataBaseHelper.close();
	}

	/**
	 * A null array is a no-op. Rows are inserted one at a time, and the return values of insert
	 * are ignored.
	 */
	public static void insertRows(Context context, String table, ContentValues[] rows) {
		if (rows != null) {
			AppLibDatabaseHelper dataBaseHelper = null;
			dataBaseHelper = new AppLibDatabaseHelper(context);
			SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
			for (ContentValues values : rows) {
				db.insert(table, null, values);
			}
			dataBaseHelper.close();
		}
	}

	/**
	 * Tries the Translations row for lang, then for EN, then any row of the app, and stops at the
	 * first query that returns rows. The AppList of that row is decoded with appId itself removed.
	 * A found row with a null AppList stops the search rather than falling through. Returns null
	 * when no row exists or nothing remains after decoding.
	 */
	public static int[] getRecommendedIds(Context context, int appId, String lang) {
		int result[] = null;
		AppLibDatabaseHelper dataBaseHelper = null;
		dataBaseHelper = new AppLibDatabaseHelper(context);
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		Cursor cTrans = db.rawQuery(translationQuery(appId, lang), null);
		if (cTrans.getCount() > 0) {
			cTrans.moveToFirst();
			String idListStr = cTrans.getString(0);
			if (idListStr != null) {
				result = AppDescriptor.parseIdList(idListStr, appId);
			}
		} else {
			cTrans.close();
			cTrans = db.rawQuery(translationQuery(appId, "EN"), null);
			if (cTrans.getCount() > 0) {
				cTrans.moveToFirst();
				String idListStr = cTrans.getString(0);
				if (idListStr != null) {
					result = AppDescriptor.parseIdList(idListStr, appId);
				}
			} else {
				cTrans.close();
				cTrans = db.rawQuery(appListQuery(appId), null);
				if (cTrans.getCount() > 0) {
					cTrans.moveToFirst();
					String idListStr = cTrans.getString(0);
					if (idListStr != null) {
						result = AppDescriptor.parseIdList(idListStr, appId);
					}
				}
			}
		}
		cTrans.close();
		dataBaseHelper.close();
		return result;
	}

	/**
	 * Returns 0 when the app has no row; hasAllPics treats 0 as missing.
	 */
	public static int getVersion(Context context, int appId) {
		int result = 0;
		AppLibDatabaseHelper dataBaseHelper = null;
		dataBaseHelper = new AppLibDatabaseHelper(context);
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		Cursor cVersion = db.rawQuery(versionQuery(appId), null);
		if (cVersion.getCount() > 0) {
			cVersion.moveToFirst();
			result = cVersion.getInt(0);
		}
		cVersion.close();
		dataBaseHelper.close();
		return result;
	}

	public static String appListQuery(int appId) {
		return "SELECT AppList, Lang FROM Translations WHERE AppId=\"" + appId + "\";";
	}
	
	/**
	 * Runs a caller-built statement, such as AppDescriptor's delete queries; execSQL returns no
	 * rows.
	 */
	public static void execute(Context context, String query) {
		AppLibDatabaseHelper dataBaseHelper = null;
		dataBaseHelper = new AppLibDatabaseHelper(context);
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		db.execSQL(query);
		dataBaseHelper.close();
	}

	/**
	 * True only if ids is non-empty and every id has a non-zero version and an existing pic file.
	 * The first failing id ends the check. Each id also opens the database once through
	 * getVersion.
	 */
	public static boolean hasAllPics(Context context, int[] ids) {
		if (ids == null || ids.length == 0) {
			return false;
		}
		for (int appId : ids) {
			// check version:
			int version = getVersion(context, appId);
			if (version == 0) {
				return false;
			}

			File path = context.getDir("apps4u", Context.MODE_PRIVATE);
			File file = new File(path, "pic" + appId);
			if (!file.exists()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns banner rows (AdType BA) in query order, or null when there are none;
	 * getInterstitialProviders does the same for type IN.
	 */
	public static AdProvider[] getAdProviders(Context context) {
		AdProvider[] result = null;
		AppLibDatabaseHelper dataBaseHelper = new AppLibDatabaseHelper(context);
		SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT AdProvider, PubId, timeout FROM Advertisments WHERE AdType=\"BA\";", null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			result = new AdProvider[cursor.getCount()];
			int index = 0;
			// isAfterLast stops after the last row, so the array is filled exactly up to getCount.
			while (!cursor.isAfterLast()) {
				result[index++] = new AdProvider(cursor.getString(0), "BA", cursor.getString(1), cursor.getLong(2));
				cursor.moveToNext();
			}
		}
		cursor.close();
		dataBaseHelper.close();
		return result;
	}
	
	public static AdProvider[] getInterstitialProviders(Context context) {
		AdProvider[] result = null;
		AppLibDatabaseHelper dataBaseHelper = new AppLibDatabaseHelper(context);
		SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT AdProvider, PubId, timeout FROM Advertisments WHERE AdType=\"IN\";", null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			result = new AdProvider[cursor.getCount()];
			int index = 0;
			while (!cursor.isAfterLast()) {
				result[index++] = new AdProvider(cursor.getString(0), "IN", cursor.getString(1), cursor.getLong(2));
				cursor.moveToNext();
			}
		}
		cursor.close();
		dataBaseHelper.close();
		return result;
	}
	
	/**
	 * Returns every queued row in cursor order, or null when the table is empty; sendReport then
	 * omits the actions key.
	 */
	public static ActionRecord[] getActionReports(Context context) {
		ActionRecord[] result = null;
		AppLibDatabaseHelper dataBaseHelper = new AppLibDatabaseHelper(context);
		SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT Method, Action, Package FROM ActionsReports", null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			result = new ActionRecord[cursor.getCount()];
			for (int i = 0; i < result.length; i++) {
				result[i] = new ActionRecord(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
				cursor.moveToNext();
			}
		}
		cursor.close();
		dataBaseHelper.close();
		return result;
	}
	
	/**
	 * Removes every row in ActionsReports, not only a particular batch.
	 */
	public static void clearActionReports(Context context) {
		AppLibDatabaseHelper dataBaseHelper = new AppLibDatabaseHelper(context);
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		db.execSQL("delete from ActionsReports");
		dataBaseHelper.close();
	}

	
}
