/*
 * Robolectric tests of AdLoader.loadAd, which hands out the next promoted app on each call. It
 * draws from a synced bundle when one is stored, skipping installed packages and wrapping round,
 * and from the configured apps otherwise.
 */
package com.rennenia.applib.d;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.rennenia.applib.a4u.SyncedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * showDialog is overridden to do nothing, so loadAd can be called repeatedly without showing a
     * dialog.
     */
    private final AdLoader loader = new AdLoader(app, false) {
        @Override
        public void showDialog(AdDialog dialog, boolean interstitial) {
        }
    };

    @Test
    public void syncedBundlesTakeTurnsFromTheStoredIndexSkippingInstalledApps() throws Exception {
        // The bundle is app 1's translation 4097, which holds the AppList value. Its members'
        // translations and pictures use 4096 plus the app id, and each Description holds that
        // member's store link.
        SyncedData.app(app, 1, app.getPackageName());
        SyncedData.translation(app, 4097, "EN", "FrontApps4You", "", "004005006");
        for (int id = 4; id <= 6; id++) {
            SyncedData.app(app, id, "com.example.app" + id);
            SyncedData.translation(app, 4096 + id, "EN", "", "market://details?id=com.example.app" + id, "");
            SyncedData.picture(app, 4096 + id);
        }
        // With app 5 installed, the turns go to app 4, then app 6, then back to app 4.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.app5";
        shadowOf(app.getPackageManager()).installPackage(installed);

        AdInfo ad = loader.loadAd();
        assertEquals("com.example.app4", ad.getPackageName());
        assertEquals("market://details?id=com.example.app4", ad.getLink());
        assertEquals("com.example.app6", loader.loadAd().getPackageName());
        assertEquals("com.example.app4", loader.loadAd().getPackageName());
    }

    @Test
    public void withoutSyncedBundlesTheConfiguredAppsTakeTurns() {
        StubServer.start(); // AppConfig may look up the country
        // With no synced rows, the configured Love Calculator and Zodiac Match alternate, starting
        // from Love Calculator.
        AdInfo first = loader.loadAd();
        AdInfo second = loader.loadAd();
        assertEquals("com.example.lovecalculator", first.getPackageName());
        assertEquals("market://details?id=com.example.lovecalculator", first.getLink());
        assertEquals("com.example.zodiacmatch", second.getPackageName());
        assertEquals("com.example.lovecalculator", loader.loadAd().getPackageName());
    }
}
