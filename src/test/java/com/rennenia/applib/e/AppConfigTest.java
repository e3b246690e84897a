/*
 * Checks how AppConfig picks the AdMob banner unit from the ad provider rows stored in the local
 * data store. AppConfig is a per-process singleton that keeps the country it was first created in.
 * configIn therefore resets it, sets the network country and builds a fresh one each time. The
 * same stored rows can then be read as a US or a Polish device. Rows build up across the test, so
 * the order of the inserts matters.
 */
package com.rennenia.applib.e;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.rennenia.applib.Screens;
import com.rennenia.applib.a4u.AdProvider;
import com.rennenia.applib.a4u.AppDataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Resetting both before and after keeps one test's singleton, and the country it holds, from
     * leaking into the next test.
     */
    @Before
    @After
    public void freshConfig() throws Exception {
        Screens.freshAppConfig();
    }

    private void storeBanner(String provider, String pubId) {
        // Each row is a banner ("BA") for the given provider and publisher id, turned into
        // ContentValues for the "Advertisments" table.
        AppDataStore.insertRow(app, "Advertisments", new AdProvider(provider, "BA", pubId, 10000).toContentValues());
    }

    /** AppConfig as created in a country; it keeps the country for the process. */
    private AppConfig configIn(String country) throws Exception {
        Screens.freshAppConfig();
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso(country);
        return AppConfig.getInstance(app);
    }

    @Test
    public void bannerUnitIsVmInPolandElseFirstWellFormedAdmobElseTheAppsOwn() throws Exception {
        // With no stored rows, the app's own unit is used.
        assertEquals("ca-app-pub-0000000000000000/1111111111", configIn("us").getAdmobBannerUnit().pubId);

        // These two AdMob ids are malformed: the publisher part has 15 digits instead of 16, and
        // the unit part has 11 digits instead of 10.
        storeBanner("AM", "ca-app-pub-123456789012345/1234567890"); // 15 digits
        storeBanner("VM", "vm-banner");
        storeBanner("AM", "ca-app-pub-1234567890123456/12345678901"); // 11 digits
        // Neither bad AdMob id is taken, and the VM row only counts in Poland, so a US config
        // still falls back to the app's own unit.
        assertEquals("ca-app-pub-0000000000000000/1111111111", configIn("us").getAdmobBannerUnit().pubId);
        storeBanner("AM", "ca-app-pub-1234567890123456/1234567890");
        storeBanner("AM", "ca-app-pub-6543210987654321/0987654321");

        // Two well-formed AdMob rows now exist, and the first one stored is chosen.
        AdProvider unit = configIn("us").getAdmobBannerUnit();
        assertEquals("AM", unit.provider);
        assertEquals("ca-app-pub-1234567890123456/1234567890", unit.pubId);
        // In Poland the VM row wins over the well-formed AdMob rows stored after it.
        unit = configIn("pl").getAdmobBannerUnit();
        assertEquals("VM", unit.provider);
        assertEquals("vm-banner", unit.pubId);
    }
}
