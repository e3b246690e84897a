/*
 * Checks that the library's analytics wrapper sends hits to the app's tracker and the global
 * tracker, and builds each tracker type once. Hits are found in the log lines that the dry run
 * writes. The @Before method clears the wrapper's static instance so each test builds trackers
 * from its own application. The first test drives a real MainActivity through its lifecycle. Along
 * the way it expects a screen view, an exit-list click event, and an opt-out event that is sent
 * when the screen stops.
 */
package com.rennenia.applib.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.rennenia.applib.R;
import com.rennenia.applib.e.AnalyticsTracker.TrackerType;
import com.rennenia.fingerprintlovescanner.activity.MainActivity;

import host.AndroidHost;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.server.StubServer;

/** Hits are observed through Google Analytics' dry run, which logs each hit it would have sent. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * The tracking ids are read from the app's resources, so the assertions follow whatever ids
     * the build sets.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final String appTid = app.getString(R.string.ga_trackingId);
    private final String globalTid = app.getString(R.string.global_tracker);

    /**
     * Hits are sent off the test thread, so this polls up to 100 times, 50 ms apart, for about 5 s
     * before failing with the expected parts as the message.
     */
    private static void waitForHit(String... parts) throws InterruptedException {
        for (int i = 0; i < 100 && !hasHit(parts); i++)
            Thread.sleep(50);
        assertTrue(Arrays.toString(parts), hasHit(parts));
    }

    private static boolean hasHit(String... parts) {
        // Each part must be followed by a comma in the logged hit, so "cd=Main" would not match a
        // line holding "cd=MainActivity,".
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Dry run enabled")
                && Arrays.stream(parts).allMatch(p -> l.msg.contains(p + ",")));
    }

    /** AnalyticsTracker keeps the first context and its trackers for the process. */
    @Before
    public void freshTracker() throws ReflectiveOperationException {
        // Without this reset, the instance made in an earlier test would keep that test's context
        // and trackers.
        java.lang.reflect.Field instance = AnalyticsTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void screenViewsAndLibraryEventsGoToBothTrackersAndStopAfterTurningOffIsReported() throws Exception {
        StubServer.start();
        // Dry run is turned on before the screen starts, so its first screen view is logged rather
        // than sent.
        GoogleAnalytics.getInstance(app).setDryRun(true);
        // AndroidHost.launch, keeping the controller to stop the screen later
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, AndroidHost.launcherIntent()).setup();
        Activity main = AndroidHost.current = controller.get();
        // Moves the clock 5 s so start-up work runs and the screen view is reported.
        AndroidHost.advance(5000);
        for (String tid : new String[] { appTid, globalTid })
            waitForHit("cd=MainActivity", "t=screenview", "tid=" + tid);

        main.onBackPressed(); // the exit dialog (server's billing bit) lists Apps4You
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_applib_exa_label2).performClick();
        for (String tid : new String[] { appTid, globalTid })
            waitForHit("ea=click_other", "ec=Apps4You", "el=OtherApps", "t=event", "tid=" + tid);

        // Committed before the screen stops, so the stop sees analytics as off and reports that
        // once to both trackers.
        AppLibUtils.getPreferences(app).edit().putBoolean("ANALYTICS_ENABLED", false).commit();
        controller.pause().stop();
        for (String tid : new String[] { appTid, globalTid })
            waitForHit("ea=AnalyticsOFF", "ec=ui_action", "el=TurnedOFF", "t=event", "tid=" + tid);
    }

    @Test
    public void trackersAreMadeOncePerTypeAndRecommendationEventsHaveTheirOwn() throws Exception {
        GoogleAnalytics.getInstance(app).setDryRun(true);
        AnalyticsTracker analytics = AnalyticsTracker.getInstance(app);
        Tracker appTracker = analytics.getTracker(TrackerType.APP_TRACKER);
        assertSame(appTracker, analytics.getTracker(TrackerType.APP_TRACKER));
        assertEquals(appTid, appTracker.get("&tid"));
        assertEquals(globalTid, analytics.getTracker(TrackerType.GLOBAL_TRACKER).get("&tid"));
        assertNull(analytics.getTracker(TrackerType.ECOMMERCE_TRACKER));
        // The ecommerce type has an entry in the map even though getTracker returns null for it.
        assertTrue(analytics.trackers.containsKey(TrackerType.ECOMMERCE_TRACKER));

        analytics.sendRecommendationEvent(7, "DISPLAY", "com.example.lovequiz", 1);
        // Recommendation events use their own tracker id, not the app's or the global one, with
        // the method number in the category.
        waitForHit("ea=DISPLAY", "ec=Method 7", "el=com.example.lovequiz", "tid=UA-XXXXXXXX-X");
    }
}
