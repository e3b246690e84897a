/*
 * Keeps the library's persistent state in one private SharedPreferences file: purchase flags, the
 * rating answer, settings and counters. Several pairs of methods are aliases over the same keys.
 * Background music is a single static MediaPlayer shared by every caller, and playingResource
 * records what it plays so a repeated request does not restart it. Alerts are shown by starting
 * AlertActivity with a byte "TYPE" extra chosen by each starter, plus that starter's own extras.
 * All fields are static, so they are shared by every screen for the life of the process.
 */
package com.rennenia.applib.e;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.applib.helper.BillingHelper;

import java.util.List;

/**
 * Static helpers of the library: the shared preferences, network state, purchases, settings,
 * background music and the starters of AlertActivity's alerts.
 */
public class AppLibUtils {

    /**
     * The name of the preference file; renaming it would lose every saved purchase and setting.
     */
    private static final String PREFS_NAME = "APPLIB_PREFS";
    /**
     * Keys are stored as they stand, so renaming any of them forgets its saved value.
     */
    private static final String ADBLOCK_PURCHASED = "ADBLOCK_PURCHASED";
    private static final String PREMIUM_PURCHASED = "PREMIUM_PURCHASED";
    private static final String PREMIUM_PROMO_PURCHASED = "PREMIUM_PROMO_PURCHASED";
    private static final String PURCHASE_RESTORED = "PURCHASE_RESTORED";
    private static final String RATED_US = "RATED_US";
    private static final String MUSIC_ENABLED = "MUSIC_ENABLED";
    private static final String ANALYTICS_ENABLED = "ANALYTICS_ENABLED";
    private static final String COUNTRY_DETECTION = "COUNTRY_DETECTION";
    private static final String AUTO_RECOM = "AUTO_RECOM";

    /**
     * Null whenever no music is loaded.
     */
    private static MediaPlayer musicPlayer;
    /**
     * The resource musicPlayer was created from, or 0 when there is none; playMusic compares
     * against it to avoid restarting.
     */
    private static int playingResource;
    /**
     * The resource startSound plays. It stays 0 until setMusicResource is called, and 0 makes
     * playMusic return at once.
     */
    private static int musicResource;
    private static byte iapState;

    /**
     * The library's one preference store; AlertActivity reads it as the app preferences.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAppPreferences(Context context) {
        return getPreferences(context);
    }

    public static void savePreference(Context context, String key, boolean value) {
        // apply makes the new value visible to later reads at once and writes it to disk in the
        // background.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a missing active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static List<ApplicationInfo> getInstalledApplications(Context context, int flags) {
        return context.getPackageManager().getInstalledApplications(flags);
    }

    public static List<ApplicationInfo> getApplicationList(Context context, int flags) {
        return getInstalledApplications(context, flags);
    }

    /**
     * Ads are gone once any of the remove-ads, premium or premium promo products is owned.
     */
    public static boolean isAdFree(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Any single flag is enough; for example, owning only the premium promo product already
        // removes ads.
        return prefs.getBoolean(ADBLOCK_PURCHASED, false) || prefs.getBoolean(PREMIUM_PURCHASED, false)
                || prefs.getBoolean(PREMIUM_PROMO_PURCHASED, false);
    }

    public static void setAdblockPurchased(Context context, boolean purchased) {
        savePreference(context, ADBLOCK_PURCHASED, purchased);
    }

    /**
     * BillingHelper's basic product is the remove-ads product.
     */
    public static void setBasicPurchased(Context context, boolean purchased) {
        setAdblockPurchased(context, purchased);
    }

    public static void setPremiumPurchased(Context context, boolean purchased) {
        savePreference(context, PREMIUM_PURCHASED, purchased);
    }

    public static void setPremiumPromoPurchased(Context context, boolean purchased) {
        savePreference(context, PREMIUM_PROMO_PURCHASED, purchased);
    }

