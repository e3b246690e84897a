/*
 * Sends screen views and events to analytics through trackers created lazily, one per tracker
 * type. Tracking ids come from string resources looked up by name at construction. Every tracker
 * is tagged with a version built from the host app's version name and the library version. Screen
 * views and events go to both the app tracker and the global tracker, while recommendation events
 * go to a separate tracker. getTracker is synchronized and caches whatever it creates, including
 * null for a type it does not build.
 */
package com.rennenia.applib.e;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.rennenia.applib.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsTracker {

    public enum TrackerType {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER, RECOM_TRACKER
    }

    /**
     * Singleton slot; getInstance fills it with the first context it receives and never replaces
     * it.
     */
    private static AnalyticsTracker instance;

    private Context context;
    HashMap<TrackerType,Tracker> trackers = new HashMap<AnalyticsTracker.TrackerType, Tracker>();
    private String appTrackingId;
    private String globalTrackingId;
    private String appVersion = "unknown";
    private String recommendationTrackingId = "UA-XXXXXXXX-X";

    public static AnalyticsTracker getInstance(Context ctx){
        if(instance == null){
            instance = new AnalyticsTracker(ctx);
        }
        return instance;
    }

    public AnalyticsTracker(Context ctx){

        // A missing app tracking id is logged and left as an empty string. A missing global id is
        // not logged, because the library default takes over below.
        appTrackingId = getStringResource(ctx, "ga_trackingId", "analytics tracking identificator", true);
        globalTrackingId = getStringResource(ctx, "applib_global_tracker", "global tracker not overwriten - using default", false);
        // Any value shorter than two characters, including the empty result of a missing resource,
        // falls back to the library's own global id.
        if(globalTrackingId.length() < 2){
            globalTrackingId = ctx.getString(R.string.global_tracker);
        }
        context = ctx;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // Example: version name 2.1 and library version 7 give 2.1.7; if the package lookup fails,
        // the result is unknown.7.
        appVersion+="."+context.getResources().getInteger(R.integer.applib_version);

    }

    private String getStringResource(Context context, String name, String description, boolean logErrorIfMissing){
        String result = "";
        try{
            // getIdentifier yields 0 for an unknown name and getString(0) throws
            // Resources.NotFoundException, which is caught so an empty string is returned.
            result = context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
        }catch(Resources.NotFoundException e){
            if(logErrorIfMissing){
                logMissingString(name, description);
            }
        }
        return result;
    }

    public static void logMissingString(String key, String description) {
        logError(description + " not found. Please add <string name=\""+ key + "\">YOUR VALUE<string> into \"analytics.xml\" in your resources or override method");
    }

    public static void logError(String msg) {
        Log.e("Analytics Tracker", "AppLib Error: " + msg);
    }

    /**
     * Returns null when no context is set. The first request for a type creates its tracker and
     * stores it, storing null for ECOMMERCE_TRACKER, which has no case; later requests read the
     * map.
     */
    synchronized Tracker getTracker(TrackerType trackerType){
        Tracker t=null;
        if(context != null){
            if(!trackers.containsKey(trackerType)){
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
                switch(trackerType) {
                    case GLOBAL_TRACKER:
                        t = analytics.newTracker(globalTrackingId);
                        t.setAppVersion(appVersion);
                        // The app and global trackers collect the advertising id; the
                        // recommendation tracker does not.
                        t.enableAdvertisingIdCollection(true);
                        break;
                    case APP_TRACKER:
                        t = analytics.newTracker(appTrackingId);
                        t.setAppVersion(appVersion);
                        t.enableAdvertisingIdCollection(true);
                        break;
                    case RECOM_TRACKER:
                        t=analytics.newTracker(recommendationTrackingId);
                        t.setAppVersion(appVersion);
                        break;
                    default:
                }
                trackers.put(trackerType, t);
            }
            t = trackers.get(trackerType);
        }
        return t;
    }


    public void sendRecommendationEvent(int methodId, String action, String label, long value){
        Tracker t = getTracker(TrackerType.RECOM_TRACKER);
        if (t!=null){
            // The category is built from the method number: method 3 gives Method 3.
            t.send(new HitBuilders.EventBuilder().setCategory("Method "+methodId).setAction(action).setLabel(label).setValue(value).build());
        }

    }

    public void trackActivity(Activity ac){
        String activityName = ac.getClass().getSimpleName();
        trackScreen(activityName);
    }

    public void trackScreen(String screenName){
        Tracker appTracker = getTracker(TrackerType.APP_TRACKER);
        Tracker globalTracker = getTracker(TrackerType.GLOBAL_TRACKER);
        if(appTracker != null) {
            appTracker.setScreenName(screenName);
            appTracker.send(new HitBuilders.AppViewBuilder().build());
            // The screen name is cleared after the hit so later hits on this cached tracker do not
            // inherit it.
            appTracker.setScreenName(null);
        }

        if (globalTracker != null) {
            globalTracker.setScreenName(screenName);
            globalTracker.send(new HitBuilders.AppViewBuilder().build());
            globalTracker.setScreenName(null);
        }

    }

    /**
     * Sends the same event to the app tracker and then to the global tracker, skipping either one
     * that is null.
     */
    public void sendEvent(String category, String action, String label, long value){
        Tracker appTracker = getTracker(TrackerType.APP_TRACKER);
        Tracker globalTracker = getTracker(TrackerType.GLOBAL_TRACKER);
        if(appTracker != null) {
            appTracker.send((new HitBuilders.EventBuilder()).setCategory(category).setAction(action).setLabel(label).setValue(value).build());
        }
        if( globalTracker != null){
            globalTracker.send((new HitBuilders.EventBuilder()).setCategory(category).setAction(action).setLabel(label).setValue(value).build());
        }
    }

}
