/*
 * Robolectric tests of the rate-us alert, TYPE 0, which the main screen starts when enough hours
 * separate the stored first launch from now and the server feature bits include 64. Nineteen hours
 * is too few and twenty-one is enough. Each test writes both values through launchAfter, builds
 * MainActivity, and answers the alert with later, rate or no.
 */
package com.rennenia.applib.activity;

import static com.rennenia.applib.Screens.alertType;
import static com.rennenia.applib.Screens.next;
import static com.rennenia.applib.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.rennenia.applib.Screens;
import com.rennenia.applib.e.AppLibUtils;
import com.rennenia.fingerprintlovescanner.R;
import com.rennenia.fingerprintlovescanner.activity.MainActivity;

import host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;

/** The rate-us prompt on a launch a day after the first. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void freshConfig() throws Exception {
        Screens.freshAppConfig();
    }

    /** Stores an earlier launch hoursAgo hours back and the server's feature bits, then launches. */
    private Activity launchAfter(int hoursAgo, int serverFeatures) {
        // For 21 hours, the first-enter time is now minus 75,600,000 ms; the L suffix makes the
        // product a long. APP_OPEN_TIME is stored as 1 before every launch.
        AppLibUtils.getPreferences(app).edit().putInt("Feat", serverFeatures).putInt("APP_OPEN_TIME", 1)
                .putLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis() - hoursAgo * 3600_000L).commit();
        // The launcher intent starts MainActivity the way a launch from the home screen would.
        return Robolectric.buildActivity(MainActivity.class, AndroidHost.launcherIntent()).setup().get();
    }

    @Test
    public void launchADayLaterShowsRateUsOnceAndStoresTheAnswer() {
        StubServer.start();
        Activity main = launchAfter(21, 64);
        Intent rateUs = next();
        assertEquals(0, alertType(rateUs));
        assertEquals("market://details?id=com.rennenia.fingerprintlovescanner", rateUs.getStringExtra(AlertActivity.EXTRA_APP_LINK));

        Activity alert = open(rateUs);
        // Later closes only the alert, keeps the main screen open and leaves rate-us enabled.
        alert.findViewById(R.id.applib_rateus_later).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(alert.isFinishing());
        assertFalse(main.isFinishing());
        assertFalse(AppLibUtils.isRateUsDisabled(app));

        // The same intent reopens the alert. Rating starts the store page and disables the prompt.
        open(rateUs).findViewById(R.id.applib_rateus_button).performClick();
        assertEquals("market://details?id=com.rennenia.fingerprintlovescanner", next().getDataString());
        assertTrue(AppLibUtils.isRateUsDisabled(app));

        // setRatedUs with 0 clears the stored answer so the no button starts from the same state.
        // No then opens the thanks alert, TYPE 9, and also disables the prompt.
        AppLibUtils.setRatedUs(app, 0);
        open(rateUs).findViewById(R.id.applib_rateus_no).performClick();
        Intent thanks = next();
        assertEquals(9, alertType(thanks));
        assertTrue(AppLibUtils.isRateUsDisabled(app));
        alert = open(thanks);
        alert.findViewById(R.id.applib_alert_offline_negative_button).performClick();
        assertTrue(alert.isFinishing());

        AppLibUtils.setRatedUs(app, 0);
        launchAfter(22, 64);
        assertNull(next()); // shown once
    }

    /**
     * Whether a launch opened the rate-us alert. Without Play services every third launch also
     * opens the update alert, and the clock that frames move may let a splash launch start its
     * session early, so other alerts are passed over.
     */
    private static boolean rateUsShown() {
        // Drains every started intent, so the next call sees only the screens of the next launch.
        for (Intent started; (started = next()) != null;)
            if (alertType(started) == 0)
                return true;
        return false;
    }

    @Test
    public void promptNeedsTwentyHoursAndTheServersGameBit() {
        StubServer.start();
        // At 19 hours with bit 64 it is too early. At 21 hours with 63, which lacks bit 64, there
        // is no prompt. At 21 hours with 79, which is 64 plus the low four bits, the prompt shows.
        launchAfter(19, 64);
        assertFalse(rateUsShown());
        launchAfter(21, 64 - 1);
        assertFalse(rateUsShown());
        launchAfter(21, 64 | 15);
        assertTrue(rateUsShown());
    }
}