    /**
     * BillingHelper's plus product is the premium promo product.
     */
    public static void setPlusPurchased(Context context, boolean purchased) {
        setPremiumPromoPurchased(context, purchased);
    }

    public static boolean isPurchaseRestored(Context context) {
        return getPreferences(context).getBoolean(PURCHASE_RESTORED, false);
    }

    public static void setPurchaseRestored(Context context, boolean restored) {
        savePreference(context, PURCHASE_RESTORED, restored);
    }

    public static void setIapState(byte state) {
        iapState = state;
    }

    /**
     * Counts the calls made under key and answers true on every n-th one.
     */
    public static boolean checkTrigger(Context context, String key, int n) {
        // The count starts from 0, so the first call stores 1. With n = 3 the calls store 1, 2, 3,
        // 4, 5, 6 and answer true only at 3 and 6. n must not be 0, or the modulo throws
        // ArithmeticException. The key must not be one stored as a boolean here, or getInt throws
        // ClassCastException.
        int count = getPreferences(context).getInt(key, 0) + 1;
        // The count is saved before it is tested, so a call that answers true still advances it.
        getPreferences(context).edit().putInt(key, count).apply();
        return count % n == 0;
    }

    /**
     * 1 records a rating or a refusal, 0 a "later"; only the first stops the prompt.
     */
    public static void setRatedUs(Context context, int answer) {
        // Stored as an int so that "never answered" (the -1 default) differs from "later" (0).
        getPreferences(context).edit().putInt(RATED_US, answer).apply();
    }

    public static boolean isRateUsDisabled(Context context) {
        // Only an answer of 1 disables the prompt; the -1 default and 0 both leave it enabled.
        return getPreferences(context).getInt(RATED_US, -1) == 1;
    }

    public static boolean isAnalyticsEnabled(Context context, boolean defaultValue) {
        return getPreferences(context).getBoolean(ANALYTICS_ENABLED, defaultValue);
    }

    public static boolean isCountryDetectionEnabled(Context context) {
        // Both this switch and auto recommendation default to true, so they stay on until stored
        // false.
        return getPreferences(context).getBoolean(COUNTRY_DETECTION, true);
    }

    public static boolean isAutoRecomAllowed(Context context) {
        return getPreferences(context).getBoolean(AUTO_RECOM, true);
    }

    /**
     * The real +1 button needs Google Play services; without them the plain button is used.
     */
    public static boolean isPlusOneButtonEnabled(Context context) {
        // Any other status, such as services that are missing or need an update, gives false.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    // background music

    public static void setMusicResource(int resId) {
        musicResource = resId;
    }

    public static boolean isMusicEnabled(Context context) {
        return getPreferences(context).getBoolean(MUSIC_ENABLED, true);
    }

    public static boolean isMusicMuted(Context context) {
        return !isMusicEnabled(context);
    }

    public static void setMusicEnabled(Context context, boolean enabled, int resId) {
        // The flag is saved before playMusic runs because playMusic checks it again; saving it
        // afterwards would make enabling return without playing.
        savePreference(context, MUSIC_ENABLED, enabled);
        if (enabled)
            playMusic(context, resId);
        else
            stopMusic();
    }

    /**
     * Loops resId while music is on; a resource already playing goes on undisturbed.
     */
    public static void playMusic(Context context, int resId) {
        // A resId of 0 means no music.
        if (!isMusicEnabled(context) || resId == 0)
            return;
        // A player that exists for the same resource is kept as it is.
        if (musicPlayer != null && playingResource == resId)
            return;
        // The old player is released before the new one is created, so at most one exists.
        stopMusic();
        // Built on the application context so the player does not keep a screen alive.
        musicPlayer = MediaPlayer.create(context.getApplicationContext(), resId);
        // MediaPlayer.create returns null when the resource cannot be played; then nothing plays
        // and playingResource stays 0, as stopMusic left it.
        if (musicPlayer != null) {
            playingResource = resId;
            musicPlayer.setLooping(true);
            musicPlayer.start();
        }
    }

    public static void stopMusic() {
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
            // Clearing both fields lets the next playMusic build a new player, even for the same
            // resource.
            musicPlayer = null;
            playingResource = 0;
        }
    }

