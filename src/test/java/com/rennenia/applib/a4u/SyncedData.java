/*
 * Writes the rows and picture files that a finished Apps4You sync is expected to leave: an Apps
 * row per app, a Translations row per app and language, and a small PNG named after the id in the
 * private apps4u directory.
 */
package com.rennenia.applib.a4u;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Rows and pictures as A4UDownloader stores them, for tests that start from an earlier sync. */
public final class SyncedData {

    /**
     * Every app row gets version 1; the app id links it to its Translations rows and its picture.
     */
    public static void app(Context context, int appId, String pkg) {
        ContentValues cv = new ContentValues();
        cv.put("AppId", appId);
        cv.put("Package", pkg);
        cv.put("Version", "1");
        AppDataStore.insertRow(context, "Apps", cv);
    }

    public static void translation(Context context, int appId, String lang, String title, String description, String appList) {
        ContentValues cv = new ContentValues();
        cv.put("AppId", appId);
        cv.put("Lang", lang);
        cv.put("Title", title);
        cv.put("Description", description);
        cv.put("AppList", appList);
        AppDataStore.insertRow(context, "Translations", cv);
    }

    /**
     * getDir creates the apps4u directory if needed, and a picture already stored under the same
     * id is overwritten. The file is returned so a test can delete it. The quality argument has no
     * effect for PNG.
     */
    public static File picture(Context context, int appId) throws IOException {
        File file = new File(context.getDir("apps4u", Context.MODE_PRIVATE), "pic" + appId);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
