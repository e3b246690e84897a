/*
 * Robolectric tests of the banner area on each screen. Before any sync it holds the AdMob view.
 * Once ad providers including VM are stored, it holds the com.d.a.a_2 view. Offline, the scan
 * screen shows the local banner placeholder instead, and after ads are bought the area stays
 * empty.
 */
package com.rennenia.applib.activity;

import static com.rennenia.applib.Screens.alertType;
import static com.rennenia.applib.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.rennenia.applib.Screens;
import com.rennenia.applib.a4u.AdProvider;
import com.rennenia.applib.a4u.AppDataStore;
import com.rennenia.applib.e.AppLibUtils;
import com.rennenia.fingerprintlovescanner.R;
import com.rennenia.fingerprintlovescanner.activity.ScanActivity;

import host.AndroidHost;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** The banner area of each screen. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, so every test starts from a fresh app config and
     * leaves one behind.
     */
    @Before
    @After
    public void freshConfig() throws Exception {
        Screens.freshAppConfig();
    }

    private static ViewGroup bannerArea(Activity screen) {
        return screen.findViewById(R.id.ad_view_layout);
    }

    /**
     * The scan screen is started with both name extras set.
     */
    private Activity scanScreen() {
        return Robolectric.buildActivity(ScanActivity.class, new Intent(app, ScanActivity.class)
                .putExtra("FIRST_NAME", "Ann").putExtra("SECOND_NAME", "Bob")).setup().get();
    }

    @Test
    public void admobBannerThenVmBannerOnceSyncedAndPlaceholderOffline() {
        StubServer.start();
        // The network country is set to pl before the launch, and these banner checks run under
        // it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("pl");
        Activity main = AndroidHost.launch(); // nothing synced yet: the app's AdMob unit
        assertEquals(1, bannerArea(main).getChildCount());
        assertTrue(bannerArea(main).getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, main.findViewById(R.id.ad_image_exa).getVisibility());

        main.findViewById(R.id.main_start_button).performClick();
        // Half a second on the host clock lets the start button open the next screen, which
        // AndroidHost.current then holds.
        AndroidHost.advance(500);
        Activity names = AndroidHost.current; // the sync stored the server's providers, VM among them
        assertTrue(bannerArea(names).getChildAt(0) instanceof com.d.a.a_2);

        // Offline, the scan screen adds no banner view and instead shows the placeholder with the
        // banner drawable.
        Screens.setOnline(false);
        Activity scan = scanScreen(); // the one screen that keeps the placeholder
        ImageView placeholder = scan.findViewById(R.id.ad_image_exa);
        assertEquals(0, bannerArea(scan).getChildCount());
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(R.drawable.banner, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
        Screens.skipStarted();
        // Tapping the placeholder opens the offline alert (TYPE 8) while offline, and the
        // publisher's store search once back online.
        placeholder.performClick();
        assertEquals(8, alertType(next()));
        Screens.setOnline(true);
        placeholder.performClick();
        assertEquals("market://search?q=pub:Rennenia", next().getDataString());
    }

    @Test
    @Config(qualifiers = "land")
    public void vmBannerInLandscapeSpansTheScreenWidth() throws Exception {
        StubServer.start();
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("pl");
        // A single stored VM banner provider is enough for the scan screen to show the com.d.a.a_2
        // view, without running the main screen's sync.
        AppDataStore.insertRow(app, "Advertisments", new AdProvider("VM", "BA", "vm-banner", 10000).toContentValues());
        Activity scan = scanScreen();
        assertTrue(bannerArea(scan).getChildAt(0) instanceof com.d.a.a_2);
        // adSize is private in ApplibBaseActivity, so reflection reads the size the screen chose.
        // In landscape, its width equals the display width and exceeds its height.
        Field adSize = ApplibBaseActivity.class.getDeclaredField("adSize");
        adSize.setAccessible(true);
        com.d.a.e size = (com.d.a.e) adSize.get(scan);
        assertEquals(scan.getResources().getDisplayMetrics().widthPixels, size.width);
        assertTrue(size.width > size.height);
    }

    @Test
    public void adFreeRemovesBannerAndPlaceholder() {
        StubServer.start();
        // The ad-free flag is set before any screen opens. The scan screen then has no banner and
        // hides the placeholder, both online and offline.
        AppLibUtils.setAdblockPurchased(app, true);
        Activity scan = scanScreen();
        assertEquals(0, bannerArea(scan).getChildCount());
        assertEquals(View.GONE, scan.findViewById(R.id.ad_image_exa).getVisibility());

        Screens.setOnline(false);
        scan = scanScreen();
        assertEquals(View.GONE, scan.findViewById(R.id.ad_image_exa).getVisibility());
    }
}
