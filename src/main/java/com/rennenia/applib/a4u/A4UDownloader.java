/*
 * Synchronises app data for this app and its recommended apps with a backend, runs as an
 * IntentService, and caches app images in the private "apps4u" directory. onHandleIntent reads the
 * platform byte and calls updateAll, which first syncs this app's own record with myself=true.
 * That call stores the Feat mask, timeouts and ads in preferences and the database, and the later
 * steps read those values. Image syncs then walk the recommended id lists and compare each server
 * mtime with the cached file's age before launching an ImageDownloadTask. Last, it may start
 * RecomUpdater and broadcasts "a4u_config_updated" when the own-app record changed.
 */
package com.rennenia.applib.a4u;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.rennenia.applib.R;
import com.rennenia.applib.e.AnalyticsTracker;
import com.rennenia.applib.e.AppLibUtils;
import com.rennenia.applib.recom.RecomUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A4UDownloader extends IntentService {

    /**
     * Loaded lazily by getPreferences; use that accessor rather than the field, which is null
     * until the first call.
     */
    private SharedPreferences preferences;

    /**
     * Set by updateAll to the result of the own-app sync and used to decide whether the
     * config-updated broadcast is sent.
     */
    private boolean updated = false;

    /** Bit funkcji A4U w masce "Feat" */
    private int featureMask = 1;

    /**
     * IntentService needs a no-argument constructor; the name only labels its worker thread.
     */
    public A4UDownloader() {
        super("A4UDownloader Service");
    }

    private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = AppLibUtils.getPreferences(this);
        }
        return preferences;
    }

    /**
     * Downloads one image for one id, optionally shrinks it to the screen height, and writes it to
     * the "apps4u" directory as "pic" plus the id. It is static so that it holds only the context
     * it is given.
     */
    private static class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

        private Context context;
        private String baseUrl;
        private int appId;
        private CompressFormat format;
        DisplayMetrics metrics = null;

        /**
         * Pobiera zdjecie z danego AppId i zapisuje do pliku picX(gdzie X to AppId)
         * 
         * @param context
         * @param baseUrl
         *            baza url z ktorej ma go pobrac
         * @param format
         *            format zdjecia PNG lub JPEG
         * @param appId
         *            id appki
         */
        public ImageDownloadTask(Context context, String baseUrl, CompressFormat format, int appId) {
            this.context = context;
            this.appId = appId;
            this.baseUrl = baseUrl;
            this.format = format;
        }

        /**
         * The scale flag's value is ignored; this overload turns on scaling only by capturing the
         * display metrics, which downloadImage checks for null.
         */
        public ImageDownloadTask(Context context, String baseUrl, CompressFormat format, int appId, boolean scale) {
            this.context = context;
            this.appId = appId;
            this.baseUrl = baseUrl;
            this.format = format;
            metrics = context.getResources().getDisplayMetrics();
        }

        /**
         * Fetches baseUrl with the id appended and returns null in every case; the saved file is
         * the real output. Any network or decode failure leaves bm null, so nothing is written and
         * an older cached file stays in place.
         */
        protected Bitmap downloadImage(Void... params) {
            Bitmap bm = null;
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                HttpResponse resp = client.execute(new HttpGet(baseUrl + appId));
                if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    HttpEntity entity = resp.getEntity();
                    if (entity != null) {
                        InputStream is = entity.getContent();
                        bm = BitmapFactory.decodeStream(is);
                        if (is != null)
                            is.close();
                        // Releases the entity so the connection can be freed before the manager is
                        // shut down in finally.
                        entity.consumeContent();

                        // Only images taller than the screen are scaled, keeping the aspect ratio.
                        // Example: 800x2000 on a 1280-pixel-high screen gives aspect 0.4, new
                        // height 1280 and width 512.
                        if (metrics != null && bm != null && bm.getHeight() > metrics.heightPixels) {
                            float aspectHW = (float) bm.getWidth() / bm.getHeight();
                            int newHeight = metrics.heightPixels;
                            float newWidth = newHeight * aspectHW;

                            Bitmap temp = Bitmap.createScaledBitmap(bm, (int) newWidth, newHeight, false);
                            bm = temp;
                        }
                    }

                }

            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            } catch (Exception e) {
            } finally {
                // Each task creates its own client, so it shuts down that client's connections
                // whatever the outcome.
                client.getConnectionManager().shutdown();
            }

            if (bm != null) {
                // Save to file
                try {
                    // Writing to this file updates its lastModified time, which the sync methods
                    // compare with the server mtime on later runs.
                    File dir = context.getDir("apps4u", Context.MODE_PRIVATE);
                    new File(dir, "pic" + appId).delete();
                    File output = new File(dir, "pic" + appId);
                    FileOutputStream fos;
                    fos = new FileOutputStream(output);
                    // Quality 100 matters for JPEG; PNG compression is lossless and ignores it.
                    bm.compress(format, 100, fos);
                    fos.close();

                } catch (Exception e) {
                }
            }

            return null;
        }

        protected void postResult(Bitmap result) {
            super.onPostExecute(result);

        }

        /**
         * Runs on the AsyncTask background thread, so the HTTP request and file write stay off the
         * thread that called execute().
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            return downloadImage(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            postResult(result);
        }

    }

    /**
     * Synchronizuje zdjecia aplikacji. Dla kazdej aplikacji z listy:<br>
     * 1. Synchronizuje appke {@link #syncAppInfo(Context, int, byte, boolean)}<br>
     * 2. Pobiera timestamp mtime.php dla danej appki<br>
     * 3. Jesli timestamp nowszy niz plik image picX ktory przechowywany jest w {@link Context#getDir(String, int)} o nazwie "apps4u" to uruchamia {@link ImageDownloadTask}<br>
     * 
     * @param appId
     * @param type
     */
    private void syncAppImages(Context context, int appId, byte type) {
        // Uses the first two characters of the locale string, uppercased, as the country, so
        // "pl_PL" becomes "PL".
        Resources r = context.getResources();
        Configuration c = r.getConfiguration();
        String country = c.locale.toString().substring(0, 2).toUpperCase();
        // Generuj nasza tablice
        int[] ids = null;

        // The stored list is used only when Feat bit 1 is set and the string is longer than two
        // characters; otherwise the ids come from the database.
        if (isFeatureEnabled()) {
            String s = getPreferences().getString("APPSFORYOULIST", "");

            if (s.length() > 2) {
                ids = AppDescriptor.parseIdList(s, appId);
            }
        }

        // Brak wygenerowanej listy - pobierz ja z bazy
        if (ids == null || ids.length == 0) {
            ids = AppDataStore.getRecommendedIds(context, appId, country);
        }

        if (ids != null) {
            JSONObject json;
            for (int app : ids) {

                // Each app's record is refreshed before its image; a failure here only returns
                // false and does not stop the image check.
                syncAppInfo(context, app, type, false);

                // Pobierz timestamp ze strony "mtime.php"
                json = new HttpJsonClient().postForm("http://backend.example/imgs/mtime.php", new String[] { "AppId" }, new String[] { app + "" });
                // The defaults force a download when the reply is null, has no "mtime" or fails to
                // parse, because 0 < Long.MAX_VALUE.
                long local = 0;
                long remote = Long.MAX_VALUE;
                // Sprawdz czy json sie poprawnie wczytal i jak tak to przypisz timestamp
                if (json != null && json.has("mtime")) {
                    try {
                        remote = json.getLong("mtime");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Porownaj z data modyfikacji zapisanego pliku, jesli istnieje
                    File dir = context.getDir("apps4u", Context.MODE_PRIVATE);
                    File output = new File(dir, "pic" + app);
                    if (output.exists())
                        local = output.lastModified();
                    else
                        local = 0;
                }

                // Example: server mtime 1000 with a cached file modified at 900 gives a download;
                // a file modified at 1200 keeps the cache. This compares the server value directly
                // with File.lastModified milliseconds.
                if (local < remote) {
                    Log.d("DownImg", "Downloadin");
                    // Images in this list are saved as PNG and are never scaled.
                    new ImageDownloadTask(context, "http://backend.example/imgs/pic", CompressFormat.PNG, app).execute();
                } else {
                    Log.d("DownImg", "NOT");
                }

            }
        }
    }

    /**
     * Wysyla request z parametrami do sync.php. Dla naszej aplikacji wysylany jest parametr myself=1, a odpowiedz moze zawierac dodatkowo Feat, AutoRecomTimeout, UpdateDelay i reklamy
     * 
     * @param appId
     *            Dla ktorego appid wykonac synchro
     * @param type
     *            platforma (0 - GP, 1 - SA, 2 - AM)
     * @param myself
     *            Czy wysylamy request o nasza apke czy nie
     * @return czy pobrano zmiany
     */
    private boolean syncAppInfo(Context context, int appId, byte type, boolean myself) {
        // Sends the stored version so the server can reply with result type 1 only when something
        // changed.
        int version = AppDataStore.getVersion(this, appId);
        JSONObject resp;
        HttpJsonClient client = new HttpJsonClient();
        String platform = "GP";

        // Maps the platform byte to its code (0 GP, 1 SA, 2 AM); any other value keeps the "GP"
        // default.
        switch (type) {
            case 0:
                platform = "GP";
                break;
            case 1:
                platform = "SA";
                break;
            case 2:
                platform = "AM";
                break;
            default:
                break;
        }

        try {
            // The own-app request names the package and adds the library version and the app's
            // versionCode/versionName; other apps are sent by numeric appid with myself=0.
            if (myself) {
                // Wyslij i pobierz odpowiedz
                resp = client.postForm("http://backend.example/mobile/sync.php",
                        new String[] { "Package", "ver", "myself", "Platform", "ApplibVersion", "versionCode", "versionName" },
                        new String[] { context.getPackageName() + "", version + "", "1", platform, getResources().getInteger(R.integer.applib_version) + "", getVersionCode() + "", getVersionName() });
            } else {
                resp = client.postForm("http://backend.example/mobile/sync.php",
                        new String[] { "appid", "ver", "myself", "Platform" },
                        new String[] { appId + "", version + "", "0", platform });
            }

            // Any missing key or null reply throws here and is caught below, so the method returns
            // false.
            int updateType = resp.getJSONObject("result").getInt("type");

            // Typ 1 oznacza ze cos dodanego/zmieniono = nalezy pobrac nowe wartosci
            if (updateType == 1) {

                JSONObject json = resp.getJSONObject("app");

                // The own app and recommended apps are parsed by different AppDescriptor factories
                // from the same "app" object.
                AppDescriptor descriptor;
                if (myself)
                    descriptor = AppDescriptor.parse(json);
                else
                    descriptor = AppDescriptor.fromJsonObject(json);

                // Usun stare wpisy
                AppDataStore.execute(context, descriptor.deleteQuery());
                // The old row is deleted before the insert so one row per app remains.
                AppDataStore.insertRow(context, "Apps", descriptor.toContentValues());

                // Jesli pobralismy info o naszej appce to zapisz ustawienia
                if (myself) {
                    if (json != null) {
                        // AutoRecomTimeout is read only when Feat is present; a reply with Feat
                        // but no timeout resets it to 86400000 ms (24 hours).
                        if (json.has("Feat")) {
                            int Feat = json.getInt("Feat");
                            getPreferences().edit().putInt("Feat", Feat).commit();

                            if (json.has("AutoRecomTimeout")) {
                                long recomTimeout = json.getLong("AutoRecomTimeout");
                                // The server sends seconds and preferences store milliseconds, so
                                // 3600 becomes 3600000.
                                getPreferences().edit().putLong("AutoRecomTimeout", recomTimeout * 1000).commit();
                            } else {
                                getPreferences().edit().putLong("AutoRecomTimeout", 86400000).commit();
                            }

                        }
                        if (json.has("UpdateDelay")) {
                            long delay = json.getLong("UpdateDelay");
                            // Also converted from seconds to milliseconds; with no UpdateDelay key
                            // the stored value is left unchanged.
                            getPreferences().edit().putLong("UpdateDelay", delay * 1000).commit();
                        }
                    }

                    if (resp.has("ads")) {
                        // The whole ad table is replaced; a malformed entry is logged and skipped,
                        // so the rest are still inserted.
                        AppDataStore.execute(context, "DELETE FROM Advertisments");
                        JSONArray ads = resp.getJSONArray("ads");
                        for (int a = 0; a < ads.length(); a++) {
                            try {
                                AppDataStore.insertRow(context, "Advertisments", new AdProvider(ads.getJSONObject(a)).toContentValues());
                            } catch (JSONException ex) {
                                Log.e("Ads", "Error encoding ads: " + ex.getLocalizedMessage());
                            }
                        }
                    }

                }

                // Dodaj translationy
                if (resp.has("trans")) {
                    // Translations are added to the descriptor first and then replace the stored
                    // ones with a delete followed by a bulk insert.
                    JSONArray trans = resp.getJSONArray("trans");
                    for (int i = 0; i < trans.length(); i++) {
                        descriptor.addTranslation(trans.getJSONObject(i));
                    }

                    AppDataStore.execute(context, descriptor.deleteTranslationsQuery());

                    ContentValues[] values = descriptor.translationValues();
                    if (values != null) {
                        AppDataStore.insertRows(context, "Translations", values);
                    }
                }

                // Returns true only on result type 1, even when later steps such as translation
                // insert have already run.
                return true;

            } else { // brak zmian w ilosci i nazwach apek
                Log.d("Downloader ", "Nothing to update");
                return false;
            }
        } catch (Exception ex) {
            // Any exception, including a null reply or a failed database call, ends in a logged
            // warning and false.
            Log.w("Downloader err", "Error durning download: " + ex.getLocalizedMessage());
        }
        return false;
    }

    /*
     * FA4U
     */

    private void syncFa4uImages(Context context, int appId, byte type) {
        Resources r = context.getResources();
        Configuration c = r.getConfiguration();
        String country = c.locale.toString().substring(0, 2).toUpperCase();
        // Generuj nasza tablice
        int[] ids = AppDataStore.getRecommendedIds(context, appId, country);

        if (ids != null) {

            JSONObject json;
            for (int app : ids) {

                syncAppInfo(context, app, type, false);

                // Example: app 5 is queried and cached as id 4101, file "pic4101", so these images
                // share the "apps4u" directory with the plain ids.
                int realId = app + 4096;
                // Pobierz timestamp ze strony "mtime.php"
                json = new HttpJsonClient().postForm("http://backend.example/fa4u/mtime.php", new String[] { "AppId" }, new String[] { realId + "" });
                long local = 0;
                long remote = Long.MAX_VALUE;
                // Sprawdz czy json sie poprawnie wczytal i jak tak to przypisz timestamp
                if (json != null && json.has("mtime")) {
                    try {
                        remote = json.getLong("mtime");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Porownaj z data modyfikacji zapisanego pliku, jesli istnieje
                    File dir = context.getDir("apps4u", Context.MODE_PRIVATE);
                    File output = new File(dir, "pic" + realId);
                    if (output.exists())
                        local = output.lastModified();
                    else
                        local = 0;
                }

                if (local < remote) {
                    Log.d("DownImg", "FA4U Downloadin");
                    new ImageDownloadTask(context, "http://backend.example/fa4u/pic", CompressFormat.JPEG, realId, true).execute();
                } else {
                    Log.d("DownImg", "NOT");
                }

            }
        }

    }

    /**
     * Czy w ogole wlaczone w FEATURE pobieranie recom (jesli tak to zwroc true).
     * 
     * @return Czy autogeneracja powinna byc aktywna
     */
    private boolean isFeatureEnabled() {
        // Bit test against the stored Feat mask; the default 14 has bit 1 clear (14 & 1 = 0), so
        // the feature is off until a sync stores a mask with that bit.
        return (getPreferences().getInt("Feat", 14) & featureMask) == featureMask;
    }

    /**
     * Czy od ostatniej generacji recom minal ustawiony czas
     */
    private boolean shouldRegenerateRecom() {
        // True when more than the timeout has passed since the last generation; with no stored
        // time the difference is the whole current epoch, so it is true on the first check.
        return isFeatureEnabled() && (System.currentTimeMillis() - getPreferences().getLong("LAST_RECOM_GENERATION", 0)) > getRecomTimeout();
    }

    /**
     * Defaults to one day in milliseconds when no timeout has been stored.
     */
    private long getRecomTimeout() {
        return getPreferences().getLong("AutoRecomTimeout", 1000 * 60 * 60 * 24);
    }

    /**
     * Stores the start time before starting RecomUpdater, so the next shouldRegenerateRecom
     * measures from this call even if that service fails.
     */
    private void startRecomUpdate() {
        // Zapisz sobie jak dawno wygenerowalismy
        getPreferences().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
        // Uruchom autogeneracje
        startService(new Intent(this, RecomUpdater.class));
    }

    /**
     * Falls back to 0 when the package info lookup throws.
     */
    private int getVersionCode() {
        int versionc = 0;
        try {
            versionc = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }

        return versionc;
    }

    /**
     * Falls back to "0" when the package info lookup throws.
     */
    private String getVersionName() {
        String res = "0";
        try {
            res = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * The own-app sync must come first, because isFeatureEnabled and getRecomTimeout read the
     * preferences it writes.
     */
    public void updateAll(Context context, byte type) {
        try {
            updated = syncAppInfo(context, AppDescriptor.getOwnAppId(context), type, true);

            int selfId = AppDescriptor.getOwnAppId(context);
            syncAppImages(context, selfId, type);
            // Passes selfId + 4096 as the app id; inside, each recommended id is offset by 4096
            // again for the image.
            syncFa4uImages(context, selfId + 4096, type);

            // Regeneration also needs AppLibUtils.isAutoRecomAllowed and a passed timeout.
            if (isFeatureEnabled() && AppLibUtils.isAutoRecomAllowed(getApplicationContext())) {
                if (shouldRegenerateRecom()) {
                    startRecomUpdate();
                }
            }

            if (updated)
                sendBroadcast(new Intent("a4u_config_updated"));

        } catch (Exception ex) {
            // Any exception stops the remaining steps and is reported as an analytics event
            // instead of ending the service.
            AnalyticsTracker.getInstance(context).sendEvent("Exception", "A4UD_update", ex.getMessage(), 1L);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored; otherwise APP_TYPE defaults to 0, the GP platform.
        if (intent != null) {
            byte type = intent.getByteExtra("APP_TYPE", (byte) 0);
            updateAll(this, type);
            Log.d("Starting Service", "Start");
        }
    }

}
