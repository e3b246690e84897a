/*
 * Checks the result screen, opened directly with two names. One test covers the shown texts,
 * sharing through an alert to a chosen target, and the next button waiting about 10 s for an ad.
 * Another covers back and the offline case, where both buttons leave at once. A third puts a VM
 * interstitial in the ad table and counts the names screens started, and the last draws scores by
 * reflection to check their range.
 */
package com.rennenia.fingerprintlovescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.Screens;
import com.rennenia.applib.a4u.AdProvider;
import com.rennenia.applib.a4u.AppDataStore;
import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.fingerprintlovescanner.activity.MainActivity;
import com.rennenia.fingerprintlovescanner.activity.NamesActivity;
import com.rennenia.fingerprintlovescanner.activity.ResultActivity;

import host.AndroidHost;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResolveInfo;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    /** Opens the result screen as ScanActivity does. */
    private static Activity openResult() {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ResultActivity.class).putExtra("FIRST_NAME", "Anna").putExtra("SECOND_NAME", "Bob")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Robolectric's setup() runs create, start, post-create, resume and visible; the activity
        // is also stored as AndroidHost.current so the steps that follow start from the result
        // screen.
        return AndroidHost.current = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void goOffline() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void showsNamesAndScoreSharesItAndNextOpensNamesWhenNoAdComes() {
        Application app = RuntimeEnvironment.getApplication();
        // two share targets: a mail app and another
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Two plain-text ACTION_SEND targets; the mail one is added second, and the list click at
        // position 1 below is expected to pick it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, ShadowResolveInfo.newResolveInfo("Chat", "com.example.chat", "com.example.chat.Send"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, ShadowResolveInfo.newResolveInfo("Mail", "com.example.mail", "com.example.mail.Compose"));
        Activity result = openResult();
        assertEquals("Anna & Bob", text(result, R.id.activity_result_names));
        assertEquals("Your love match", text(result, R.id.activity_result_fit));
        String score = text(result, R.id.activity_result_result);
        // The score is random, so only its form is checked; passing it as the message shows the
        // actual text on failure.
        assertTrue(score, score.matches("\\d+%"));

        result.findViewById(R.id.activity_result_shareButton).performClick();
        AndroidHost.advance(100);
        Activity alert = AndroidHost.current;
        assertTrue(alert instanceof AlertActivity);
        // TYPE must be 7; the default 0 is used only when the extra is absent, so a missing extra
        // fails too.
        assertEquals(7, alert.getIntent().getByteExtra("TYPE", (byte) 0));
        assertEquals("Share your result", text(alert, com.rennenia.applib.R.id.alert_applib_title_label));
        assertEquals("We took the Fingerprint Love Scanner test. Our result:\n" + score + "\nTry it with your sweetheart!",
                alert.getIntent().getStringExtra("def_msg"));
        ViewGroup content = (ViewGroup) alert.findViewById(com.rennenia.applib.R.id.applib_alert_content);
        // The share targets list is taken to be the last child of the alert's content group.
        ListView targets = (ListView) content.getChildAt(content.getChildCount() - 1);
        targets.performItemClick(null, 1, 1);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.mail", mail.getComponent().getPackageName());
        assertEquals("Our love test result", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body is compared with its newlines removed, so the words and score must match
        // but the line layout need not.
        assertEquals("We took the Fingerprint Love Scanner test. Our result:" + score + "Try it with your sweetheart!",
                mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().replace("\n", ""));

        result.findViewById(R.id.activity_result_next_button).performClick();
        assertEquals(View.VISIBLE, result.findViewById(R.id.loader).getVisibility());
        // With no ad arriving, the screen is still open at 9,900 ms and has finished by 10,100 ms,
        // with the names screen current, so the wait gives up somewhere between.
        AndroidHost.advance(9900);
        assertFalse(result.isFinishing());
        AndroidHost.advance(200);
        assertTrue(result.isFinishing());
        assertTrue(AndroidHost.current instanceof NamesActivity);
    }

    @Test
    public void backWaitsForTheAdThenGoesToMainAndOfflineBothGoAtOnce() {
        Activity result = openResult();
        // Back goes through the same ad wait as next but leads to the main screen.
        result.onBackPressed();
        AndroidHost.advance(9900);
        assertFalse(result.isFinishing());
        AndroidHost.advance(200);
        assertTrue(AndroidHost.current instanceof MainActivity);

        // With no active network there is no wait: one 100 ms step is enough for next to reach the
        // names screen and for back to reach the main screen.
        goOffline();
        result = openResult();
        result.findViewById(R.id.activity_result_next_button).performClick();
        AndroidHost.advance(100);
        assertTrue(AndroidHost.current instanceof NamesActivity);

        result = openResult();
        result.onBackPressed();
        AndroidHost.advance(100);
        assertTrue(AndroidHost.current instanceof MainActivity);
    }

    @Test
    public void aFailedVmInterstitialOpensNamesOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The country ISO and a fresh app config set the conditions for the inserted ad row;
        // freshAppConfig runs again in finally whether or not the assertions pass.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("pl");
        Screens.freshAppConfig();
        try {
            // Adds an ad row for provider VM of kind IN with the value 10000; the VM interstitial
            // answers each load with a failure posted to the main looper.
            AppDataStore.insertRow(app, "Advertisments", new AdProvider("VM", "IN", "vm-interstitial", 10000).toContentValues());
            openResult().findViewById(R.id.activity_result_next_button).performClick();
            // Idling the main looper for 11 s delivers the posted failure and anything timed up to
            // 11 s, so both the failure and the 10 s wait have had a chance to start the names
            // screen.
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
            int names = 0;
            // Drains every started activity and counts those aimed at NamesActivity; exactly one
            // shows that the failure and the wait did not each open it.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;)
                if (started.getComponent().getClassName().equals(NamesActivity.class.getName()))
                    names++;
            assertEquals(1, names);
        } finally {
            Screens.freshAppConfig();
        }
    }

    @Test
    public void scoresRunFrom30To100() throws Exception {
        Activity result = openResult();
        // randomResult is private and is called by reflection; if it is renamed, this test throws
        // NoSuchMethodException.
        Method draw = ResultActivity.class.getDeclaredMethod("randomResult");
        draw.setAccessible(true);
        // min starts at 100 and max at 0, so the first draw sets both; over 5,000 draws the lowest
        // must be exactly 30 and the highest anywhere from 95 to 100.
        int min = 100, max = 0;
        for (int i = 0; i < 5000; i++) {
            int score = (Integer) draw.invoke(result);
            min = Math.min(min, score);
            max = Math.max(max, score);
        }
        assertEquals(30, min);
        assertTrue(max >= 95 && max <= 100);
    }
}
