/*
 * Robolectric tests of the main screen's share, Facebook like and other-apps buttons. Sharing goes
 * through an alert of TYPE 6 that lists the plain-text share targets, and each pick starts that
 * target with a subject and text carrying the Play link. Offline, all three buttons open the
 * offline alert. When no store app resolves the link, an error dialog appears.
 */
package com.rennenia.applib.activity;

import static com.rennenia.applib.Screens.alertType;
import static com.rennenia.applib.Screens.next;
import static com.rennenia.applib.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rennenia.applib.Screens;
import com.rennenia.fingerprintlovescanner.R;

import host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** The main screen's share, like and other-apps links. */
@RunWith(RobolectricTestRunner.class)
public class MainLinksTest {

    /**
     * The Play details link for this app's package, expected both in the share-options extras and
     * in the shared text.
     */
    private static final String PLAY_LINK = "https://play.google.com/store/apps/details?id=com.rennenia.fingerprintlovescanner";

    @Before
    @After
    public void freshConfig() throws Exception {
        Screens.freshAppConfig();
    }

    /**
     * Registers a plain-text ACTION_SEND receiver in Robolectric's package manager, with an
     * activity named after its package plus .Send and a literal label, so the share list can offer
     * it.
     */
    private static void addShareTarget(String pkg, String label) {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = pkg;
        target.activityInfo.name = pkg + ".Send";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = pkg;
        target.activityInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
    }

    /** Opens the share-options alert from the share button and picks the share target at position. */
    private static Intent shareWith(Activity main, int position) {
        main.findViewById(R.id.main_share_button).performClick();
        Intent options = next();
        // The options alert carries the app name and the Play link as extras before any target is
        // chosen.
        assertEquals(6, alertType(options));
        assertEquals("Fingerprint Love Scanner", options.getStringExtra("share_app_name"));
        assertEquals(PLAY_LINK, options.getStringExtra("share_google_app_link"));
        // The targets list is the first child of the alert's content area and must hold exactly
        // the two registered targets.
        ListView targets = (ListView) ((ViewGroup) open(options).findViewById(R.id.applib_alert_content)).getChildAt(0);
        assertEquals(2, targets.getCount());
        // performItemClick needs a row view, so the adapter builds one for the position. The
        // chosen target's intent is what next() then returns.
        targets.performItemClick(targets.getAdapter().getView(position, null, targets), position, position);
        return next();
    }

    @Test
    public void shareLikeAndOtherAppsOpenTheirTargets() {
        StubServer.start();
        addShareTarget("com.example.mail", "Mail");
        addShareTarget("com.example.chat", "Chat");
        Activity main = AndroidHost.launch();

        // Mail, at position 0, gets a subject and a text containing the Play link. Chat, at
        // position 1, gets a text that opens with a recommendation and has the link on a line of
        // its own.
        Intent mail = shareWith(main, 0);
        assertEquals("com.example.mail", mail.getComponent().getPackageName());
        assertEquals("Fingerprint Love Scanner - an app you should try", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Google Play: " + PLAY_LINK));
        Intent chat = shareWith(main, 1);
        assertEquals("com.example.chat", chat.getComponent().getPackageName());
        assertTrue(chat.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out Fingerprint Love Scanner, a fun app"));
        assertTrue(chat.getStringExtra(Intent.EXTRA_TEXT).contains("\nGoogle Play: " + PLAY_LINK + "\n"));

        main.findViewById(R.id.main_fblike_button).performClick();
        assertEquals("https://www.facebook.com/rennenia", next().getDataString());
        main.findViewById(R.id.main_otherapps_button).performClick();
        assertEquals("market://search?q=pub:Rennenia", next().getDataString());

        // With activity checking on, an intent that no installed activity resolves cannot start.
        // The other-apps click then shows the Store not found dialog instead of starting a screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no store app takes the link
        main.findViewById(R.id.main_otherapps_button).performClick();
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Store not found", shadowOf(failed).getTitle());
        assertEquals("Google Play is not installed on this device.", shadowOf(failed).getMessage());
    }

    @Test
    public void aLiteralManifestLabelNamesTheAppInTheShareOptions() {
        StubServer.start();
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Clearing labelRes leaves only the literal nonLocalizedLabel, which the share options
        // then use as the app name.
        info.labelRes = 0;
        info.nonLocalizedLabel = "Love Scanner";
        Activity main = AndroidHost.launch();
        Screens.skipStarted();
        main.findViewById(R.id.main_share_button).performClick();
        assertEquals("Love Scanner", next().getStringExtra("share_app_name"));
    }

    @Test
    public void offlineLinksOpenTheOfflineAlert() {
        StubServer.start();
        Activity main = AndroidHost.launch();
        Screens.skipStarted();
        // Going offline after the launch makes each of the three links open the offline alert,
        // TYPE 8.
        Screens.setOnline(false);

        main.findViewById(R.id.main_share_button).performClick();
        assertEquals(8, alertType(next()));
        main.findViewById(R.id.main_fblike_button).performClick();
        assertEquals(8, alertType(next()));
        main.findViewById(R.id.main_otherapps_button).performClick();
        Intent offline = next();
        assertEquals(8, alertType(offline));

        // The same offline intent opens the alert twice. The positive button starts wireless
        // settings and finishes the alert; the negative button only finishes it.
        Activity alert = open(offline);
        alert.findViewById(R.id.applib_alert_offline_positive_button).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, next().getAction());
        assertTrue(alert.isFinishing());
        alert = open(offline);
        alert.findViewById(R.id.applib_alert_offline_negative_button).performClick();
        assertTrue(alert.isFinishing());
    }
}
