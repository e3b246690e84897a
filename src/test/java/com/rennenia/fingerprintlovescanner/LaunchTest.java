/*
 * Checks a cold start of the launcher screen: with StubServer started, AndroidHost.launch() must
 * show all six main buttons with the splash beneath, and leave preferences holding an open count
 * of 1 and a first-entry time no earlier than a moment taken just before launch.
 */
package com.rennenia.fingerprintlovescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.rennenia.applib.Screens;
import com.rennenia.applib.e.AppLibUtils;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartShowsButtonsAndStoresOpenCountAndFirstTime() {
        StubServer.start();
        // Read before launch, so any first-entry time written during launch must be at least this
        // value.
        long before = System.currentTimeMillis();
        Activity main = AndroidHost.launch();

        for (int id : new int[] { R.id.main_start_button, R.id.main_help_button, R.id.main_sound_button,
                R.id.main_share_button, R.id.main_fblike_button, R.id.main_otherapps_button })
            assertTrue(main.findViewById(id).isShown());
        Screens.assertSplashBeneath(main);
        SharedPreferences prefs = AppLibUtils.getPreferences(main);
        assertEquals(1, prefs.getInt("APP_OPEN_TIME", 0));
        assertTrue(prefs.getLong("APP_FIRST_ENTER_TIME", 0) >= before);
    }
}
