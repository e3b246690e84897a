/*
 * Serves as the base Activity for app screens, wiring splash and interstitial ads, banner ads,
 * in-app purchases for two store types, background music, a side menu and Google Play Games
 * sign-in into the normal lifecycle. Subclasses start it through onCreate or an initActivity
 * overload. That installs the shared layout, whose inner container receives every later
 * setContentView call, and each of those calls then refreshes the banner. Launcher starts run a
 * timed splash sequence before initSession registers the broadcast receiver, sets up the game
 * helper and billing, and builds the side menu. Two bitmasks gate the optional parts: featureMask,
 * passed in code, and features, read from the "Feat" preference and reread on start and on a
 * config broadcast.
 */
package com.rennenia.applib.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.applib.a4u.AdProvider;
import com.rennenia.applib.billing.ConfigurationHelper;
import com.rennenia.applib.billing.SkuDetails;
import com.rennenia.applib.helper.BillingHelper;
import com.rennenia.applib.recom.ActionReportTask;
import com.rennenia.applib.recom.RecomUpdater;
import com.rennenia.applib.sidemenu.AbstractMenuAdapter;
import com.rennenia.applib.sidemenu.HeaderHolder;
import com.rennenia.applib.sidemenu.HeaderInfo;
import com.rennenia.applib.sidemenu.MenuItem;
import com.rennenia.applib.d.AdDialog;
import com.rennenia.applib.d.AdLoader;
import com.rennenia.applib.e.AnalyticsTracker;
import com.rennenia.applib.e.AppConfig;
import com.rennenia.applib.e.AppLibUtils;
import com.rennenia.applib.e.BillingProvider;
import com.rennenia.games.helper.GameHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.plus.PlusOneButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ApplibBaseActivity extends Activity {

    /**
     * Bit flags for featureMask, tested by isFeatureEnabled. Because they are private, callers of
     * initActivity outside this class pass the matching integers. Example: FEATURE_AD_BANNER |
     * FEATURE_SPLASH is 1 | 256 = 257. isFeatureEnabled(FEATURE_SPLASH) then gives 257 & 256 =
     * 256, which is true, while FEATURE_SPLASH_AD gives 257 & 512 = 0, which is false.
     */
    private static final int FEATURE_AD_BANNER = 1;
    private static final int FEATURE_GOOGLE_PLUS = 1 << 1;
    private static final int FEATURE_PREMIUM = 1 << 2;
    private static final int FEATURE_GAME_HELPER = 1 << 4;
    private static final int FEATURE_EXIT_DIALOG = 1 << 5;
    private static final int FEATURE_A4U = 1 << 6;
    private static final int FEATURE_RECOM = 1 << 7;
    private static final int FEATURE_SPLASH = 1 << 8;
    private static final int FEATURE_SPLASH_AD = 1 << 9;
    private static final int FEATURE_SIDE_MENU = 1 << 10;
    private static final int FEATURE_ANALYTICS = 1 << 11;

    /**
     * Default game client type used by onCreate and the shorter initActivity overloads; it ends up
     * in gameClientType and is handed to the GameHelper constructor.
     */
    private static final int CLIENT_GAMES_HELPER = 1;

    /**
     * Store types compared with getPlatformType(). TYPE_GOOGLE_PLAY selects the BillingHelper path
     * and TYPE_SAMSUNG the billingClient path. Any other value makes the billing switches do
     * nothing, and scheduleUpdateCheck runs its A4U part only for values below 2.
     */
    private static final byte TYPE_GOOGLE_PLAY = 0;
    private static final byte TYPE_SAMSUNG = 1;

    /**
     * Keys of the SparseArray built by buildMenuItems; handleMenuAction and selectMenuItem compare
     * ids against these same values.
     */
    private static final int MENU_SETTINGS = 1000;
    private static final int MENU_PURCHASE = 1100;
    private static final int MENU_SHARE_OTHER_APPS = 1200;
    private static final int MENU_SHARE = 1300;
    private static final int MENU_ABOUT = 1400;

    /**
     * Request codes used by PlusOneInitializer with startActivityForResult; onActivityResult
     * forwards results carrying either code to onPlusOneResult.
     */
    private static final int REQUEST_PLUS_ONE = 986;
    private static final int REQUEST_PLUS_ONE_UNDO = 987;

    /**
     * Window in milliseconds for the double back press. When shouldConfirmBackPress() is true, a
     * press at least 2000 ms after the last toasted press shows the toast again, and a press
     * within 2000 ms leaves the screen.
     */
    private static final long BACK_PRESS_TIME = 2000;

    /**
     * Looked up by setupSideMenu, so it stays null until initSession runs; onBackPressed and
     * closeSideMenu check it for null for that reason.
     */
    private DrawerLayout drawerLayout;
    /**
     * Footer under the side-menu list, taken from the layout when present or inflated once by
     * setupSideMenu.
     */
    private View portalsView;

    /**
     * Created and registered in initSession and unregistered in onDestroy. It is still null if
     * initSession never ran, which the onDestroy null check covers.
     */
    private ActionReceiver actionReceiver;
    /**
     * House banner image shown in place of a network banner. refreshAds and updateAdBanner look it
     * up again, and the listener in addGoogleBanner shows or hides it as loads fail or succeed.
     */
    private ImageView adImageView;
    /**
     * Main-thread handler created at the start of initActivity. Every splash step and
     * scheduleUpdateCheck posts through it, so it must exist before any of them run.
     */
    private Handler handler;

    /**
     * Container into which the content of every Applib activity is placed
     */
    protected View contentView;
    /**
     * Time of the last back press that produced the "press again" toast. It starts at 0, so with
     * confirmation on the first press always shows the toast.
     */
    private long lastBackPressTime;

    /**
     * Fallback for the "Feat" preference whenever features is reread. Only the four-argument
     * initActivity sets it.
     */
    private int defaultFeatures;

    /**
     * Dialog shown while the purchase manager connects
     */
    private ProgressDialog progressDialog;

    /**
     * Configuration singleton set in initActivity. While it is null the get... accessors fall back
     * to literals or resources, but getSettings does not, so billing must start only after
     * initActivity.
     */
    private AppConfig appConfig;

    /**
     * Bitmask of the features enabled for this activity
     */
    private int featureMask = FEATURE_AD_BANNER;

    /**
     * Full-screen loader shown during an interstitial request. hideLoaderDialog always clears this
     * reference, so the next showLoaderDialog builds a fresh dialog.
     */
    private Dialog loaderDialog;
    /**
     * Lazy cache filled on the first getPreferences() call.
     */
    private SharedPreferences preferences;

    /**
     * Timeout after an interstitial request, in milliseconds
     */
    private long adTimeout = 10000;

    /**
     * Start time of the current interstitial request. Each interstitial callback compares the
     * current time minus this value with adTimeout to decide whether the result still counts.
     */
    private long adRequestStart = 0;

    /**
     * Listener notified about banner ad events
     */
    private AdListener adListener;

    /* flags to control the common UI/life-cycle sequences */
    protected boolean soundActive = true;
    /**
     * Cleared by initActivity while the splash runs and set back by a delayed runnable or by the
     * paths without a splash. While it is false, onBackPressed ignores every press.
     */
    protected boolean backEnabled = true;
    /**
     * Last value seen by onWindowFocusChanged; onResume starts music only while it is true.
     */
    protected boolean windowFocused = true;

    /**
     * When true, the next onPostResume runs scheduleUpdateCheck once and clears the flag. It is
     * set by the start paths that have no splash animation to schedule the check.
     */
    protected boolean deferredSetup = false;

    /**
     * Ad dialog handed over by AdLoader.showDialog. showSplashScreen shows it and then drops it; a
     * null value makes showSplashScreen reveal the content directly instead.
     */
    private AdDialog splashDialog = null;

    protected boolean interactionLocked = false;

    /**
     * Set when the interstitial request has finished
     */
    protected boolean adLoadFinished = false;

    /**
     * Helper for the TYPE_GOOGLE_PLAY path, created by initPurchaseManager only when
     * FEATURE_PREMIUM is on. Every caller checks it for null.
     */
    private BillingHelper purchaseManager;
    /**
     * Client for the TYPE_SAMSUNG path, set by initBilling. queryPurchases, launchBuyFlow and
     * destroyBilling do nothing while it is null.
     */
    private com.c.a.a.a.b.a billingClient = null;
    protected int gameClientType = CLIENT_GAMES_HELPER;

    // fields for sidemenu
    private HeaderHolder headerHolder;
    /**
     * Adapter of the drawer list, built in setupSideMenu; selectMenuItem ignores calls while it is
     * null.
     */
    private AbstractMenuAdapter sideMenuAdapter;

    /**
     * Interstitial of the Google path. It is replaced on each request, and its onAdLoaded callback
     * shows the object stored here.
     */
    private InterstitialAd interstitialAd;
    /**
     * Interstitial object of the VM path. It is replaced on each VM request, and onDestroy calls
     * e() on the current one.
     */
    private com.d.a.b.b interstitialManager;
    /**
     * Turns on logDebug output and the GameHelper debug log. The helper reads it only when
     * created, so set it before getGameHelper first runs.
     */
    protected boolean loggingEnabled;

    /**
     * Feature bits read from the "Feat" preference, separate from featureMask: bit 1 recom, 2
     * billing and exit dialog, 4 banner, 8 splash, 64 game helper. Example: 13 = 1 + 4 + 8 enables
     * recom, banner and splash but not billing.
     */
    private int features;

    /**
     * Cached result of getAdSize, computed once per activity instance.
     */
    private com.d.a.e adSize;
    /**
     * When true, refreshAds removes the banner views and hides the house image, exactly as when
     * ads are removed.
     */
    private boolean adsSuppressed;
    /**
     * Set true when the Google banner reports onAdLoaded and false when it fails. The house-image
     * click listener uses it to choose between opening the store and only checking the network.
     */
    private boolean adLoaded;
    /**
     * Tracker kept from onStart when analytics is enabled; onStop uses it to record that analytics
     * has since been switched off.
     */
    private AnalyticsTracker analytics;

    /**
     * ConfigurationHelper.attach runs at construction, before any lifecycle callback of this
     * activity.
     */
    public ApplibBaseActivity() {
        ConfigurationHelper.attach(this);
    }

    /**
     * ActionReceiver reacts to actions broadcast by AlertActivity and other
     * AppLib components
     */
    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions match the filter built in initSession. FINISH_REQUEST and A4UCLOSING both
            // finish this activity. a4u_config_updated rereads the feature bits so the
            // is...Enabled checks see the new value. Other actions are ignored.
            switch (intent.getAction()) {
                case "com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST":
                    ApplibBaseActivity.this.finish();
                    break;

                case "com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK":
                    purchaseRemoveAds();
                    break;

                case "RATE_US_CLICKED":
                    onRateUsClicked();
                    break;

                case "SHARE_SELECTED":
                    onShareSelected();
                    break;

                case "com.rennenia.applib.activity.AlertActivity.A4UCLOSING":
                    ApplibBaseActivity.this.finish();
                    break;

                case "a4u_config_updated":
                    features = getPreferences().getInt("Feat",
                            defaultFeatures);
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Called after the Facebook page was opened
     */
    protected void onFacebookOpened() {

    }

    /**
     * Called when the RATE_US_CLICKED broadcast is received
     */
    protected void onRateUsClicked() {

    }

    /**
     * Called when the SHARE_SELECTED broadcast is received
     */
    protected void onShareSelected() {

    }

    /**
     * Helper for Google Play Games, created by getGameHelper()
     */
    protected GameHelper gameHelper;

    /**
     * Returns the shared GameHelper only for subclasses implementing GameHelperListener, creating
     * it on the first call with the current gameClientType and loggingEnabled. Other subclasses
     * get null and a logged warning on every call.
     */
    public GameHelper getGameHelper() {

        if (this instanceof GameHelper.GameHelperListener) {

            if (gameHelper == null) {
                gameHelper = new GameHelper(this, gameClientType);
                gameHelper.enableDebugLog(loggingEnabled);
            }
            return gameHelper;
        } else {

            logWarning("This Class is not implementing GameHelperListener the method getGameHelper will always return null");
            return null;

        }

    }

    /**
     * Click listener of the banner image: opens the market link, or the
     * no-connection alert when offline
     * 
     * @return ClickListener
     */
    protected View.OnClickListener createBannerClickListener() {

        // Before a network banner has loaded (adLoaded false), the house image acts as a link to
        // getMarketUrl(), or shows the no-connection dialog when offline. Once a banner has
        // loaded, a click reacts only when offline: it clears soundActive, which keeps onPause and
        // onStop from stopping the music, and shows the dialog.
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!adLoaded) {
                    if (!AppLibUtils.isNetworkAvailable(getApplicationContext()))
                        AppLibUtils.showNoConnectionDialog(ApplibBaseActivity.this);
                    else {
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse(getMarketUrl()));
                        startActivity(intent);
                    }

                } else {
                    if (!AppLibUtils
                            .isNetworkAvailable(getApplicationContext())) {
                        soundActive = false;
                        AppLibUtils
                                .showNoConnectionDialog(ApplibBaseActivity.this);

                    }
                }

            }
        }; // end listener
    }

    /**
     * Inflates into the contentView container instead of replacing the window content. This keeps
     * the base-layout views, such as the splash image and the ad container, that other methods
     * look up by id. contentView must have been set by initActivity first, or the cast and removal
     * fail. Every overload ends with updateAdBanner so the banner matches the new layout.
     */
    @Override
    public void setContentView(int layoutId) {

        LayoutInflater inflater = getLayoutInflater();
        ViewGroup container = (ViewGroup) contentView;
        container.removeAllViewsInLayout();
        inflater.inflate(layoutId, container, true);

        updateAdBanner();
    }

    /**
     * Same as the layout-id version, but adds a ready-made view. removeAllViews here requests a
     * layout pass, unlike removeAllViewsInLayout above.
     */
    @Override
    public void setContentView(View view) {
        ViewGroup container = (ViewGroup) contentView;
        container.removeAllViews();
        container.addView(view);
        updateAdBanner();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {

        ViewGroup container = (ViewGroup) contentView;
        container.removeAllViews();
        container.addView(view, params);
        updateAdBanner();

    }

    /**
     * Creates the purchase manager used for platform type 0
     */
    private void initPurchaseManager() {

        purchaseManager = new BillingHelper(this, getSettings(),
                new BillingHelper.BillingCallback() {

                    @Override
                    public void onUnavailable() {

                        // The dialog is not cancelable, so it stays up until onSetup dismisses it
                        // or the offline branch below cancels it.
                        progressDialog = new ProgressDialog(
                                ApplibBaseActivity.this);
                        progressDialog
                                .setMessage(getString(R.string.applib_alert_connecting_title));
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        if (hasNetwork())
                            purchaseManager.setup();
                        else {
                            progressDialog.cancel();
                            showNoConnectionDialog();
                        }
                    }

                    @Override
                    public void onSkuDetails(SkuDetails skuDetails) {

                        // Product ids are compared in the order adblock, premium, premium promo.
                        // Each match goes to its subclass hook with the same details; an id
                        // matching none of them is ignored.
                        if (skuDetails.getProductId().equals(
                                getSettings().getAdblockId()))
                            onRemoveAdsPurchase(skuDetails);

                        else if (skuDetails.getProductId().equals(
                                getSettings().getPremiumId()))
                            onPremiumPurchase(skuDetails);

                        else if (skuDetails.getProductId().equals(
                                getSettings().getPremiumPromoId()))
                            onPromoPurchase(skuDetails);

                    }

                    @Override
                    public void onEntitlement(String productId, boolean result) {

                        // Each entitlement result is stored through AppLibUtils before refreshAds
                        // rebuilds or removes the banner. Only a true result fires the follow-up
                        // hooks and the analytics event.
                        if (productId.equals(getSettings().getAdblockId())) {
                            AppLibUtils.setAdblockPurchased(getApplicationContext(),
                                    result);

                            refreshAds();

                            // For the adblock product, a true result also selects the
                            // MENU_PURCHASE entry through showShopItem.
                            if (result)
                                showShopItem();
                        } else if (productId.equals(getSettings().getPremiumId())) {
                            AppLibUtils.setPremiumPurchased(getApplicationContext(), 
                                    result);
                            
                            refreshAds();
                            
                            if (result) {
                                onPurchased();
                                if (isFeatureEnabled(FEATURE_ANALYTICS)) {
                                    AnalyticsTracker.getInstance((Context) ApplibBaseActivity.this).sendEvent("Premium", "PAID", "purchased", 1);
                                }
                            }
                        } else if (productId.equals(getSettings().getPremiumPromoId())) {
                            AppLibUtils.setPremiumPromoPurchased(getApplicationContext(), 
                                    result);

                            refreshAds();
                            if (result) {
                                onPromoPurchased();
                                if (isFeatureEnabled(FEATURE_ANALYTICS)) {
                                    AnalyticsTracker.getInstance((Context) ApplibBaseActivity.this).sendEvent("Premium", "PAID_PROMO", "purchased", 1);
                                }
                            }                           
                        }
                       
                    }

                    @Override
                    public void onSetup(boolean result) {
                        // Dismisses the connecting dialog whatever the result. progressDialog is
                        // non-null only after onUnavailable has built it.
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                });
    }

    /**
     * Reached through startPurchaseSync, from onStart and from the splash runnables. It repeats
     * setup() on the existing helper and does nothing before initPurchaseManager has run.
     */
    private void startPurchaseManager() {
        if (purchaseManager != null)
            purchaseManager.setup();

    }

    private void stopPurchaseManager() {
        if (purchaseManager != null)
            purchaseManager.dispose();

    }

    /**
     * Used by purchaseRemoveAds for TYPE_GOOGLE_PLAY; it calls onPause() and then purchaseBasic()
     * on the helper, in that order.
     */
    private void destroyPurchaseManager() {
        if (purchaseManager != null) {
            purchaseManager.onPause();
            purchaseManager.purchaseBasic();
        }
    }

    /**
     * Creates the TYPE_SAMSUNG client with the arguments (this, 0). It is called from
     * initPurchaseByType only when FEATURE_PREMIUM is on.
     */
    private void initBilling() {
        billingClient = com.c.a.a.a.b.a.a(this, 0);
    }

    /**
     * Restores an earlier adblock purchase on the TYPE_SAMSUNG path. The outer callback returns at
     * once when the restore flag is already set. Otherwise it passes the group id, 1, 15 and a
     * date range from minDate up to today, formatted as yyyyMMdd, to billingClient.a.
     */
    private void queryPurchases() {
        if (billingClient == null)
            return;

        billingClient.a(new com.c.a.a.a.c.c() {
            @Override
            public void a(int count) {

                // purchases are restored only once
                if (AppLibUtils
                        .isPurchaseRestored(getApplicationContext()))
                    return;

                String groupId = getGroupId();

                String minDate = "20130101";
                Date date = new Date();
                String maxDate = new SimpleDateFormat("yyyyMMdd",
                        Locale.getDefault()).format(date);

                billingClient.a(groupId, 1,
                        15, minDate, maxDate,
                        new com.c.a.a.a.c.a() {
                            @Override
                            public void a(com.c.a.a.a.d.b payload,
                                    ArrayList<com.c.a.a.a.d.c> items) {

                                String samsungItemId = getItemId();

                                // Items are scanned only when payload.a() returns 0. Any item
                                // whose a() equals getItemId() marks the adblock purchase and
                                // refreshes ads. The restore flag is then set even when no item
                                // matched, so later calls skip the query.
                                if (payload.a() == 0) {                                   
                                    for (com.c.a.a.a.d.c item : items) {
                                        if (item.a().equals(samsungItemId)) {
                                            AppLibUtils
                                                    .setAdblockPurchased(getApplicationContext(),
                                                            true);
                                            refreshAds();
                                        }
                                    }
                                    
                                    AppLibUtils
                                            .setPurchaseRestored(getApplicationContext(), true);
                                }
                            }
                        });

            }
        });

    }

    private void destroyBilling() {
        if (billingClient != null)
            billingClient.e();

    }

    /**
     * Buys the adblock item on the TYPE_SAMSUNG path. Nothing happens when billingClient is null
     * or either id is empty. Only a result whose payload.a() is 0 records the purchase and
     * refreshes the banner.
     */
    private void launchBuyFlow() {
        if (billingClient != null) {
            String groupId = getGroupId();
            String itemId = getItemId();

            Log.d("DUMP", "buying: \n groupID:" + groupId + " \nItemID:"
                    + itemId);
            if (!groupId.equals("") && !itemId.equals(""))
                billingClient.a(groupId, itemId, true,
                        new com.c.a.a.a.c.e() {
                            @Override
                            public void a(com.c.a.a.a.d.b payload,
                                    com.c.a.a.a.d.e item) {
                                
                                if (payload.a() == 0) {                                    
                                    AppLibUtils
                                            .setAdblockPurchased(getApplicationContext(),
                                                    true);
                                    refreshAds();
                                }
                            }

                        });
        }
    }

    /**
     * startUpdateService starts the A4U download service
     * 
     * @return true if the service was started (network available)
     */

    protected boolean startUpdateService() {

        // Starts A4UDownloader with the platform type as the APP_TYPE extra. When offline it
        // starts nothing and returns false; scheduleUpdateCheck records the run time after calling
        // it.
        if (AppLibUtils.isNetworkAvailable(this)) {
            Intent i = new Intent(ApplibBaseActivity.this, A4UDownloader.class)
                    .putExtra("APP_TYPE", getPlatformType());
            startService(i);
            return true;
        } else
            return false;

    }

    /**
     * Due when more than getRecomTimeout() milliseconds have passed since LAST_RECOM_GENERATION.
     * With the default 86400000 ms (24 h) and nothing stored (0), the first check is always due.
     * Always false when isRecomEnabled() is false.
     */
    private boolean isRecomDue() {
        return isRecomEnabled()
                && System.currentTimeMillis()
                        - getPreferences().getLong("LAST_RECOM_GENERATION", 0) > getRecomTimeout();
    }

    private long getRecomTimeout() {
        return getPreferences().getLong("AutoRecomTimeout", 86400000);
    }

    /**
     * Stores the generation time before starting RecomUpdater, so another check within the timeout
     * counts as not due even while the service is still running.
     */
    private void generateRecom() {

        getPreferences().edit()
                .putLong("LAST_RECOM_GENERATION", System.currentTimeMillis())
                .commit();

        startService(new Intent(ApplibBaseActivity.this, RecomUpdater.class));

    }

    /**
     * Delegates to initActivity with only the banner feature. initActivity calls Activity.onCreate
     * itself, hence the lint suppression. Subclasses wanting other features call an initActivity
     * overload instead of super.onCreate; calling both would run Activity.onCreate twice.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, FEATURE_AD_BANNER, CLIENT_GAMES_HELPER);
    }

    protected void setGameClientType(int type) {
        this.gameClientType = type;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        ConfigurationHelper.updateConfiguration(getApplication(), newConfig);
    }

 
    /**
     * Computed once and cached. The width is the full display width in pixels and the height is 90
     * dp converted with the display density; for example, density 2.0 gives 180 px.
     */
    private com.d.a.e getAdSize() {

        if (adSize == null) {

            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                int adViewHeight = (int) (90f * getResources()
                        .getDisplayMetrics().density);
                int adViewWidth = outMetrics.widthPixels;
                adSize = new com.d.a.e(adViewWidth, adViewHeight);
            } else {

                int adViewHeight = (int) (90f * getResources()
                        .getDisplayMetrics().density);
                int adViewWidth = outMetrics.widthPixels;
                adSize = new com.d.a.e(adViewWidth, adViewHeight);
            }
        }
        return adSize;
    }

    /**
     * Adds a Google AdView with SMART_BANNER size to the container. Its listener keeps adLoaded
     * and the house image in step with load results and forwards each event to adListener when one
     * is set. An exception from loadAd is swallowed and leaves the house image as it was.
     */
    private void addGoogleBanner(RelativeLayout adViewContainer, String adUnitId) {

        AdView adView = new AdView(this);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                if (adListener != null)
                    adListener.onAdClosed();
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adLoaded = false;
                logWarning("FAILED TO LOAD ADS: " + errorCode);

                // On failure the house image comes back, unless isBannerHidden() is true.
                if (adImageView != null && !isBannerHidden())
                    adImageView.setVisibility(View.VISIBLE);

                super.onAdFailedToLoad(errorCode);

                if (adListener != null)
                    adListener.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                if (adListener != null)
                    adListener.onAdLeftApplication();
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                adLoaded = true;

                if (adImageView != null)
                    adImageView.setVisibility(View.GONE);

                super.onAdLoaded();

                if (adListener != null)
                    adListener.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                if (adListener != null)
                    adListener.onAdOpened();
                super.onAdOpened();
            }
        });

        adViewContainer.addView(adView);

        try {
            adView.loadAd(buildBannerRequest());
        } catch (Exception e) {
        }
    }

    /**
     * Adds a com.d.a.a_2 view built with the publisher id and the cached getAdSize() value.
     */
    private void addVmBanner(RelativeLayout adViewContainer, String pubId) {
        adViewContainer.addView(new com.d.a.a_2(this, pubId, getAdSize()));
    }

    /**
     * Looks at the first child of ad_view_layout and calls the method matching its type. Any
     * exception, including one from a missing container, is printed and ignored.
     */
    private void resumeBannerAd() {
        try {
            RelativeLayout adViewContainer = (RelativeLayout) findViewById(R.id.ad_view_layout);

            if (adViewContainer.getChildCount() > 0) {
                if (adViewContainer.getChildAt(0) instanceof com.d.a.a_2)
                    ((com.d.a.a_2) adViewContainer.getChildAt(0)).a();
                else if (adViewContainer.getChildAt(0) instanceof AdView)
                    ((AdView) adViewContainer.getChildAt(0)).resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onPause when FEATURE_AD_BANNER is on. It follows resumeBannerAd but calls
     * pause() on an AdView child.
     */
    private void pauseBannerAd() {
        try {
            RelativeLayout adViewContainer = (RelativeLayout) findViewById(R.id.ad_view_layout);

            if (adViewContainer.getChildCount() > 0) {
                if (adViewContainer.getChildAt(0) instanceof com.d.a.a_2)
                    ((com.d.a.a_2) adViewContainer.getChildAt(0)).a();
                else if (adViewContainer.getChildAt(0) instanceof AdView)
                    ((AdView) adViewContainer.getChildAt(0)).pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * initiate app session called after the splash screen
     */
    private void initSession() {

        // Runs once per start: after the splash delay on launcher starts with a splash,
        // immediately on other starts. A ResourceIdProvider subclass has its music resource
        // registered first.
        if (this instanceof ResourceIdProvider)
            AppLibUtils.setMusicResource(((ResourceIdProvider) this).getResourceId());
        
        soundActive = true;

        if (this instanceof GameHelper.GameHelperListener) {

            if (gameHelper == null)
                getGameHelper();

            // The sign-in state that onStop saved under GooglePlusLoggedIN sets the value passed
            // to setConnectOnStart; it is false when nothing was saved.
            boolean wasLoggedIn = getSharedPreferences("APPLIB_PREFS",
                    MODE_PRIVATE).getBoolean("GooglePlusLoggedIN",
                    false);

            gameHelper.setConnectOnStart(wasLoggedIn);
            gameHelper.setup((GameHelper.GameHelperListener) this);

        }       

        if (isFeatureEnabled(FEATURE_PREMIUM))
            initPurchaseByType();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST");
        intentFilter.addAction("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK");
        intentFilter.addAction("com.rennenia.applib.activity.AlertActivity.A4UCLOSING");
        intentFilter.addAction("SHARE_SELECTED");
        intentFilter.addAction("RATE_US_CLICKED");
        intentFilter.addAction("a4u_config_updated");

        actionReceiver = new ActionReceiver();
        // From API level TIRAMISU the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // broadcasts from other apps do not reach it; older levels use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(actionReceiver, intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(actionReceiver, intentFilter);       
        // setupSideMenu needs the drawer layout from the base layout, which initActivity installs
        // before any path reaches this point.
        setupSideMenu();
    }

    /**
     * Loads the splash ad only when online and not ad-free; otherwise it clears splashDialog so
     * showSplashScreen takes its fallback branch. With showNow false the dialog is only stored for
     * a later showSplashScreen call. With showNow true it is shown as soon as AdLoader hands it
     * over.
     */
    private void loadSplashAd(final boolean showNow) {        
        if (hasNetwork() && !isAdsRemoved()) {
            AdLoader adLoader = new AdLoader(ApplibBaseActivity.this,
                    showNow) {
                @Override
                public void showDialog(AdDialog dialog, boolean showNow) {
                    splashDialog = dialog;
                    if (showNow)
                        showSplashScreen();
                }
            };

            adLoader.execute();
        } else
            splashDialog = null;

    }

    /**
     * Has two outcomes. With a stored dialog and ads still allowed, the dialog is shown and the
     * splash image stays until it is dismissed; the image is then hidden and scheduleUpdateCheck
     * runs. Otherwise the content is revealed, the splash image hidden and the update check
     * scheduled at once.
     */
    private void showSplashScreen() {
        if (splashDialog != null && !isAdsRemoved()) {
            splashDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    View splash = findViewById(R.id.splash_image);
                    if (splash != null) {
                        splash.clearAnimation();
                        splash.setVisibility(View.GONE);
                        scheduleUpdateCheck();
                    }

                }
            });

            // The dialog is not shown while the activity is finishing, and it is dropped only
            // after being shown.
            if (!isFinishing()) {
                splashDialog.show();
                splashDialog = null;
            }

            View splash = findViewById(R.id.splash_image);
            if (splash != null) {
                // Stops the animation and releases the drawable while the dialog covers the
                // screen; the image view itself is hidden only in onDismiss.
                splash.clearAnimation();
                ((ImageView) splash).setImageDrawable(null);
            }

        } else {
            
            contentView.setVisibility(View.VISIBLE);

            View splash = findViewById(R.id.splash_image);
            if (splash != null) {
                splash.clearAnimation();
                splash.setVisibility(View.GONE);
            }
            scheduleUpdateCheck();
        }

    }

    /**
     * Runs 500 ms later on handler. The A4U part needs FEATURE_A4U and a platform type below 2. It
     * starts the service when a4uUptime is older than UpdateDelay (default 8640000 ms, that is 2.4
     * h) and the network is up, then stores the current time. A stored 0 makes the first run due.
     */
    private void scheduleUpdateCheck() {

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (isFeatureEnabled(FEATURE_A4U) && getPlatformType() < 2) {
                    long lastTime = AppLibUtils.getPreferences(
                            ApplibBaseActivity.this)
                            .getLong("a4uUptime", 0);

                    if (System.currentTimeMillis() - lastTime > getPreferences()
                            .getLong("UpdateDelay", 8640000L)
                            && hasNetwork()) {

                        startUpdateService();

                        SharedPreferences.Editor prefs = AppLibUtils
                                .getPreferences(ApplibBaseActivity.this).edit();
                        prefs.putLong("a4uUptime",
                                System.currentTimeMillis());
                        prefs.apply();

                    }
                }

                // Recom generation is checked on the same run, independently of the A4U branch.
                if (isRecomEnabled() && hasNetwork() && isRecomDue()) {
                    generateRecom();
                }

            }
        }, 500);

    }

    /**
     * The shorter overloads fill in CLIENT_GAMES_HELPER and then the current defaultFeatures
     * field, which is 0 until a four-argument call sets it.
     */
    protected void initActivity(Bundle savedInstanceState, int featureMask) {
        initActivity(savedInstanceState, featureMask, CLIENT_GAMES_HELPER);
    }

    protected void initActivity(Bundle savedInstanceState, int featureMask, int type) {
        initActivity(savedInstanceState, featureMask, type, defaultFeatures);
    }

    /**
     * Must run once, as the subclass's onCreate. It calls Activity.onCreate and installs
     * splash_exa through super.setContentView, bypassing the override. It also sets contentView
     * before any subclass setContentView call. The Handler and features are ready before any
     * branch posts work.
     */
    protected void initActivity(Bundle savedInstanceState, int featureMask, int type,
            int defaultFeatures) {

        super.onCreate(savedInstanceState);
        backEnabled = false;
        this.featureMask = featureMask;
        this.defaultFeatures = defaultFeatures;
        
        handler = new Handler();
        features = getPreferences().getInt("Feat", this.defaultFeatures);

        setGameClientType(type);
        appConfig = AppConfig.getInstance(getApplicationContext());
        super.setContentView(R.layout.splash_exa);
        contentView = findViewById(R.id.applib_activity_content);

        // Only launcher starts show the splash. With a splash ad: fade-in, then at 600 ms load the
        // ad without showing it and start the session and purchase sync, and at 3000 ms call
        // showSplashScreen. Without one: an animation whose end schedules the update check, with
        // the session starting at 300 ms. Both reveal the content and enable back at 3700 ms.
        if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {

            if (isSplashEnabled()) {
                if (isSplashAdEnabled()) {

                    AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                    alphaAnimation.setDuration(300);
                    alphaAnimation.setFillAfter(true);
                    findViewById(R.id.splash_image)
                                .startAnimation(alphaAnimation);

                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            loadSplashAd(false);
                            initSession();
                            startPurchaseSync();

                        }
                    }, 600);
                    
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            showSplashScreen();
                        }
                    }, 3000);


                } else {

                    AnimationSet aniSet = (AnimationSet) AnimationUtils
                            .loadAnimation(getApplicationContext(),
                                    R.anim.splash_animation);

                    aniSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            scheduleUpdateCheck();

                        }                      
                    });

                    findViewById(R.id.splash_image).startAnimation(aniSet);

                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            initSession();
                            startPurchaseSync();

                        }
                    }, 300);

                } // end else

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        contentView.setVisibility(View.VISIBLE);
                        backEnabled = true;
                    }
                }, 3700);
            } else {
                // Launcher start without a splash: an enabled splash ad shows as soon as it loads;
                // otherwise the update check is deferred to onPostResume. Either way the content
                // is shown and the session started immediately.
                if (isSplashAdEnabled())
                    loadSplashAd(true);
                else
                    deferredSetup = true;

                contentView.setVisibility(View.VISIBLE);
                initSession();
                backEnabled = true;
            }

        } // else run UI straightaway if started from a non-launcher intent
        else {

            // Any other start skips the splash entirely and defers the update check to
            // onPostResume.
            contentView.setVisibility(View.VISIBLE);
            initSession();
            backEnabled = true;
            deferredSetup = true;
        }
    
        // Sent on every initActivity when FEATURE_ANALYTICS is set, regardless of the analytics
        // preference that onStart checks.
        if(isFeatureEnabled(FEATURE_ANALYTICS)) {
           AnalyticsTracker.getInstance(this).sendEvent("Premium", "Enter", "Entered", 1);
        }
        
    }

    /**
     * Pausing stops music only while soundActive is true; openAboutDialog, showNoConnectionDialog
     * and the banner click listener clear that flag first.
     */
    @Override
    protected void onPause() {
        if (isFeatureEnabled(FEATURE_AD_BANNER))
            pauseBannerAd();

        if (soundActive) {
            AppLibUtils.stopMusic();
            logDebug("onStop - Sound");
        }

        super.onPause();
    }

    

    /**
     * The deferred update check runs only once per time the flag is set, after the activity has
     * fully resumed.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (deferredSetup) {
            deferredSetup = false;
            scheduleUpdateCheck();
        }

    }

    /**
     * onDestroy unregisters the receiver and releases the interstitial
     */
    @Override
    protected void onDestroy() {

        if (actionReceiver != null)
            unregisterReceiver(actionReceiver);

        // Same music rule as onPause and onStop: music stops only while soundActive is true.
        if (soundActive)
            AppLibUtils.stopMusic();

        if (interstitialManager != null) {
            interstitialManager.e();
        }

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // A restart after onStop sets soundActive again, so the music handling works even after a
        // dialog cleared it.
        soundActive = true;
        super.onRestart();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // run() is called directly, so the Runnable executes on this thread and its Handler
        // belongs to the main looper. The +1 search over the whole decor view then runs 1000 ms
        // later on the main thread.
        if (isFeatureEnabled(FEATURE_GOOGLE_PLUS)) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!enableGooglePlusButton(
                                    getRootView(),
                                    AppLibUtils
                                            .isPlusOneButtonEnabled(ApplibBaseActivity.this)))
                                AppConfig
                                        .logWarning("Google PlusOneButton not found in layout");
                        }
                    }, 1000);
                }
            }).run();

        }

        // Init ads
        if (isFeatureEnabled(FEATURE_AD_BANNER)) {            
            resumeBannerAd();
        }

        // Music starts here only when the window already has focus; otherwise onWindowFocusChanged
        // starts it when focus arrives. Only ResourceIdProvider subclasses supply a track.
        if (windowFocused && !AppLibUtils.isMusicMuted(this)) {
            if (this instanceof ResourceIdProvider)
                AppLibUtils.playMusic(this,
                        ((ResourceIdProvider) this).getResourceId());
        }

        soundActive = true;
    }

    /**
     * Purchase sync, game helper start and analytics tracking happen before super.onStart.
     * features is reread after it, so a "Feat" value written while stopped takes effect. The recom
     * action report needs both the recom bits and a network.
     */
    @Override
    protected void onStart() {

        if (isFeatureEnabled(FEATURE_PREMIUM))
            startPurchaseSync();

        if (gameHelper != null) {
            gameHelper.onStart(this);
        }

        soundActive = true;

        if (AppLibUtils.isAnalyticsEnabled(this, true)) {
            analytics = AnalyticsTracker.getInstance(this);
            analytics.trackActivity(this);
        }

        super.onStart();

        features = getPreferences().getInt("Feat", defaultFeatures);

        if (isRecomEnabled() && hasNetwork()) {
            new ActionReportTask(this).reportActions();
        }
    }

    @Override
    protected void onStop() {

        // Mirrors onStart. It stops purchase sync and, if allowed, the music, then saves the
        // helper's sign-in state for the next initSession before calling the helper's onStop.
        if (isFeatureEnabled(FEATURE_PREMIUM))
            stopPurchaseSync();

        if (soundActive) {
            AppLibUtils.stopMusic();
            logDebug("onStop - Sound");
        }

        if (gameHelper != null) {

            SharedPreferences preferences = getSharedPreferences(
                    "APPLIB_PREFS", MODE_PRIVATE);

            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean("GooglePlusLoggedIN",
                    gameHelper.isSignedIn());
            preferencesEditor.apply();

            gameHelper.onStop();

        }

        // Sends one TurnedOFF event when analytics was active at onStart but has been disabled
        // since.
        if (analytics != null && !AppLibUtils.isAnalyticsEnabled(this, true)) {
            analytics.sendEvent("ui_action",
                    "AnalyticsOFF", "TurnedOFF", 0);
        }

        super.onStop();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // The flag is stored before the music check, so a later onResume sees the latest value.
        windowFocused = hasFocus;

        if (windowFocused && !AppLibUtils.isMusicMuted(this)) {

            if (this instanceof ResourceIdProvider)
                AppLibUtils.playMusic(getApplicationContext(),
                        ((ResourceIdProvider) this).getResourceId());

        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Ad provider and unit id of the banner
     **/

    protected AdProvider getAdConfig() {
        // Without appConfig the fallback is provider "AM" with unit "0" and the current adTimeout.
        // refreshAds and loadInterstitialWithTimeout compare provider with "VM" to pick which ad
        // code runs.
        return appConfig == null ? new AdProvider("AM", "BN", "0", adTimeout) : appConfig.getAdmobBannerUnit();
    }

    protected AdProvider getInterstitialConfig() {
        return appConfig == null ? new AdProvider("AM", "IN", "0", adTimeout) : appConfig.getInterstitialUnit();
    }

    protected int getBannerImage() {
        return appConfig == null ? R.drawable.banner : appConfig.getBannerResId();
    }

    protected String getMarketUrl() {
        return appConfig == null ? getString(R.string.applib_exa_marketlink) : appConfig.getStoreName();
    }

    protected String getMarketLink() {
        return appConfig == null ? getString(R.string.applib_exa_marketlink) : appConfig.getAppMarketLink();
    }
    
    /**
     * Without appConfig these ids are empty, which makes launchBuyFlow skip the purchase;
     * queryPurchases uses them without that check.
     */
    protected String getGroupId() {
        return appConfig == null ? "" : appConfig.getSamsungAdblockGroupId();
    }
    
    protected String getItemId() {
        return appConfig == null ? "" : appConfig.getSamsungAdblockItemId();
    }
    

    protected String getAppTitle() {
        return appConfig == null ? "Sample Developer" : appConfig.getAppLabel();
    }

    /**
     * getSupportEmail provides the developer email
     * 
     * @return email address of provider
     */
    protected String getSupportEmail() {
        return appConfig == null ? "support@developer.example" : appConfig
                .getDeveloperEmail();
    }

    protected String getGooglePlayLink() {
        return appConfig == null ? "nolink" : appConfig.getGooglePlayLink();

    }
    
    protected String getGooglePlusLink() {
        return getString(R.string.applib_exa_gplink);
    }

    protected String getSamsungAppsLink() {
        return appConfig == null ? "nolink" : appConfig.getSamsungAppsLink();
    }

    protected String getWindowsPhoneLink() {
        return appConfig == null ? "nolink" : appConfig.getWinPhoneLink();
    }


    protected String getAppStoreLink() {
        return appConfig == null ? "nolink" : appConfig.getAppStoreLink();
    }
    
    protected String getGooglePlusId() {
        return appConfig == null ? getString(R.string.applib_exa_gplink) : appConfig.getShareLink();
    }
   
    
    /**
     * Has no null check, so appConfig must have been set by initActivity before
     * initPurchaseManager or the BillingHelper callbacks call this.
     */
    public BillingProvider getSettings() {
        return appConfig.getBillingConfig();
    }

    /**
     * initPurchaseByType inits the purchase manager based on the platform type
     */

    protected void initPurchaseByType() {

        // Only the two known store types create a billing object. Any other type leaves both null,
        // so the later start, stop and purchase calls do nothing.
        switch (getPlatformType()) {
        case TYPE_GOOGLE_PLAY:
            initPurchaseManager();
            break;
        case TYPE_SAMSUNG:
            initBilling();
            break;

        default:
            break;
        }
    }

    /**
     * isBannerHidden returns false by default, override it to hide the banner
     * image
     */

    protected boolean isBannerHidden() {
        return false;
    }

    /**
     * Whether the screen keeps the background sound; subclasses override it.
     */
    protected boolean isBackgroundSoundEnabled() {
        return true;
    }

    

    /**
     * Offline, no sync is attempted. Online, TYPE_GOOGLE_PLAY repeats the helper setup and
     * TYPE_SAMSUNG runs the one-time restore query.
     */
    protected void startPurchaseSync() {
        if (hasNetwork()) {
            switch (getPlatformType()) {
            case TYPE_GOOGLE_PLAY:
                startPurchaseManager();
                break;
            case TYPE_SAMSUNG:
                queryPurchases();
                break;

            default:
                break;
            }
        }
    }

    protected void stopPurchaseSync() {

        // Runs whether or not the network is up. The TYPE_SAMSUNG branch calls e() on the client
        // but keeps the reference.
        switch (getPlatformType()) {
        case TYPE_GOOGLE_PLAY:
            stopPurchaseManager();
            break;
        case TYPE_SAMSUNG:
            destroyBilling();
            break;

        default:
            break;
        }

    }

    /**
     * purchaseRemoveAds initiates the purchase process on user click
     */

    protected void purchaseRemoveAds() {

        // Offline goes straight to showNoConnectionDialog. An ad-free app only gets the "already
        // purchased" dialog.
        if (!hasNetwork())
            showNoConnectionDialog();
        else if (AppLibUtils.isAdFree(getApplicationContext())) {

            // Shown instead of starting a purchase when AppLibUtils.isAdFree reports the app as
            // ad-free.
            AlertDialog alertDialog = new AlertDialog.Builder(
                    ApplibBaseActivity.this).create();
            alertDialog.setTitle(R.string.applib_billing_already_purchased_title);
            alertDialog.setMessage(getResources().getString(
                    R.string.applib_billing_already_purchased_message));
            alertDialog.show();
        } else {
            // With a network and no ad-free state, TYPE_GOOGLE_PLAY goes through
            // destroyPurchaseManager and TYPE_SAMSUNG through launchBuyFlow.
            switch (getPlatformType()) {
            case TYPE_GOOGLE_PLAY:
                destroyPurchaseManager();
                break;
            case TYPE_SAMSUNG:
                launchBuyFlow();
                break;

            default:
                break;
            }

        }
    }

    protected void onPurchased() {}

    protected void onPromoPurchased() {}

    /**
     * showShopItem selects the remove ads item of the side menu
     */
    protected void showShopItem() {
        selectMenuItem(MENU_PURCHASE);
    }

    protected void onFacebookOpenedPlaceholder() {}

    /**
     * refreshAds checks whether ads are enabled and not removed
     */
    protected void refreshAds() {

        // Rebuilds the banner area. The house image is refreshed from getBannerImage(). Unless ads
        // are removed or suppressed, a network banner matching getAdConfig().provider is placed in
        // ad_view_layout. A container already holding a banner of the right kind is left alone, so
        // repeated calls do not reload it.
        if (isFeatureEnabled(FEATURE_AD_BANNER)) {

            RelativeLayout adViewContainer = (RelativeLayout) findViewById(R.id.ad_view_layout);
            adImageView = (ImageView) findViewById(R.id.ad_image_exa);

            if (adImageView != null) {
                adImageView.setImageResource(getBannerImage());
            }           

            if (!isAdsRemoved() && !adsSuppressed) {

                AdProvider adProvider = getAdConfig();

                if (adViewContainer != null) {

                    // The else below belongs to the inner if. For "VM", an empty container gets a
                    // VM banner, a container holding an AdView is swapped, and any other child is
                    // kept. The Google branch does the same with the roles reversed.
                    if (adProvider.provider.equals("VM"))                   
                        if (adViewContainer.getChildCount() > 0) {
                            if (adViewContainer.getChildAt(0) instanceof AdView) {
                                adViewContainer.removeAllViews();
                                addVmBanner(adViewContainer, adProvider.pubId);
                            }
                        } else
                            addVmBanner(adViewContainer, adProvider.pubId);
                    
                    else if (adViewContainer.getChildCount() > 0) {
                            if (adViewContainer.getChildAt(0) instanceof com.d.a.a_2) {
                                adViewContainer.removeAllViews();
                                addGoogleBanner(adViewContainer, adProvider.pubId);

                            }
                        } else {
                            addGoogleBanner(adViewContainer, adProvider.pubId);
                        }
                }
                
                if (adImageView != null)
                    adImageView.setOnClickListener(createBannerClickListener());
            } else {
                // When ad-free or suppressed, every banner view is removed and the house image
                // hidden.
                if (adViewContainer != null && adViewContainer.getChildCount() > 0)
                    adViewContainer.removeAllViews();

                if (adImageView != null)
                    adImageView.setVisibility(View.GONE);
            }

            // isBannerHidden() overrides the branches above and hides the house image in every
            // case.
            if (isBannerHidden() && adImageView != null)
                adImageView.setVisibility(View.GONE);

        }

    }

    /**
     * Banner and interstitial requests both default to this plain request; subclasses can override
     * either builder on its own.
     */
    protected AdRequest buildRequest() {

        return new AdRequest.Builder().build();
    }

    protected AdRequest buildBannerRequest() {

        return buildRequest();
    }

    protected AdRequest buildInterstitialRequest() {
        return buildRequest();
    }

    /**
     * openOtherApps opens the publisher's other apps
     */

    protected void openOtherApps() {

        // Opens getMarketUrl() when online. If starting the activity fails, the error is shown in
        // a non-cancelable dialog.
        if (AppLibUtils.isNetworkAvailable(getApplicationContext())) {
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri
                    .parse(getMarketUrl()));

            try {
                startActivity(intent);
            } catch (Exception e) {

                String message = "" + e.getMessage();
                if (message.contains("samsungapps"))
                    message = getString(R.string.other_apps_failed_samsung);

                else if (message.contains("amzn://"))
                    message = getString(R.string.other_apps_failed_amazon);

                else
                    message = getString(R.string.other_apps_failed_gplay);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(message)
                        .setTitle(R.string.other_apps_failed_title)
                        .setNeutralButton("OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();

                                    }

                                });

                builder.setCancelable(false);
                builder.show();
            }
        } else
            AppLibUtils.showNoConnectionDialog(this);

    }

    /**
     * isAdsRemoved checks if Ads are disabled
     * 
     * @return true if ads were removed
     */
    protected boolean isAdsRemoved() {

        // isAdsRemoved drives refreshAds, updateAdBanner, loadSplashAd, showSplashScreen and the
        // feature checks. purchaseRemoveAds, buildMenuItems and loadInterstitialWithTimeout call
        // AppLibUtils.isAdFree directly, so overriding this method does not change them.
        return AppLibUtils.isAdFree(getApplicationContext());
    }

    protected void shareApp() {

        String subject = getAppName();

        // Passes the app label as the subject, together with the market link, the Google Play link
        // and the support email, to AppLibUtils.shareApp.
        AppLibUtils.shareApp(this, subject, getMarketLink(), getGooglePlayLink(),
                getSupportEmail());
    }

    /**
     * getAppName
     * 
     * @return label of the application
     */

    public String getAppName() {

        // Uses the label resource when the manifest gives one (labelRes not 0); otherwise it uses
        // the plain label text.
        ApplicationInfo applicationInfo = getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString()
                : getString(stringId);
    }

    protected void openAboutDialog() {

        // Clears soundActive before showing the dialog, which keeps onPause and onStop from
        // stopping the music, and passes the title and four store links.
        soundActive = false;
        AppLibUtils
                .showAboutDialog(this, getAppTitle(), getGooglePlayLink(),
                        getSamsungAppsLink(), getAppStoreLink(), getWindowsPhoneLink());

    }

    /**
     * Mutes the pause/stop music handling and shows the no-connection dialog.
     */
    protected void showNoConnectionDialog() {

        soundActive = false;
        AppLibUtils.showNoConnectionDialog(this);

    }

    /**
     * show loader dialog used instead of infinite ProgressBar
     **/
    protected void showLoaderDialog() {

        // A new transparent full-screen dialog is built only when none exists or the previous one
        // is no longer showing, so overlapping requests share one loader.
        if (loaderDialog == null || (!loaderDialog.isShowing())) {

            loaderDialog = new Dialog(this,
                    android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            loaderDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            loaderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loaderDialog.setCancelable(false);
            loaderDialog.setContentView(R.layout.loader_layout);
            loaderDialog.show();
        }

    }

    protected void hideLoaderDialog() {
        // Errors from dismiss are swallowed, and the reference is cleared either way.
        if (loaderDialog != null) {
            if (loaderDialog.isShowing()) {
                try {
                    loaderDialog.dismiss();

                } catch (Exception e) {
                }
            }

            loaderDialog = null;
        }
    }

    /**
     * getPreferences returns the Applib shared preferences
     */
    protected SharedPreferences getPreferences() {

        // Fetches AppLibUtils.getPreferences once and caches it. If that call returns null, null
        // is returned and the lookup repeats on the next call.
        return preferences == null ? ((preferences = AppLibUtils
                .getPreferences(getApplicationContext())) == null ? null : preferences)
                : preferences;
    }

    protected View getRootView() {
        return getWindow().getDecorView();

    }

    protected boolean isFeatureEnabled(int feature) {
        // Every bit of the argument must be set. For example, isFeatureEnabled(FEATURE_AD_BANNER |
        // FEATURE_PREMIUM), which is 5, is true only when featureMask has both bit 1 and bit 4.
        return (featureMask & feature) == feature;
    }

    protected void selectMenuItem(int index) {
        if (sideMenuAdapter != null)
            sideMenuAdapter.selectItem(index);
    }

    protected static void logWarning(String mess) {
        Log.w("Applib BaseActivity ", "AppLib Warning: " + mess);
    }

    /**
     * loadInterstitialWithTimeout loads and shows an interstitial unless ads
     * were removed or there is no network
     * 
     * @return true if the request was started
     */
    protected boolean loadInterstitialWithTimeout(boolean showLoader,    
            final AdListener listener, long timeout) {

        // Returns false and does nothing when ad-free or offline. Otherwise the timeout runnable
        // is posted first, then adRequestStart and adLoadFinished are reset, and the
        // provider-specific load is posted to run after this method returns. Example with timeout
        // 5000: an ad loaded at 3000 ms is shown; at 5000 ms the loader is hidden and, if nothing
        // arrived, the listener gets 7864.
        if (!AppLibUtils.isAdFree(getApplicationContext())) {
            if (hasNetwork()) {

                // adTimeout is shared: a later request with another timeout changes the limit that
                // callbacks of an earlier request compare against.
                adTimeout = timeout;
                Handler timeouthandler = new Handler();
                timeouthandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        hideLoaderDialog();
                        if (listener != null && !adLoadFinished)
                            listener.onAdFailedToLoad(7864);

                    }
                }, timeout);

                if (showLoader) {
                    showLoaderDialog();
                }

                adRequestStart = System.currentTimeMillis();
                adLoadFinished = false;

                new Handler().post(new Runnable() {

                    @Override
                    public void run() {

                        AdProvider adProvider = getInterstitialConfig();

                        if (adProvider.provider.equals("VM")) {
                            loadVmInterstitial(adProvider.pubId, listener);
                        } else {
                            loadGoogleInterstitial(adProvider.pubId, listener);
                        }

                    }
                });

              return true;
            }
        }
        
        return false;

    }

    /**
     * Offline, it reports 8960 to adListener and sets up the house image with its click listener,
     * hidden when ads are removed or the banner is hidden. Online, it defers to refreshAds.
     */
    protected void updateAdBanner() {

        if (isFeatureEnabled(FEATURE_AD_BANNER)) {

            if (!hasNetwork()) {

                if (adListener != null)
                    adListener.onAdFailedToLoad(8960);

                adImageView = (ImageView) findViewById(R.id.ad_image_exa);

                if (adImageView != null) {
                    adImageView.setImageResource(getBannerImage());

                    if (isAdsRemoved() || isBannerHidden())
                        adImageView.setVisibility(View.GONE);

                    adImageView.setOnClickListener(createBannerClickListener());
                }
            } else {
                refreshAds();
            }

        }
    }

    /**
     * Each call replaces interstitialAd. Callbacks count only within adTimeout of adRequestStart.
     * A late load is not shown and goes to the failure branch, which ignores late results because
     * the timeout runnable has already reported.
     */
    private void loadGoogleInterstitial(String interstitialId, final AdListener listener) {

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitialId);

        AdRequest adRequest = buildInterstitialRequest();

        // Set the adListener here BEFORE calling loadAd(adRequest)
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {

                // Closing, leaving the app and failure all hide the loader; closing and leaving
                // forward to the listener without any time check.
                logWarning("Interstitial Closed");

                if (listener != null)
                    listener.onAdClosed();

                hideLoaderDialog();
            }

            @Override
            public void onAdFailedToLoad(int errorcode) {

               if(System.currentTimeMillis() - adRequestStart < adTimeout) {
                   adLoadFinished = true;
                   logWarning("Interstitial Failed To Load ErrocCode:" +  errorcode);
                   
                   if(listener != null)
                    listener.onAdFailedToLoad(errorcode);


                 hideLoaderDialog();
               }
            }

            @Override
            public void onAdLeftApplication() {

                logWarning("Interstitial Left Application");

                if(listener != null)
                   listener.onAdLeftApplication();
                
                hideLoaderDialog();
            }

            @Override
            public void onAdLoaded() {

                // adLoadFinished is set before the time check, so a load inside the limit stops
                // the pending timeout runnable from also reporting 7864.
                adLoadFinished = true;
                if(System.currentTimeMillis() - adRequestStart < adTimeout) {
                    interstitialAd.show();
                    
                    if(listener != null)
                        listener.onAdLoaded();

                } else {                    
                    Log.w("Ads Failed", "timeout: " + adTimeout);
                    onAdFailedToLoad(7864);
                    
                }
                
            }

        });

        interstitialAd.loadAd(adRequest);
    }


    private void loadVmInterstitial(String interstitialID, final AdListener listener) {
        
        
        // Builds a com.d.a.b.b with the id, a callback with success and failure a(...) methods,
        // and three false flags, then calls a() on it. A failure inside the time limit is reported
        // to the listener as 5555.
        interstitialManager = new com.d.a.b.b(this, interstitialID,
                new com.d.a.b.c() {

            @Override
            public void a(com.d.a.b.b preloadedAd) {

                    adLoadFinished = true;
                    
                    // Same timeout rule as the Google path: the preloaded ad is passed to d() only
                    // inside adTimeout. Past that, the timeout runnable has already reported
                    // failure code 7864 to the listener.
                    if(System.currentTimeMillis() - adRequestStart < adTimeout) {
                        preloadedAd.d();
                       if(listener != null)
                           listener.onAdLoaded();
                     
                     hideLoaderDialog();

                        
                    } else {
                        
                        Log.w("Ads Failed", "timeout: " + adTimeout);                       

                        hideLoaderDialog();

                        
                    }
                
            }

            @Override
            public void a(com.d.a.b.b preloadedAd, com.d.a.b.a error) {

                // A failure after adTimeout is ignored here; the timeout runnable has already
                // hidden the loader.
                if(System.currentTimeMillis() - adRequestStart < adTimeout) {   
                    adLoadFinished = true;
                    logWarning("Interstitial Failed To Load ErrocCode:" +  error.name());
                       
                    if(listener != null)
                            listener.onAdFailedToLoad(5555);
    
                        hideLoaderDialog();
                }


            }
        }, false, false, false);

        interstitialManager.a();
        
    }

    /**
     * logDebug logs debug messages when logging is enabled
     * 
     * @param mess
     */

    protected void logDebug(String mess) {
        if (loggingEnabled)
            Log.d("Applib BaseActivity ", mess);

    }

    protected void onPlusOneResult(int requestCode, boolean resultOk) {
        
    }

    /**
     * showToast Shortcut for showing toast with given length
     */

    protected void showToast(String mess, int length) {
        Toast.makeText(this, mess, length).show();
    }

    /**
     * onActivityResult forwards results to the +1 callback, the GameHelper
     * and the purchase manager
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode,
            Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);


        // Results of the two +1 request codes are forwarded with their request code. "resultOk"
        // is true only for RESULT_OK.
        if (requestCode == REQUEST_PLUS_ONE || requestCode == REQUEST_PLUS_ONE_UNDO) {
            // onPlusOneResult receives the original request code, so it can tell the +1 result
            // from the undo result.
            onPlusOneResult(
                    requestCode,
                    responseCode == RESULT_OK);
        }
        
        // The game helper sees every result, whatever its request code.
        if (gameHelper != null)
            gameHelper.onActivityResult(requestCode, responseCode, intent);

        // The purchase helper receives results only on TYPE_GOOGLE_PLAY and only with a non-null
        // intent.
        if (getPlatformType() == TYPE_GOOGLE_PLAY) {
            if (purchaseManager != null && intent != null)
                purchaseManager.handleActivityResult(requestCode, responseCode,
                    intent);
         }

    }

    
    /**
     * shouldConfirmBackPress Subclasses can return true to ask the user to
     * press back again before leaving
     * 
     * @return should user be asked for pressing back again
     */
    protected boolean shouldConfirmBackPress() {
        return false;
    }

    private boolean shouldConfirmExit() {
        // The exit dialog needs FEATURE_EXIT_DIALOG in featureMask, plus billing bit 2 in features
        // with ads not removed.
        return isFeatureEnabled(FEATURE_EXIT_DIALOG) && isBillingEnabled();
    }

    @Override
    public void onBackPressed() {

        // Checks run in order: an open drawer is closed, then the exit ad dialog is shown (it
        // finishes the activity when its ad closes), then the optional double-press toast; only
        // the last fallback leaves through super. Example: the first press toasts, a second press
        // 1500 ms later exits, but one 2500 ms later toasts again.
        if (backEnabled) {

            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
                closeSideMenu();
            } else if (shouldConfirmExit()) {
                new com.rennenia.applib.dialog.AdDialog(this) {
                    @Override
                    public void onAdClosed() {
                        ApplibBaseActivity.this.finish();
                    }
                }.show();

            } else if (shouldConfirmBackPress()
                    && (System.currentTimeMillis() - lastBackPressTime) >= BACK_PRESS_TIME) {
                lastBackPressTime = System.currentTimeMillis();
                showToast(getString(R.string.back_press_again), Toast.LENGTH_SHORT);
            } else
                super.onBackPressed();
        }
    }

    /**
     * Each check pairs a featureMask flag with a bit of features: recom uses bit 1, splash bit 8,
     * game helper bit 64. Billing (bit 2) and banner (bit 4) also require ads not removed, and the
     * splash ad needs FEATURE_SPLASH_AD plus the banner check.
     */
    protected final boolean isRecomEnabled() {
        return isFeatureEnabled(FEATURE_RECOM) &&
                (features & 1) == 1;
    }

    protected final boolean isSplashEnabled() {
        return isFeatureEnabled(FEATURE_SPLASH) &&
                (features & 8) == 8;
    }

    protected final boolean isBillingEnabled() {
        return (features & 2) == 2
                && !isAdsRemoved();
    }

    private boolean isBannerFeatureEnabled() {
        return (features & 4) == 4 && !isAdsRemoved();
    }

    private boolean isSplashAdEnabled()  {
        return isFeatureEnabled(FEATURE_SPLASH_AD) && isBannerFeatureEnabled();
    }

    protected final boolean isGameHelperEnabled()  {
        return isFeatureEnabled(FEATURE_GAME_HELPER) && (features & 64) == 64;
    }
    
    /// SIDE MENU SUPPORT ///
    
    protected void setupSideMenu() {
        
        // drawerLayout is looked up in every case, so the layout must contain it. With
        // FEATURE_SIDE_MENU off, the drawer is locked closed and nothing else is built.
        drawerLayout = (DrawerLayout) findViewById(R.id.applib_drawer_layout);

        if (isFeatureEnabled(FEATURE_SIDE_MENU))
        {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
           
            ListView drawerListView = (ListView) findViewById(R.id.applib_sidemenu_list);

            portalsView = findViewById(R.id.applib_listview_portals);

            // A layout without applib_listview_portals gets the portals layout inflated and added
            // as a list footer.
            if (portalsView == null) {

                portalsView = getLayoutInflater().inflate(
                        R.layout.applib_portals_layout, drawerListView, false);
                drawerListView.addFooterView(portalsView);
            }

            if (portalsView != null) {
                View facebookButton = findViewById(R.id.button_facebook);
                
                if( facebookButton != null)
                    facebookButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openFacebook();
                        }
                    });
            }
            
            // The header is inflated only while headerHolder is null, and addHeaderView is skipped
            // when the list already has a header.
            if (headerHolder == null) {
                View header = getLayoutInflater().inflate(R.layout.applib_title_element, drawerListView, false);
                if (header != null) {
                    headerHolder = new HeaderHolder();
                    headerHolder.container = header.findViewById(R.id.applib_sidemenu_header_container);
                    headerHolder.title = (TextView) header.findViewById(R.id.applib_sidemenu_header_text);
                    headerHolder.icon = (ImageView) header.findViewById(R.id.applib_sidemenu_header_img);
                }
                if (drawerListView.getHeaderViewsCount() == 0)
                    drawerListView.addHeaderView(header);
            }

            HeaderInfo info = buildHeaderInfo();
            if (info != null) {
                bindHeader(info);
            }           

            // The adapter is rebuilt from buildMenuItems on every call. Each selection runs the
            // default handling first and then handleMenuAction, which closes the drawer.
            sideMenuAdapter = new AbstractMenuAdapter(this, buildMenuItems()) {
                @Override
                public void onItemSelected(int position) {
                    super.onItemSelected(position);
                    handleMenuAction(position);
                }
            };

            drawerListView.setAdapter(sideMenuAdapter);

        } else
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        
    }
    
    /**
     * buildMenuItems builds the side menu entries; SparseArray allows
     * subclasses to remove entries
     */  
    protected SparseArray<MenuItem> buildMenuItems() {

        // Settings is the only entry with a visible counter. The remove-ads entry is added only
        // with FEATURE_PREMIUM and while not ad-free, so a list built after the purchase omits it.
        SparseArray<MenuItem> items = new SparseArray<MenuItem>();

        items.put(
                MENU_SETTINGS,
                createMenuItem(R.drawable.applib_ic_settings,
                        R.string.applib_sidemenu_settings_button, true));

        if (isFeatureEnabled(FEATURE_PREMIUM) && !AppLibUtils.isAdFree(this))
            items.put(MENU_PURCHASE,
                    createMenuItem(R.drawable.applib_ic_shop,
                            R.string.applib_sidemenu_remove_ads_button));

        items.put(
                MENU_SHARE_OTHER_APPS,
                createMenuItem(R.drawable.applib_ic_other_apps,
                        R.string.applib_sidemenu_otherapps_button));

        items.put(
                MENU_SHARE,
                createMenuItem(R.drawable.applib_ic_share_menu,
                        R.string.applib_sidemenu_share_button));

        items.put(
                MENU_ABOUT,
                createMenuItem(R.drawable.applib_ic_about_us,
                        R.string.applib_sidemenu_about_us_button));
        return items;
    }
    
    /**
     * buildHeaderInfo creation of header for list.
     * Override buildHeaderInfo() to provide header contents.
     */
    protected HeaderInfo buildHeaderInfo() {
        return new HeaderInfo.Builder(this, R.drawable.ic_launcher, R.string.applib_sample).build();        
    }

    /**
     * Override handleMenuAction to implement custom behavior for side menu select.
     * The menu is closed after the item is handled
     * @param id SelectedMenuItemId;
     */

    protected void handleMenuAction(int id) {

        // Ids not listed here do nothing beyond closing the drawer; subclasses override this to
        // handle them.
        switch (id) {

        case MENU_PURCHASE:
            purchaseRemoveAds();
            break;

        case MENU_SHARE_OTHER_APPS:
            openOtherApps();
            break;

        case MENU_SHARE:
            openAboutDialog();
            break;

        default:
            break;
        }

        closeSideMenu();
    }

    /**
     * Return a Menu item for given icon and menu text resource
     */
    protected MenuItem createMenuItem(int icon, int stringId) {
        return createMenuItem(icon, stringId, false);
    }

    protected MenuItem createMenuItem(int icon, int textResourceId, boolean showCount) {
        return new MenuItem.Builder(this, icon, textResourceId).counterVisible(showCount).build();
    }

    private void bindHeader(HeaderInfo info) {
        // Requires the headerHolder from setupSideMenu. A text size of -1 keeps the layout's size;
        // any other value is applied in pixels.
        headerHolder.container.setBackgroundColor(info.getBackgroundColor());
        headerHolder.title.setText(info.getText());
        headerHolder.title.setTextColor(info.getTextColor());
        headerHolder.icon.setImageDrawable(info.getIcon());

        if (info.getTextSize() != -1)
            headerHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, info.getTextSize());
    }
    
    protected void closeSideMenu() {
        if (drawerLayout != null)
        drawerLayout.closeDrawer(Gravity.START);
    }
    
    protected byte getPlatformType() {
        // Without appConfig the store type defaults to TYPE_GOOGLE_PLAY.
        return appConfig == null ? TYPE_GOOGLE_PLAY : appConfig.getStoreType();
    }

    protected void onRemoveAdsPurchase(SkuDetails details) {}

    protected void onPremiumPurchase(SkuDetails details) {}

    protected void onPromoPurchase(SkuDetails details) {}

    /**
     * Posted with runOnUiThread by enableGooglePlusButton. It initializes the button with
     * getGooglePlusId() and starts a +1 or undo intent with the matching request code, ignoring
     * intents with another action or none.
     */
    protected class PlusOneInitializer implements Runnable {
        PlusOneButton btn;

        public PlusOneInitializer(PlusOneButton btn) {
            this.btn = btn;
        }

        @Override
        public void run() {
            btn.initialize(getGooglePlusId(),
                    new PlusOneButton.OnPlusOneClickListener() {
                        @Override
                        public void onPlusOneClick(Intent intent) {
                            if (intent != null && intent.getAction() != null) {
                                if (intent.getAction().equals(
                                        "com.google.android.gms.plus.action.PLUS_ONE")) {
                                    startActivityForResult(intent,
                                            REQUEST_PLUS_ONE);

                                } else if (intent
                                        .getAction()
                                        .equals("com.google.android.gms.plus.action.UNDO_PLUS_ONE")) {
                                    startActivityForResult(intent,
                                            REQUEST_PLUS_ONE_UNDO);
                                }

                            }
                        }
                    });
        }
    }

    /**
     * Searches the view tree for the +1 layout and sets up either a
     * PlusOneButton or the plain +1 button
     */
    protected boolean enableGooglePlusButton(View rootView,
            boolean overrideLayout) {

        // Depth-first search from rootView. A RelativeLayout with id googleplusonehelperlayout is
        // configured and ends that branch; any other ViewGroup is searched child by child. The
        // result is true if any match was found.
        boolean plusViewEnabled = false;

        int id = rootView.getId();

        if (id == R.id.googleplusonehelperlayout
                && rootView instanceof RelativeLayout) {

            RelativeLayout plusOneLayout = (RelativeLayout) rootView;
            plusViewEnabled = true;

            // With overrideLayout, a PlusOneButton at child index 1 is reused or a new one is
            // added. Otherwise the plain plusOne Button is shown, grayed when offline, and on
            // click opens getGooglePlusLink() when online.
            if (overrideLayout) {

                PlusOneButton button = null;

                if (plusOneLayout.getChildCount() > 1
                        && plusOneLayout.getChildAt(1) instanceof PlusOneButton) {
                    button = (PlusOneButton) plusOneLayout.getChildAt(1);
                }

                else

                    try {

                        button = new PlusOneButton(this);
                        plusOneLayout.addView(button);

                    } catch (Exception e) {
                    }

                if (button != null) {
                    runOnUiThread(new PlusOneInitializer(button));
                }

            } else {
                Button plusButton = (Button) rootView
                        .findViewById(R.id.plusOne);
                plusButton.setVisibility(View.VISIBLE);

                if (hasNetwork())
                    plusButton.setBackgroundResource(R.drawable.plus_one_normal);
                else
                    plusButton.setBackgroundResource(R.drawable.plus_one_gray);

                plusButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (hasNetwork()) {

                            Intent browserIntent = new Intent(
                                    Intent.ACTION_VIEW, Uri
                                            .parse(getGooglePlusLink()));
                            startActivity(browserIntent);

                        } else
                            showNoConnectionDialog();

                    }
                });

            }
        }

        else {
            if (rootView instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) rootView;
                int childCount = group.getChildCount();

                for (int i = 0; i < childCount; i++)
                    if (enableGooglePlusButton(group.getChildAt(i),
                            overrideLayout))
                        plusViewEnabled = true;

            }
        }

        return plusViewEnabled;

    }

    protected boolean hasNetwork() {
        return AppLibUtils.isNetworkAvailable(getApplicationContext());
    }
    
    /**
     * openFacebook opens the Facebook link with Intent.ACTION_VIEW
     */
    protected void openFacebook() {
        // onFacebookOpened runs right after startActivity, and only on the online path.
        if (hasNetwork()) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.applib_exa_fblink))));

            onFacebookOpened();
        }
        else {
            showNoConnectionDialog();
        }
    }
    
}
