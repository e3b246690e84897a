/*
 * Shows a full-screen, undimmed dialog listing promoted apps. On each show, LoadAppsTask reads
 * AppConfig, preferences and AppDataStore in the background and posts each promo through the
 * handler into AppListAdapter. onPostExecute then reports display events, hides the progress view,
 * attaches the adapter and makes the dialog cancelable. Item taps open the promo URL and schedule
 * an install check, and the other-apps label opens a store page. The clicked flag, set by taps,
 * back and power, decides whether onStop reports a home exit. The loaded list and config persist
 * across shows until the close button clears them.
 */
package com.rennenia.applib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.a4u.AppDataStore;
import com.rennenia.applib.a4u.AppDescriptor;
import com.rennenia.applib.a4u.AppPromo;
import com.rennenia.applib.e.AnalyticsTracker;
import com.rennenia.applib.e.App4UProvider;
import com.rennenia.applib.e.AppConfig;
import com.rennenia.applib.e.AppLibUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AdDialog extends Dialog {

    /**
     * Holds a row's three child views. getView stores it as the row's tag, so a recycled row skips
     * the findViewById calls.
     */
    private class ViewHolder {
        ImageView iconView;
        TextView descriptionView;
        TextView titleView;
    }

    /**
     * Backs the list view. Items are only ever added, each addition calls notifyDataSetChanged,
     * and PostItemRunnable makes these calls on the handler's thread.
     */
    private class AppListAdapter extends BaseAdapter {

        private LinkedList<AppPromo> items = new LinkedList<AppPromo>();

        public AppPromo getItemAt(int position) {
            return items != null ? items.get(position) : null;
        }

        void addPromo(AppPromo promo) {
            items.add(promo);
            notifyDataSetChanged();
        }

        void addItem(String title, String desc, String url, int icon) {
            AppPromo promo = new AppPromo(title, desc, url, icon);
            items.add(promo);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return items != null ? position : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            ViewHolder holder;
            // A null convertView means there is no row to recycle, so one is inflated and its
            // views are looked up once; otherwise the holder from an earlier pass is reused.
            if (view == null) {
                view = getLayoutInflater().inflate(
                        R.layout.applib_free_apps_list_element, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) view
                        .findViewById(R.id.applib_free_apps_appname1);
                holder.descriptionView = (TextView) view
                        .findViewById(R.id.applib_free_apps_desc1);
                holder.iconView = (ImageView) view
                        .findViewById(R.id.applib_free_apps_img1);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            AppPromo item = getItemAt(position);
            // A loaded bitmap takes precedence; without one, rank is passed to setImageResource.
            if (item.picture != null) {
                holder.iconView.setImageBitmap(item.picture);
            } else {
                holder.iconView.setImageResource(item.rank);
            }
            holder.titleView.setText(item.title);
            holder.descriptionView.setText(item.description);
            view.setTag(holder);
            // A fresh listener on every bind, so a recycled row opens the item it now shows rather
            // than the one it held before.
            view.setOnClickListener(new ItemClickListener(item));

            return view;
        }

    }

    /**
     * Passed to showNoConnectionMessage, which takes the activity rather than the dialog context.
     */
    private Activity owner;
    /**
     * Assigned in show only when analytics is enabled; every tracking call checks it for null.
     */
    private AnalyticsTracker tracker;
    /**
     * Created on the constructing thread; LoadAppsTask posts list additions through it so the
     * adapter is not changed on the background thread.
     */
    private Handler handler;

    /**
     * Kept for this dialog only. The close button clears listAdapter and config, so a later show
     * rebuilds the list.
     */
    private AppListAdapter listAdapter;
    /**
     * True when the ids came from the APPSFORYOULIST preference; trackAction then reports the
     * stored method id, otherwise 11.
     */
    private boolean fromCache;
    /**
     * While non-null, LoadAppsTask skips loading and the existing listAdapter is shown as it is.
     */
    private AppConfig config;
    private byte storeType;

    /**
     * While false, onStop reports the exit as a home press. Nothing sets it back to false, so once
     * true it stays true for this dialog object.
     */
    private boolean clicked;

    private final String appName = "Apps4You";
    private final String clickOtherAction = "click_other";
    private final String clickOfflineAction = "click_app_offline";
    private final String clickOnlineAction = "click_app_online";
    private final String displayAction = "display";

    /**
     * Bit tested against the "Feat" preference by isFeatureEnabled.
     */
    private int featureMask = 1;
    // -5 marks a method id that has not been read from preferences yet
    private int methodId = -5;
    private SharedPreferences prefs;

    public AdDialog(final Activity activity) {
        super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        owner = activity;
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it, and
        // clearing FLAG_DIM_BEHIND leaves those windows undimmed.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_a4u);
        // Back cannot dismiss the dialog until onPostExecute makes it cancelable after the list
        // loads.
        this.setCancelable(false);
        handler = new Handler();

        findViewById(R.id.applib_alert_close_button).setOnClickListener(
                new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                        // onAdClosed does nothing here unless overridden; resetCache then drops
                        // the list so the next show loads it again.
                        onAdClosed();
                        resetCache();
                    }

                });
        findViewById(R.id.alert_applib_exa_label2).setOnClickListener(
                new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // An offline tap only shows a message and leaves clicked unchanged.
                        if (AppLibUtils.isOnline(getContext())) {
                            clicked = true;
                            if (tracker != null)
                                tracker.sendEvent(appName, clickOtherAction,
                                        "OtherApps", 1);
                            // Only the seller-URI intent adds NEW_TASK and CLEAR_TOP; the market
                            // search uses ACTION_VIEW with no flags.
                            if (storeType == 1) {
                                Intent goToMarket = new Intent();
                                goToMarket
                                        .setData(Uri
                                                .parse("samsungapps://SellerDetail/SELLER_ID"));
                                goToMarket
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                getContext().startActivity(goToMarket);
                            } else {

                                Intent goToMarket = new Intent(
                                        Intent.ACTION_VIEW);
                                goToMarket
                                        .setData(Uri
                                                .parse("market://search?q=pub:Sample+Publisher"));
                                getContext().startActivity(goToMarket);
                            }
                        } else {
                            AppLibUtils.showNoConnectionMessage(owner);
                        }

                    }
                });
    }

    /**
     * Called from the close button right after dismiss; empty here.
     */
    public void onAdClosed() {

    }

    @Override
    public void onBackPressed() {
        // clicked is set only when a tracker exists; without one, onStop would send nothing
        // anyway.
        if (tracker != null) {
            clicked = true;
            tracker.sendEvent(appName, clickOtherAction, "button back", 1);

        }
        // The dialog is dismissed only once onPostExecute has made it cancelable.
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A power press counts as a choice, so the onStop that follows does not also report a home
        // exit.
        if (keyCode == KeyEvent.KEYCODE_POWER) {
            if (tracker != null) {
                tracker.sendEvent(appName, clickOtherAction, "button power", 1);
            }
            clicked = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Reached with no prior tap, back or power press, the stop is reported as leaving through
        // home.
        if (!clicked) {
            if (tracker != null) {
                tracker.sendEvent(appName, clickOtherAction, "button home", 1);
            }
        }
        super.onStop();
    }

    /**
     * Adds one entry to an adapter when run, built either from a ready AppPromo or from raw config
     * fields.
     */
    class PostItemRunnable implements Runnable {
        String title;
        String description;
        String url;
        int iconId;
        AppListAdapter adapter;
        AppPromo item;

        public PostItemRunnable(AppPromo item, AppListAdapter adapter) {
            this.item = item;
            this.adapter = adapter;
        }

        /**
         * iconId is handed to addItem as its icon argument.
         */
        public PostItemRunnable(String title, String description, String url,
                int iconId, AppListAdapter adapter) {
            this.title = title;
            this.description = description;
            this.url = url;
            this.iconId = iconId;
            this.adapter = adapter;
        }

        @Override
        public void run() {
            // A set item takes precedence over the field values, and a null adapter makes the run
            // do nothing.
            if (adapter != null) {
                if (item != null) {
                    adapter.addPromo(item);
                } else {
                    adapter.addItem(title, description, url, iconId);
                }
            }
        }
    }

    /**
     * Loads only while config is null. A second show before the close button posts nothing and
     * reattaches the existing adapter.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        private String[] descriptions;
        private String[] titles;
        private String[] links;
        private int[] iconIds;
        String countryCode;
        private int ownAppId;

        /**
         * Returns the ids whose packages are not installed. It returns null when no package names
         * are known or none remain, and the original ids unchanged if the installed-app lookup
         * throws. E.g. ids {4, 9} with 9's package installed keep only 4's package, which is
         * mapped back through getAppId.
         */
        private int[] filterInstalled(int[] ids) {
            ArrayList<String> packages = AppDataStore.getPackageNames(
                    getContext(), ids);
            if (packages.isEmpty()) {
                return null;
            }
            try {
                List<ApplicationInfo> installedApps = AppLibUtils.getInstalledApplications(
                        getContext(), PackageManager.GET_META_DATA);
                for (ApplicationInfo ai : installedApps) {
                    // Decrementing i after remove keeps the index on the element that slid into
                    // the removed slot: with [a, b] and a installed, i goes 0, -1, 0, so b is
                    // still checked.
                    for (int i = 0; i < packages.size(); i++) {
                        if (packages.get(i).equals(ai.packageName)) {
                            // it is installed so we skip this one
                            packages.remove(i--);
                        }
                    }
                }
                if (packages.isEmpty()) {
                    return null;
                } else {
                    // Ids are rebuilt from the remaining package names, in their order.
                    int[] result = new int[packages.size()];
                    for (int i = 0; i < packages.size(); i++) {
                        result[i] = AppDataStore.getAppId(getContext(),
                                packages.get(i));
                    }
                    return result;
                }
            } catch (Exception e) {
                return ids;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the background thread; the adapter is created here but filled only through
            // handler posts.
            if (listAdapter == null) {
                listAdapter = new AppListAdapter();
            }
            if (config == null) {
                config = AppConfig.getInstance(getContext());
                // This app's own id, whose recommendation list is loaded without the id itself.
                ownAppId = AppDescriptor.getOwnAppId(getContext());

                // Without a config, storeType keeps its previous value and the four arrays stay
                // null, so only cached or recommended ids can fill the list.
                if (config != null) {
                    App4UProvider app4u = config.getApp4uConfig();
                    storeType = config.getStoreType();
                    iconIds = app4u.getIconIds();
                    titles = app4u.getNames();
                    descriptions = app4u.getDescriptions();
                    links = app4u.getLinks();
                }
                // First two characters of the locale string, upper-cased: "de_DE" gives "DE". A
                // locale string shorter than two characters would throw here.
                countryCode = getContext().getResources()
                        .getConfiguration().locale.toString().substring(0, 2)
                        .toUpperCase();

                int[] ids = null;

                // The cached list is read only when bit 0 of "Feat" is set; otherwise the ids come
                // straight from the recommendations.
                if (isFeatureEnabled()) {
                    fromCache = true;
                    String appMapString = getPrefs().getString(
                            "APPSFORYOULIST", "");
                    // Strings of two characters or fewer are treated as no cache.
                    if (appMapString.length() > 2) {
                        ids = AppDescriptor.parseIdList(appMapString, ownAppId);
                    }
                }

                // An empty cache result falls back to recommendations and clears fromCache, so
                // tracking reports method 11.
                if (ids == null || ids.length == 0) {
                    fromCache = false;
                    ids = AppDataStore.getRecommendedIds(getContext(), ownAppId,
                            countryCode);
                }
                boolean downloaded = false;
                if (ids != null) {
                    // Pictures are checked on the ids before the installed filter runs.
                    downloaded = AppDataStore.hasAllPics(getContext(), ids);
                    ids = filterInstalled(ids);
                }
                // Two or more remaining ids show only the first two promos. Exactly one id shows
                // it beside the first config entry, or shows nothing when the config arrays are
                // missing. Otherwise every config entry is shown.
                if (downloaded && ids != null && ids.length > 0) {
                    if (ids.length > 1) {
                        AppPromo promo1 = AppDataStore.loadAppPromo(
                                getContext(), ids[0], storeType, countryCode);
                        AppPromo promo2 = AppDataStore.loadAppPromo(
                                getContext(), ids[1], storeType, countryCode);
                        handler.post(new PostItemRunnable(promo1, listAdapter));
                        handler.post(new PostItemRunnable(promo2, listAdapter));
                    } else if (ids.length == 1 && titles != null
                            && descriptions != null && links != null
                            && iconIds != null && titles.length > 0) {
                        // one previous and one a4u
                        AppPromo promo = AppDataStore.loadAppPromo(
                                getContext(), ids[0], storeType, countryCode);
                        handler.post(new PostItemRunnable(promo, listAdapter));
                        handler.post(new PostItemRunnable(titles[0],
                                descriptions[0], links[0], iconIds[0],
                                listAdapter));
                    }
                } else {
                    if (titles != null && descriptions != null
                            && links != null && iconIds != null) {
                        // descriptions, links and iconIds need at least titles.length entries
                        // each.
                        for (int i = 0; i < titles.length; i++) {
                            handler.post(new PostItemRunnable(titles[i],
                                    descriptions[i], links[i], iconIds[i],
                                    listAdapter));

                        }
                    }

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // When the dialog was built on the main thread, the handler posts queued in
            // doInBackground run before this, so items already holds the loaded promos.
            // Placeholders are not reported.
            if (tracker != null && listAdapter != null) {
                Iterator<AppPromo> i = listAdapter.items.iterator();
                while (i.hasNext()) {
                    AppPromo promo = i.next();
                    if (!promo.placeholder) {
                        trackAction(getMethodId(), "DISPLAY", ""
                                + promo.getPackageName());
                        tracker.sendEvent(appName, displayAction, ""
                                + promo.getPackageName(), 1);
                    }
                }
            }
            // Hides the spinner and attaches the adapter, and only then lets back cancel the
            // dialog.
            findViewById(R.id.applib_free_apps_progres).setVisibility(
                    View.GONE);
            super.onPostExecute(result);
            ((ListView) findViewById(R.id.applib_free_apps_list_view))
                    .setAdapter(listAdapter);
            setCancelable(true);
        }
    }

    /**
     * One per bound row, tied to that row's promo.
     */
    private class ItemClickListener implements android.view.View.OnClickListener {

        private AppPromo item;

        ItemClickListener(AppPromo item) {
            super();
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Set before the online check, so even an offline tap stops onStop from reporting a
            // home exit.
            clicked = true;
            if (AppLibUtils.isOnline(getContext())) {
                // Both the event and trackAction's database insert happen only when a tracker
                // exists.
                if (tracker != null) {
                    trackAction(getMethodId(), "CLICK_WHEN_ONLINE", ""
                            + item.getPackageName());
                    tracker.sendEvent(appName, clickOnlineAction, ""
                            + item.getPackageName(), 1);
                }
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(item.url));
                getContext().startActivity(i);
                // Runs after the store is opened and passes the package with "METHOD_A4U".
                A4UInstallVerifier.scheduleInstallCheck(getContext(),
                        item.getPackageName(), "METHOD_A4U");
            } else {
                if (tracker != null) {
                    trackAction(getMethodId(), "CLICK_WHEN_OFFLINE", ""
                            + item.getPackageName());
                    tracker.sendEvent(appName, clickOfflineAction, ""
                            + item.getPackageName(), 1);
                }
                AppLibUtils.showNoConnectionMessage(owner);

            }

        }
    }

    /**
     * Sends and stores one action only when bit 0 of "Feat" is set and the stored method id is 0
     * or more. The method id is used when the list came from the cache, and 11 otherwise; e.g.
     * method 3 with fromCache false records 11.
     */
    private void trackAction(int method, String action, String pkg) {
        if (isFeatureEnabled() && getMethodId() >= 0) {
            if (tracker != null) {
                tracker.sendRecommendationEvent((fromCache) ? method
                        : 11, action, pkg, 1);
            }
            AppDataStore
                    .insertActionReport(getContext(),
                            (!fromCache) ? 11 : method,
                            action, pkg);
        }
    }

    /**
     * Clearing config makes the next LoadAppsTask run the full load, and clearing listAdapter
     * gives it a new, empty adapter.
     */
    private void resetCache() {
        listAdapter = null;
        config = null;
    }

    @Override
    public void show() {
        super.show();
        // A new task on each show, since an AsyncTask instance can run only once.
        LoadAppsTask task = new LoadAppsTask();
        task.execute();
        // Assigned after execute, but when show runs on the main thread this still happens before
        // onPostExecute can run. With analytics off, tracker keeps its previous value.
        if (AppLibUtils.isAnalyticsEnabled(getContext(), true)) {
            tracker = AnalyticsTracker.getInstance(getContext());
        }
    }

    private SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = AppLibUtils.getPreferences(getContext());
        }
        return prefs;
    }

    private boolean isFeatureEnabled() {
        // With featureMask 1, the default 14 is binary 1110, so 14 & 1 = 0 and the feature is off;
        // a stored 15 gives 1 and turns it on.
        int settings = getPrefs().getInt("Feat", 14);
        return (settings & featureMask) == featureMask;
    }

    private int getMethodId() {
        // Read only once. The default -1 is also cached, and any negative id stops trackAction
        // from reporting.
        if (methodId == -5) {
            methodId = getPrefs().getInt("APPSFORYOUMETHOD", -1);
        }
        return methodId;

    }
}
