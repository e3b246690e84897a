/*
 * Finds a promoted app that is not yet installed on a background thread, then hands a dialog for
 * it to the subclass on the main thread. The search walks the stored recommendations round-robin
 * from an index saved in preferences. If that finds nothing, it falls back to the ad configured in
 * resources. Subclasses implement showDialog to decide how the dialog is displayed.
 */
package com.rennenia.applib.d;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.rennenia.applib.a4u.AppDataStore;
import com.rennenia.applib.a4u.AppDescriptor;
import com.rennenia.applib.e.AppConfig;
import com.rennenia.applib.e.AppLibUtils;

import java.util.Iterator;
import java.util.List;

public abstract class AdLoader extends AsyncTask<Void, Void, AdInfo> {

    private Context context;
    private SharedPreferences prefs;
    private boolean isInterstitial;

    public AdLoader(Context c, boolean interstitial){
        this.context = c;
        this.isInterstitial=interstitial;
    }

    private SharedPreferences getPrefs(){
        if(prefs == null){
            prefs= AppLibUtils.getPreferences(context);
        }
        return prefs;
    }

    // true only when the ad exists and its package is not among the installed ones
    private boolean isNotInstalled(List<ApplicationInfo> installed, AdInfo info) {
        if( info != null ){
            Iterator<ApplicationInfo> iterator = installed.iterator();
            while(iterator.hasNext()){
                if(iterator.next().packageName.equals(info.getPackageName())) return false;
            }
            return true;
        }
        return false;
    }

    protected AdInfo loadAd(Void... params) {
        // The own app id and each recommended id are offset by 4096 before they are looked up in
        // the data store.
        int bundleId = AppDescriptor.getOwnAppId(context) + 4096;
        // Language part of the locale, upper-cased: en_US gives EN.
        String locale = context.getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();
        int lastVisited = getPrefs().getInt("last_fa4u_index", 0);

        AdInfo ai = null;

        int[] recommendations = AppDataStore.getRecommendedIds(context, bundleId, locale);
        List<ApplicationInfo> installed = AppLibUtils.getInstalledApplications(context, PackageManager.GET_META_DATA);
        if( recommendations != null && recommendations.length > 0 ) {
            int i = 0;
            // Runs at most recommendations.length times, so each slot is tried once per call.
            // Example: with three entries and saved index 2, it tries slot 2 (saves 3), wraps to
            // slot 0 (saves 1), then tries slot 1 (saves 2).
            for (i = 0; i < recommendations.length; i++) { //Searching for not installed recommendations
                if( lastVisited >= recommendations.length ){
                    lastVisited = 0;
                }
                int appId = recommendations[lastVisited] + 4096;
                ai = AppDataStore.loadAppBundle(context, appId);
                lastVisited++;
                // The index is saved after every step, so the next call resumes after the last
                // slot examined, even when that slot is the one returned.
                getPrefs().edit().putInt("last_fa4u_index", lastVisited).commit();
                if( isNotInstalled(installed, ai) ){
                    return ai;
                }
            }
        }
        // Reached when there are no recommendations or when every one failed to load or is already
        // installed.
        ai = AppConfig.getInstance(context).getFrontApp4uAd(context);
        return isNotInstalled(installed, ai)?ai:null; // return app from config if not installed
    }

    protected void presentAd(AdInfo info){

        if( info != null ){
            // A dialog is built only for a non-null ad; the subclass decides how to show it.
            showDialog(new AdDialog(context, info), isInterstitial);
        }

        super.onPostExecute(info);
    }

    public abstract void showDialog(AdDialog dialog, boolean interstitial);

    @Override
    protected AdInfo doInBackground(Void... params) {
        return loadAd(params);
    }

    @Override
    protected void onPostExecute(AdInfo adInfo) {
        presentAd(adInfo);
    }
}
