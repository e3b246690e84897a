/*
 * Checks the ad shown at app start under Robolectric, driving the whole host app through
 * AndroidHost against the stub server. Both tests run a first launch and close it so the server
 * settings are synced, then check what the second launch shows. With ads, a promoted-app dialog
 * appears. Tapping its image opens the store page, closes the dialog, hides the splash image and
 * schedules an install check. After an ad-free purchase, the splash animation runs and the content
 * shows with no ad dialog.
 */
package com.rennenia.applib.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.e.AppLibUtils;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    @Test
    public void secondLaunchShowsPromotedAppWhoseTapOpensItsLink() {
        // Runs AsyncTask work on the calling thread, so each sync is done before the next line
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StubServer.start();
        AndroidHost.launch().finish(); // the first launch syncs Feat 79 and the FrontApps4You bundle
        Activity main = AndroidHost.launch();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AdDialog);
        assertTrue(dialog.isShowing());
        // Taps the ad's image, which should both open the link and dismiss the dialog.
        dialog.findViewById(R.id.applib_fa4u_ad_image).performClick();

        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.zodiacmatch", store.getDataString());
        assertFalse(dialog.isShowing());
        // Runs the main-thread work posted by the tap, which hides the splash image.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, main.findViewById(R.id.splash_image).getVisibility());
        // The install check is found through the PendingIntent of the next scheduled alarm, whose
        // saved intent names its target and extras.
        Intent check = shadowOf(shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(A4UInstallVerifier.class.getName(), check.getComponent().getClassName());
        assertEquals("com.example.zodiacmatch", check.getStringExtra("APP_PACKAGE"));
        assertEquals("METHOD_FA4U", check.getStringExtra("AD_METHOD"));
    }

    @Test
    public void adFreeLaunchPlaysSplashAnimationThenShowsContentWithoutAd() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StubServer.start();
        AndroidHost.launch().finish();
        // Set after the first launch, so that launch still syncs as usual, and before the second
        // launch, which reads it.
        AppLibUtils.setAdblockPurchased(RuntimeEnvironment.getApplication(), true);
        Activity main = AndroidHost.launch();

        // splash_animation: fade in for 1 s, fade out from 2.5 s to 3.5 s
        assertEquals(3500, main.findViewById(R.id.splash_image).getAnimation().computeDurationHint());
        // The content is visible while the animation is still attached, so it is not held back
        // until the splash ends.
        assertEquals(View.VISIBLE, main.findViewById(R.id.applib_activity_content).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AdDialog);
    }
}
