/*
 * Opens the exawords.sqlite database at version 1 through SQLiteAssetHelper, which supplies it
 * from the app's assets; RecomDatabase creates one helper per query.
 */
package com.rennenia.applib.recom;

import android.content.Context;

public class ExaWordsOpenHelper extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper {


	private final static String DATABASE_NAME = "exawords.sqlite";
	private final static int DATABASE_VERSION = 1;
	
	
	public ExaWordsOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


}
