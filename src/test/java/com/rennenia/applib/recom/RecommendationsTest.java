/*
 * Covers the recommendation flow: ranking the user's installed apps, storing the chosen list, and
 * reporting displays, clicks and installs to the stub server. launchWithRecommendations installs
 * four fake apps, picks method 7 and launches the host. It then waits for the downloader to fetch
 * a picture, so the list is stored before the checks run. Other tests call choosePackages by
 * reflection, run RecomUpdater by hand with method 0, and fire AlarmManager alarms for the install
 * checks. The last test starts a screen whose own mask turns recommendations on, and checks that
 * stored actions are sent.
 */
package com.rennenia.applib.recom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.a4u.AppDataStore;
import com.rennenia.applib.activity.ButtonActivity;
import com.rennenia.applib.e.AppLibUtils;

import host.AndroidHost;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecommendationsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A screen of the library whose own mask (ButtonActivity's) turns FEATURE_RECOM on. */
    public static class RecomScreen extends ButtonActivity {
        protected int getRemoveAdsButtonId() { return 0; } // the four button ids: none here
        protected int getAboutButtonId() { return 0; }
        protected int getFacebookButtonId() { return 0; }
        protected int getOtherAppsButtonId() { return 0; }
    }

    /**
     * Registers a package with the shadow package manager. The install time sets its place in
     * newest-first order, and the flags let a system app be modeled.
     */
    private void install(String pkg, long firstInstallTime, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = firstInstallTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Background work posts results back to the main thread, so each round runs the main looper
     * and then sleeps. There are up to 200 rounds, about 10 s, before the final check fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean hit(String... parts) {
        // Plain substring matching on any log line, unlike AnalyticsTest, so parts here need no
        // trailing comma.
        return ShadowLog.getLogs().stream().anyMatch(l -> Arrays.stream(parts).allMatch(l.msg::contains));
    }

    /** The user's apps (with this one, five) and the selection method 7 (the five oldest). */
    private void launchWithRecommendations() throws InterruptedException {
        // Install times of 1000 to 4000 ms give the four apps a fixed order by age.
        String[] pkgs = { "com.example.horoscope", "com.example.weddingplanner", "com.example.babynames", "com.example.sudoku" };
        for (int i = 0; i < pkgs.length; i++)
            install(pkgs[i], 1000L * (i + 1), 0);
        AppLibUtils.getPreferences(app).edit().putInt("method", 7).commit();
        AndroidHost.launch();
        // The restarted A4UDownloader fetches the pictures of the generated list (app 4 only there).
        File pic4 = new File(app.getDir("apps4u", Context.MODE_PRIVATE), "pic4");
        // The picture for app 4 appears only after the list is generated and the downloader has
        // run, so waiting for it means the stored list is ready.
        waitFor(pic4::exists);
    }

    @Test
    public void syncStartsRecomUpdaterWhichRanksAppsStoresListAndReports() throws Exception {
        StubServer.start();
        // Counting existing reports first means only reports from this run are read.
        int before = StubServer.recomReports().size();
        launchWithRecommendations();

        // love/couple/horoscope/zodiac/name scores: zodiacmatch 1.49, lovequiz 1.22, lovecalculator 0.88
        assertEquals("004002003", AppLibUtils.getPreferences(app).getString("APPSFORYOULIST", ""));
        assertEquals(7, AppLibUtils.getPreferences(app).getInt("APPSFORYOUMETHOD", -1));
        waitFor(() -> StubServer.recomReports().size() > before);
        JSONObject report = StubServer.recomReports().get(before).getJSONObject("report");
        assertEquals(7, report.getInt("Method"));
        // Three ranked apps match the keywords, and all three are not installed on the device.
        assertEquals(3, report.getInt("Matching"));
        assertEquals(3, report.getInt("NotInstalled"));
        assertEquals(1.49, report.getDouble("MaxRelev"), 1e-4);
        assertEquals(0.88, report.getDouble("MinRelev"), 1e-4);
        JSONArray ranks = report.getJSONArray("AppsRanks");
        assertEquals(3, ranks.length());
        assertEquals(4, ranks.getJSONObject(0).getInt("AppId"));
        // The top app matched three of the keywords.
        assertEquals(3, ranks.getJSONObject(0).getInt("MatchCnt"));
        assertEquals(1.22, ranks.getJSONObject(1).getDouble("Rank"), 1e-4);
    }

    @Test
    public void exitListDisplayClickAndInstallAreReportedAndCleared() throws Exception {
        StubServer.start();
        int before = StubServer.actionReports().size();
        launchWithRecommendations();

        AndroidHost.current.onBackPressed();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.applib_free_apps_list_view);
        // The exit list loads in the background and holds two of the three recommended apps.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Moves the clock so the main-thread work queued by loading the list runs before the first
        // row is clicked.
        AndroidHost.advance(200);
        list.getChildAt(0).performClick();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ScheduledAlarm check = alarms.peekNextScheduledAlarm();
        // The install check is scheduled about 180 s after the click. The lower bound leaves room
        // for time spent in the test since then.
        long delay = check.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(delay > 170000 && delay <= 180000);
        // The clicked app is installed before the alarm fires, so the check finds it and records
        // INSTALLED.
        install("com.example.zodiacmatch", 5000, 0);
        alarms.fireAlarm(check);
        waitFor(() -> StubServer.actionReports().size() > before);

        JSONObject sent = StubServer.actionReports().get(before);
        assertEquals("reports.example", sent.getString("host"));
        JSONArray actions = sent.getJSONObject("report").getJSONArray("actions");
        List<String> got = new ArrayList<String>();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject a = actions.getJSONObject(i);
            got.add(a.getInt("Method") + " " + a.getString("Action") + " " + a.getString("Package"));
        }
        // Both displayed rows are reported first, then the click, then the install. All of them
        // are sent together to the host used after a launch sync.
        assertEquals(Arrays.asList("7 DISPLAY com.example.zodiacmatch", "7 DISPLAY com.example.lovequiz",
                "7 CLICK_WHEN_ONLINE com.example.zodiacmatch", "7 INSTALLED com.example.zodiacmatch"), got);
        // After a successful send the stored actions are deleted, so the store reads back as null.
        waitFor(() -> AppDataStore.getActionReports(app) == null);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void shortPackageListsShiftToMethodsThatTakeFewerPackages() throws Exception {
        // choosePackages is private, so it is called by reflection with a newest-first list and a
        // method number.
        Method choose = RecomUpdater.class.getDeclaredMethod("choosePackages", List.class, int.class);
        choose.setAccessible(true);
        RecomUpdater updater = new RecomUpdater();
        List<String> newestFirst = new ArrayList<String>();
        for (int i = 0; i < 20; i++)
            newestFirst.add("p" + i);

        // Four packages are too few for method 3, which returns null.
        assertNull(choose.invoke(updater, newestFirst.subList(0, 4), 3));
        List<String> seven = newestFirst.subList(0, 7);
        // With seven packages, method 1 skips the two newest and returns the five oldest (indexes
        // 2 to 6), while method 3 returns the five newest.
        assertEquals(seven.subList(2, 7), choose.invoke(updater, seven, 1));
        assertEquals(seven.subList(0, 5), choose.invoke(updater, seven, 3));
        // Method 2 returns five distinct packages, in an order the test does not fix.
        assertEquals(5, new HashSet<String>((List<String>) choose.invoke(updater, seven, 2)).size());
        List<String> twelve = newestFirst.subList(0, 12);
        // With twelve packages, the methods take ten instead of five: method 1 returns indexes 2
        // to 11 and method 3 indexes 0 to 9.
        assertEquals(twelve.subList(2, 12), choose.invoke(updater, twelve, 1));
        assertEquals(twelve.subList(0, 10), choose.invoke(updater, twelve, 3));
        // With twenty packages, method 1 returns the fifteen oldest (indexes 5 to 19), and method
        // 2 returns fifteen distinct ones.
        assertEquals(newestFirst.subList(5, 20), choose.invoke(updater, newestFirst, 1));
        assertEquals(15, new HashSet<String>((List<String>) choose.invoke(updater, newestFirst, 2)).size());
    }

    @Test
    public void methodZeroRecommendsRandomAppsReportsWithoutRanksAndRestartsSync() throws Exception {
        StubServer.start();
        int before = StubServer.recomReports().size();
        AppLibUtils.getPreferences(app).edit().putInt("method", 0).commit();
        // Runs the service's work on the test thread, so the stored list can be read right after.
        Robolectric.buildIntentService(RecomUpdater.class, new Intent(app, RecomUpdater.class)).create().handleIntent();

        String list = AppLibUtils.getPreferences(app).getString("APPSFORYOULIST", "");
        // Method 0 picks at random, so the test only requires all three three-digit ids, in any
        // order, for nine characters in total.
        assertTrue(list.length() == 9 && list.contains("002") && list.contains("003") && list.contains("004"));
        assertEquals(0, AppLibUtils.getPreferences(app).getInt("APPSFORYOUMETHOD", -1));
        // The updater starts A4UDownloader, passing the list it generated.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(A4UDownloader.class.getName(), next.getComponent().getClassName());
        assertEquals(list, next.getStringExtra("GENERATED_RECOM"));
        waitFor(() -> StubServer.recomReports().size() > before);
        JSONObject report = StubServer.recomReports().get(before).getJSONObject("report");
        assertEquals(0, report.getInt("Method"));
        assertEquals(0, report.getInt("Matching"));
        assertEquals(3, report.getInt("NotInstalled"));
        // With no ranking done, Matching is 0 and the report has no AppsRanks.
        assertFalse(report.has("AppsRanks"));
    }

    @Test
    public void installCheckSkipsSystemAppsAndReportsNotInstalledAfterSecondMiss() throws Exception {
        GoogleAnalytics.getInstance(app).setDryRun(true);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // An app already installed gets no alarm, and an "already installed" event is logged at
        // once.
        install("com.example.lovequiz", 1000, 0);
        A4UInstallVerifier.scheduleInstallCheck(app, "com.example.lovequiz", "METHOD_A4U");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        waitFor(() -> hit("ec=Apps4You", "ea=already installed", "el=com.example.lovequiz"));

        // A system app does not count as installed, so the check goes on to schedule an alarm.
        install("com.example.lovecalculator", 1000, ApplicationInfo.FLAG_SYSTEM);
        A4UInstallVerifier.scheduleInstallCheck(app, "com.example.lovecalculator", "METHOD_FA4U");
        // Firing the first alarm finds the app missing, which schedules a second check.
        ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(first);
        ShadowLooper.idleMainLooper();
        ScheduledAlarm second = alarms.peekNextScheduledAlarm();
        long delay = second.getTriggerAtMs() - System.currentTimeMillis();
        // The second check comes about 420 s after the first miss.
        assertTrue(delay > 410000 && delay <= 420000);
        alarms.fireAlarm(second);
        ShadowLooper.idleMainLooper();
        // After the second miss, "not installed" is reported under the FrontApps4You category,
        // matching the method it was scheduled with.
        waitFor(() -> hit("ec=FrontApps4You", "ea=not installed", "el=com.example.lovecalculator"));
        // Nothing is rescheduled after the second miss.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void storedActionsAreSentWhenARecomScreenStartsAndClearedOnResultOne() throws Exception {
        StubServer.start();
        int before = StubServer.actionReports().size();
        // With Feat set to 1, stored actions go to the api.example host. After a launch sync, the
        // exit-list test sees them sent to reports.example.
        AppLibUtils.getPreferences(app).edit().putInt("Feat", 1).commit();
        AppDataStore.insertActionReport(app, 3, "DISPLAY", "com.example.lovequiz");
        AppDataStore.insertActionReport(app, 3, "CLICK_WHEN_ONLINE", "com.example.lovequiz");

        // setup runs create, start and resume, and somewhere along that path the two stored
        // actions are sent in a single report.
        Robolectric.buildActivity(RecomScreen.class, new Intent(app, RecomScreen.class)).setup();
        waitFor(() -> StubServer.actionReports().size() > before);
        JSONObject sent = StubServer.actionReports().get(before);
        assertEquals("api.example", sent.getString("host"));
        assertEquals(2, sent.getJSONObject("report").getJSONArray("actions").length());
        // The stored actions are cleared only once the send completes.
        waitFor(() -> AppDataStore.getActionReports(app) == null);
    }
}
