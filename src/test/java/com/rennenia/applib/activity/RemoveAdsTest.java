/*
 * Robolectric tests of removing ads. The shop button and the remove-ads alert (TYPE 1) lead to the
 * Play-services update alert (TYPE 5). Offline they lead to the offline alert, and once bought to
 * an Already purchased dialog and screens without a shop button or banner. A softer alert (TYPE 4)
 * shows on every third launch until declined. A Samsung build configured through overridden
 * resources handles the shop button without starting any screen.
 */
package com.rennenia.applib.activity;

import static com.rennenia.applib.Screens.alertType;
import static com.rennenia.applib.Screens.next;
import static com.rennenia.applib.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.rennenia.applib.Screens;
import com.rennenia.applib.e.AppConfig;
import com.rennenia.applib.e.AppLibUtils;
import com.rennenia.fingerprintlovescanner.R;

import host.AndroidHost;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;

/** Removing ads. Google Play services are missing here, as the real library reports. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void freshConfig() throws Exception {
        Screens.freshAppConfig();
    }

    @Test
    public void shopAndRemoveAdsAlertStartThePurchase() {
        StubServer.start();
        Activity main = AndroidHost.launch();
        Screens.skipStarted();

        // Play services are missing, so the shop click ends in the forced update alert.
        main.findViewById(R.id.main_shop_button).performClick();
        assertEquals(5, alertType(next())); // forced update-Play-services alert

        // The remove-ads alert is opened directly; its buy button finishes it and also leads to
        // the update alert.
        Activity removeAds = open(new Intent(app, AlertActivity.class).putExtra("TYPE", (byte) 1));
        removeAds.findViewById(R.id.alert_buy_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(removeAds.isFinishing());
        assertEquals(5, alertType(next()));

        Screens.setOnline(false);
        main.findViewById(R.id.main_shop_button).performClick();
        assertEquals(8, alertType(next()));

        Screens.setOnline(true);
        // Once the purchase flag is set, the shop click shows a dialog and starts no screen. A
        // fresh launch then hides the shop button and leaves the banner area empty.
        AppLibUtils.setAdblockPurchased(app, true);
        main.findViewById(R.id.main_shop_button).performClick();
        assertEquals("Already purchased", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        assertNull(next());

        main = AndroidHost.launch();
        assertEquals(View.GONE, main.findViewById(R.id.main_shop_button).getVisibility());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.ad_view_layout)).getChildCount());
    }

    @Test
    public void softPlayServicesAlertEveryThirdStartUntilNo() {
        StubServer.start();
        // Launches 1 and 2 land on a non-alert screen and launch 3 on the soft alert, TYPE 4. Its
        // no button, which reuses the rate-us id, keeps launches 4 to 6 free of it, while the
        // forced alert still shows.
        for (int start = 1; start <= 2; start++)
            assertFalse(AndroidHost.launch() instanceof AlertActivity);
        Activity soft = AndroidHost.launch();
        assertEquals(4, alertType(soft.getIntent()));
        soft.findViewById(R.id.applib_rateus_no).performClick();

        for (int start = 4; start <= 6; start++)
            assertFalse(AndroidHost.launch() instanceof AlertActivity);
        AndroidHost.current.findViewById(R.id.main_shop_button).performClick();
        assertEquals(5, alertType(next())); // the forced one still shows
    }

    @Test
    public void samsungBuildGoesThroughTheSamsungStandIn() {
        StubServer.start();
        // AppConfig is first obtained through the Samsung view of the app, before the launch, so
        // it reads the Samsung names from the overridden resources.
        AppConfig.getInstance(samsungBuild(app));
        Activity main = AndroidHost.launch();
        Screens.skipStarted();
        assertTrue(AppLibUtils.isPurchaseRestored(app)); // its purchase query answered: nothing bought

        main.findViewById(R.id.main_shop_button).performClick();
        // Idling runs the shop click's queued work. No screen is started, the app stays not
        // ad-free and the shop button stays visible.
        ShadowLooper.idleMainLooper();
        assertNull(next()); // no Google Play prompt
        assertFalse(AppLibUtils.isAdFree(app));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_shop_button).getVisibility());
    }

    /**
     * The app as a Samsung-store build sees itself: its resources also hold the Samsung marker and
     * the remove-ads group and item ids. AppConfig reads them by name, as it does in such a build.
     */
    private static Context samsungBuild(Context app) {
        // The three names get ids counting up from first in list order, and getString answers
        // those ids with "100000" plus the index. For example, applib_samsung_adblock_group_id has
        // index 1, so its id is first + 1 and its string is "1000001". All other names and ids go
        // to the real resources.
        final List<String> names = Arrays.asList("applib_is_samsung_app", "applib_samsung_adblock_group_id",
                "applib_samsung_adblock_item_id");
        final int first = 0x7f7f0000;
        Resources base = app.getResources();
        // The subclass reuses the real assets, display metrics and configuration, so only the two
        // overridden lookups differ.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return names.contains(name) ? first + names.indexOf(name) : super.getIdentifier(name, type, pkg);
            }

            @Override
            public String getString(int id) {
                // The range check covers exactly the three ids handed out by getIdentifier.
                return id >= first && id < first + names.size() ? "100000" + (id - first) : super.getString(id);
            }
        };
        // The wrapper returns the overridden resources and passes every other call to the real
        // application.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }

            @Override
            public Context getApplicationContext() {
                return this; // the build's own application sees the same resources
            }
        };
    }
}
