/*
 * Static queries over the concept database. ExaAppPackages maps AppId to a package, ExaAppConcepts
 * holds phrase relevances per AppId, and UserConcepts holds phrase relevances per user package.
 * Each method opens its own helper and closes it before returning, so no connection is shared
 * between calls.
 */
package com.rennenia.applib.recom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class RecomDatabase
{
	
	/**
	 * Returns the highest stored AppId, which RecomUpdater sends as last_id so it receives only
	 * newer apps.
	 */
	public static int getLastAppId(Context context)
	{
		int result = 0;
		
		ExaWordsOpenHelper db = new ExaWordsOpenHelper(context);
		SQLiteDatabase conn = db.getReadableDatabase();

		Cursor cur = conn.rawQuery("SELECT MAX(AppId) FROM ExaAppPackages;", null);
		cur.moveToFirst();
		if (cur.getCount() > 0)
			result = cur.getInt(0);
		cur.close();
		db.close();
		conn.close();
		return result;
	}
	
	/**
	 * Returns the package stored for appId; the caller passes ids read from ExaAppPackages.
	 */
	public static String getAppPackage(Context context, int appId)
	{
		ExaWordsOpenHelper db = new ExaWordsOpenHelper(context);
		String result = null;

		SQLiteDatabase conn = db.getReadableDatabase();

		Cursor cur = conn.rawQuery("SELECT AppPackage FROM ExaAppPackages WHERE AppId=" + appId + ";", null);
		cur.moveToFirst();
		result = cur.getString(0);
		
		cur.close();
		db.close();
		return result;
	}
	
	/**
	 * Sums relevance per phrase over all the given packages. For example, a phrase at 0.4 for one
	 * package and at 0.3 for another scores 0.7.
	 */
	public static HashMap<String, Float> getConceptScores(Context context, List<String> userPackages)
	{
		ExaWordsOpenHelper db = new ExaWordsOpenHelper(context);
		Cursor cur;
		SQLiteDatabase conn = db.getReadableDatabase();
		
		HashMap<String, Float> result = new HashMap<String, Float>();
		
		for (String userPackage : userPackages)
		{
			cur = conn.rawQuery("SELECT Phrase, Relevance FROM UserConcepts WHERE AppPackage=?", new String[] { userPackage });

			while (cur.moveToNext())
			{
				Float value = result.get(cur.getString(0));
				float newValue = value == null ? cur.getFloat(1) : value + cur.getFloat(1);
				result.put(cur.getString(0), newValue);
			}
			
			cur.close();
		}
		
		db.close();
		
		return result;
	}
	
	/**
	 * Inserts the rows one at a time into tableName, and a null array does nothing. A failed
	 * insert returns -1 from insert without stopping the remaining rows.
	 */
	public static void insertRows(Context context, String tableName, ContentValues[] rows)
	{
		if (rows != null)
		{
			ExaWordsOpenHelper db = new ExaWordsOpenHelper(context);
			SQLiteDatabase conn = db.getWritableDatabase();

			for(ContentValues row : rows)
			{
				conn.insert(tableName, null, row);
			}
			
			db.close();
		}
	}
	
	/**
	 * Builds one AppRank per catalog app, filled with its phrase-to-relevance map. A phrase listed
	 * twice for one app keeps the last relevance read.
	 */
	public static List<AppRank> getAppsWithConcepts(Context context)
	{
		List<AppRank> result = new LinkedList<AppRank>();
		AppRank currentApp;
		ExaWordsOpenHelper db = new ExaWordsOpenHelper(context);
		SQLiteDatabase conn = db.getReadableDatabase(); 
		
		Cursor cur = conn.rawQuery("SELECT AppId FROM ExaAppPackages;", null);
		
		while (cur.moveToNext())
		{
			currentApp = new AppRank(cur.getInt(0));
			Cursor appConCur = conn.rawQuery("SELECT Phrase, Relevance FROM ExaAppConcepts WHERE AppId=" + currentApp.appId, null); 
			while (appConCur.moveToNext())
				currentApp.matches.put(appConCur.getString(0), appConCur.getFloat(1));

			appConCur.close();
			result.add(currentApp);
		}
		
		cur.close();
		
		db.close();
		
		return result;
	}

	/**
	 * Lists the distinct packages that already have stored user concepts, and RecomUpdater skips
	 * fetching these.
	 */
	public static List<String> getUserPackages(Context context)
	{
		ExaWordsOpenHelper db = new ExaWordsOpenHelper(context);
		SQLiteDatabase conn = db.getReadableDatabase();
		Cursor cur = conn.rawQuery("SELECT AppPackage FROM UserConcepts GROUP BY AppPackage", null);
		List<String> result = new LinkedList<String>();
		
		while(cur.moveToNext())
			result.add(cur.getString(0));
		
		cur.close();
		db.close();
		return result;
	}
}
