/*
 * Robolectric tests of the Apps4You promotions shown in the exit dialog and in the free-apps
 * alert. Each test either lets the launched app sync or seeds an earlier sync through SyncedData.
 * It then reads the list rows, clicks them, and checks the intents those clicks start, along with
 * the install-check alarm that a store click schedules. Synced apps are listed while all their
 * pictures exist. With nothing synced, or once a picture is deleted, the configured apps from
 * AppConfig fill the list instead.
 */
package com.rennenia.applib.a4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.applib.dialog.AdDialog;
import com.rennenia.applib.e.App4UProvider;
import com.rennenia.applib.e.AppConfig;
import com.rennenia.applib.e.AppLibUtils;
import com.rennenia.fingerprintlovescanner.activity.MainActivity;

import host.AndroidHost;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Apps4YouListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test. It starts the stub server and makes AsyncTasks run inline on the
     * calling thread, so their work is done before the looper is idled and the list is read.
     */
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The pl qualifier gives Polish resources, matching the Polish titles expected here. Three
     * synced titles are possible, but the dialog shows only two, and the test does not fix their
     * order.
     */
    @Test
    @Config(qualifiers = "pl")
    public void exitDialogListsTwoSyncedPromotionsOpeningTheStoreOrTheOfflineAlert() {
        Activity main = AndroidHost.launch();
        main.onBackPressed();
        // The dialog is fetched only after the main looper has been idled, so the work queued by
        // back has run first.
        ShadowLooper.idleMainLooper();
        AdDialog dialog = (AdDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.applib_free_apps_list_view);
        assertEquals(2, list.getChildCount());
        List<String> syncedTitles = Arrays.asList("Quiz Miłosny", "Kalkulator Miłości", "Dopasowanie Zodiaku");
        for (int i = 0; i < 2; i++) {
            String title = text(list.getChildAt(i), R.id.applib_free_apps_appname1);
            assertTrue(title, syncedTitles.contains(title));
        }

        // While online, a row click starts the store page for that app's package and schedules an
        // alarm whose intent names the same package.
        list.getChildAt(0).performClick();
        Uri store = nextScreen().getData();
        assertEquals("market", store.getScheme());
        assertInstallCheck(main, store.getQueryParameter("id"));
        // The second label opens the store search for the publisher.
        dialog.findViewById(R.id.alert_applib_exa_label2).performClick();
        assertEquals("market://search?q=pub:Sample+Publisher", nextScreen().getDataString());

        // A null active network makes the device look offline, so the next row click opens
        // AlertActivity with TYPE 8 instead of the store.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        list.getChildAt(1).performClick();
        Intent offline = nextScreen();
        assertEquals(AlertActivity.class.getName(), offline.getComponent().getClassName());
        assertEquals(8, offline.getByteExtra("TYPE", (byte) -1));

        // The close button dismisses the exit dialog and also finishes the main activity.
        dialog.findViewById(R.id.applib_alert_close_button).performClick();
        assertTrue(main.isFinishing());
    }

    /**
     * Deleting the picture file of synced app 3 switches the alert from the synced pair to the
     * configured apps. The rows then carry the configured descriptions and the zodiac-match link,
     * and the publisher search uses the configured publisher name.
     */
    @Test
    public void freeAppsAlertShowsSyncedAppsOnlyWhileEveryPictureIsThere() throws Exception {
        syncLoveQuizAndLoveCalculator();
        ListView list = openFreeAppsAlert().findViewById(R.id.applib_free_apps_list_view);
        assertEquals("Love Quiz", text(list.getChildAt(0), R.id.applib_free_apps_appname1));
        assertEquals("Count your love percentage from two names.", text(list.getChildAt(1), R.id.applib_free_apps_desc1));

        // Only the picture of app 3 is removed; its rows stay in the store, so the fallback comes
        // from the missing file alone.
        SyncedData.picture(app, 3).delete();
        Activity alert = openFreeAppsAlert();
        list = alert.findViewById(R.id.applib_free_apps_list_view);
        assertEquals(2, list.getChildCount());
        assertEquals("How well do your names fit?", text(list.getChildAt(0), R.id.applib_free_apps_desc1));
        list.getChildAt(1).performClick();
        assertEquals("market://details?id=com.example.zodiacmatch", nextScreen().getDataString());
        assertInstallCheck(alert, "com.example.zodiacmatch");
        alert.findViewById(R.id.alert_applib_exa_label2).performClick();
        assertEquals("market://search?q=pub:Sample+Studio", nextScreen().getDataString());
    }

    /**
     * With Love Quiz installed, only Love Calculator of the synced pair stays. The first
     * configured app, whose description is the second one checked, takes the freed slot.
     */
    @Test
    public void installedPromotionLeavesItsPartnerBesideTheFirstConfiguredApp() throws Exception {
        syncLoveQuizAndLoveCalculator();
        // Robolectric's package manager now reports the Love Quiz package as installed.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.lovequiz";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // The feature value is written before the activity is built, so it is already in the
        // preferences at launch.
        AppLibUtils.getPreferences(app).edit().putInt("Feat", 2).commit();

        Robolectric.buildActivity(MainActivity.class).setup().get().onBackPressed();
        ShadowLooper.idleMainLooper();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.applib_free_apps_list_view);
        assertEquals(2, list.getChildCount());
        assertEquals("Count your love percentage from two names.", text(list.getChildAt(0), R.id.applib_free_apps_desc1));
        assertEquals("How well do your names fit?", text(list.getChildAt(1), R.id.applib_free_apps_desc1));
    }

    /**
     * The first exit dialog opens before anything is synced, so it holds the configured apps.
     * After it is dismissed with back and a sync is seeded, the next back builds a fresh list, so
     * Love Quiz leads it.
     */
    @Test
    public void exitDialogLeftByBackLeavesTheNextOneItsOwnList() throws Exception {
        AppLibUtils.getPreferences(app).edit().putInt("Feat", 2).commit();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().onBackPressed(); // the configured apps, left by back

        syncLoveQuizAndLoveCalculator();
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.applib_free_apps_list_view);
        assertEquals("Love Quiz", text(list.getChildAt(0), R.id.applib_free_apps_appname1));
    }

    /**
     * Seeds the state of a finished sync. App 1 is this app's own package, and its translation has
     * no title but holds an AppList value. Apps 2 and 3 are Love Quiz and Love Calculator, each
     * with English texts and a picture.
     */
    private void syncLoveQuizAndLoveCalculator() throws Exception {
        SyncedData.app(app, 1, app.getPackageName());
        SyncedData.translation(app, 1, "EN", "", "", "002003");
        SyncedData.app(app, 2, "com.example.lovequiz");
        SyncedData.translation(app, 2, "EN", "Love Quiz", "How well do you know your partner?", "");
        SyncedData.app(app, 3, "com.example.lovecalculator");
        SyncedData.translation(app, 3, "EN", "Love Calculator", "Count your love percentage from two names.", "");
        SyncedData.picture(app, 2);
        SyncedData.picture(app, 3);
    }

    /** The free-apps alert as a caller opens it, with the configured Apps4You apps as extras. */
    private Activity openFreeAppsAlert() {
        // The configured apps' icons, names, descriptions and links become the four array extras;
        // TYPE 10 selects the free-apps alert.
        App4UProvider configured = AppConfig.getInstance(app).getApp4uConfig();
        Intent intent = new Intent(app, AlertActivity.class).putExtra("TYPE", (byte) 10)
                .putExtra("free_apps_icns", configured.getIconIds()).putExtra("free_apps_titls", configured.getNames())
                .putExtra("free_apps_descr", configured.getDescriptions()).putExtra("free_apps_links", configured.getLinks())
                .putExtra("free_apps_app_type", (byte) 0);
        // setup drives the alert through create, start and resume, and idling then runs anything
        // the list still has queued.
        Activity alert = Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return alert;
    }

    /**
     * Returns the next activity intent the application started, or null when there is none. Each
     * call moves on, so successive calls see successive screens.
     */
    private Intent nextScreen() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The activity's alarm manager must hold a scheduled alarm whose pending intent carries the
     * package and the METHOD_A4U ad method. If no alarm was scheduled, the call chain fails with a
     * NullPointerException.
     */
    private static void assertInstallCheck(Activity activity, String pkg) {
        Intent check = shadowOf(shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(pkg, check.getStringExtra("APP_PACKAGE"));
        assertEquals("METHOD_A4U", check.getStringExtra("AD_METHOD"));
    }

    /**
     * Reads the text of the view with the given id inside one list row; that view must be a
     * TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