    public static void setVolume(float left, float right) {
        if (musicPlayer != null)
            musicPlayer.setVolume(left, right);
    }

    /**
     * The alerts' sound is the music of the screen that opened them.
     */
    public static void startSound(Context context) {
        // Before any setMusicResource, musicResource is 0 and no sound starts.
        playMusic(context, musicResource);
    }

    public static void stopSound() {
        stopMusic();
    }

    public static boolean isSoundStarted(Context context) {
        return musicPlayer != null;
    }

    public static boolean isSoundEnabled(Context context) {
        return isMusicEnabled(context);
    }

    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // There is no vibration where the system offers no vibrator service.
        if (vibrator != null)
            vibrator.vibrate(milliseconds);
    }

    // alerts

    private static void showAlert(Context context, byte type, Intent intent) {
        // setClass replaces any target already on the intent; the TYPE extra tells AlertActivity
        // which alert to show.
        intent.setClass(context, AlertActivity.class).putExtra("TYPE", type);
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showOfflineDialog(Context context) {
        // Type 8 is the offline alert; the two no-connection starters below forward to it.
        showAlert(context, (byte) 8, new Intent());
    }

    public static void showNoConnectionDialog(Context context) {
        showOfflineDialog(context);
    }

    public static void showNoConnectionMessage(Context context) {
        showOfflineDialog(context);
    }

    /**
     * The forced alert always shows; the soft one is skipped once the user answered "no".
     */
    public static void showPlayServicesDialog(Activity activity, boolean forced) {
        // The soft alert reads BillingHelper.UPDATE_ALERT_KEY, which defaults to true, so it shows
        // until that key is stored false.
        if (!forced && !getPreferences(activity).getBoolean(BillingHelper.UPDATE_ALERT_KEY, true))
            return;
        // Type 5 is the forced alert and type 4 the soft one.
        showAlert(activity, (byte) (forced ? 5 : 4), new Intent());
    }

    /**
     * The share options need a connection; offline the offline alert shows instead.
     */
    public static void showAboutDialog(Activity activity, String appName, String googlePlayLink, String samsungLink,
            String appStoreLink, String windowsPhoneLink) {
        if (!isOnline(activity)) {
            showOfflineDialog(activity);
            return;
        }
        // Type 6 carries the app name and one link per store.
        showAlert(activity, (byte) 6, new Intent().putExtra("share_app_name", appName)
                .putExtra("share_google_app_link", googlePlayLink).putExtra("share_samsung_app_link", samsungLink)
                .putExtra("share_appstore_app_link", appStoreLink).putExtra("share_windowsphone_link", windowsPhoneLink));
    }

    public static void showShareDialog(Activity activity, String title, String text, String mailTitle, String mailText) {
        // Type 7 carries the share title and message and the mail title and message.
        showAlert(activity, (byte) 7, new Intent().putExtra("share_title", title).putExtra("def_msg", text)
                .putExtra("mail_title", mailTitle).putExtra("mail_msg", mailText));
    }

    /**
     * Opens the rate-us alert for the market link; its "later" leaves the calling screen open.
     */
    public static void shareApp(Activity activity, String subject, String marketLink, String shareLink, String email) {
        // Type 0 gets the market link and the calling app's icon; EXTRA_FINISH_AFTER false keeps
        // the caller open.
        showAlert(activity, (byte) 0, new Intent().putExtra(AlertActivity.EXTRA_APP_LINK, marketLink)
                .putExtra(AlertActivity.EXTRA_APP_ICON, activity.getApplicationInfo().icon)
                .putExtra(AlertActivity.EXTRA_FINISH_AFTER, false));
    }
}
