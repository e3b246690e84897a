/*
 * Checks back-button behavior in the app's three-screen flow through AndroidHost. Names and Scan
 * screens go back to the main screen. On the main screen, without ads, a first back shows a "press
 * again" toast and a second back finishes the screen, but only within a time window measured on
 * the wall clock. With the billing bit set and ads on, back instead opens an exit dialog listing
 * apps, and closing it finishes the main screen.
 */
package com.rennenia.fingerprintlovescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import com.rennenia.applib.dialog.AdDialog;
import com.rennenia.applib.e.AppLibUtils;
import com.rennenia.fingerprintlovescanner.activity.MainActivity;
import com.rennenia.fingerprintlovescanner.activity.NamesActivity;
import com.rennenia.fingerprintlovescanner.activity.ScanActivity;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BackTest {

    /**
     * Presses back on the current screen and moves the clock 100 ms so the switch completes. It
     * returns the screen that was pressed, so callers can check where back was pressed from.
     */
    private static Activity back() {
        Activity screen = AndroidHost.current;
        screen.onBackPressed();
        AndroidHost.advance(100);
        return screen;
    }

    @Test
    public void namesGoesBackToMainWhichLeavesOnASecondBack() {
        StubServer.start();
        // ad-free, so the server's billing bit brings no exit dialog
        AppLibUtils.setAdblockPurchased(RuntimeEnvironment.getApplication(), true);
        // The start button opens NamesActivity.
        AndroidHost.launch().findViewById(R.id.main_start_button).performClick();
        AndroidHost.advance(100);
        assertTrue(back() instanceof NamesActivity);
        // After back() the host's current screen is the one now in front.
        Activity main = AndroidHost.current;
        assertTrue(main instanceof MainActivity);

        // The first back only shows the toast, and the second, inside the window, finishes the
        // screen.
        back();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void scanGoesBackToMainAndABackAfterTwoSecondsAsksAgain() throws InterruptedException {
        StubServer.start();
        AppLibUtils.setAdblockPurchased(RuntimeEnvironment.getApplication(), true);
        AndroidHost.launch().findViewById(R.id.main_start_button).performClick();
        AndroidHost.advance(100);
        AndroidHost.current.findViewById(R.id.layout_names_start_button).performClick();
        AndroidHost.advance(100);
        assertTrue(back() instanceof ScanActivity);
        Activity main = AndroidHost.current;
        assertTrue(main instanceof MainActivity);

        back();
        // the window is measured on the wall clock
        Thread.sleep(2100);
        // Clears earlier toasts, so the check below sees only the toast from this press.
        ShadowToast.reset();
        back();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void withTheBillingBitAndAdsBackOpensTheExitListWhoseCloseLeaves() throws InterruptedException {
        StubServer.start();
        // Feat 2 sets the billing bit named in the test, and ads stay on because nothing is
        // purchased.
        AppLibUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("Feat", 2).commit();
        Activity main = AndroidHost.launch();
        back();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AdDialog);
        assertTrue(dialog.isShowing());
        // The exit dialog takes the place of the "press again" toast.
        assertNull(ShadowToast.getLatestToast());
        ListView list = (ListView) dialog.findViewById(com.rennenia.applib.R.id.applib_free_apps_list_view);
        // the list loads on a background thread
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            Thread.sleep(50);
            AndroidHost.advance(100);
        }
        // The list shows two apps, and the screen stays open while it is showing.
        assertEquals(2, list.getCount());
        assertFalse(main.isFinishing());

        // Closing the dialog dismisses it and also finishes the main screen.
        dialog.findViewById(com.rennenia.applib.R.id.applib_alert_close_button).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(main.isFinishing());
    }
}
