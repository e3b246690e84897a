/*
 * Checks the Apps4U sync end to end against StubServer. A launch through AndroidHost must store
 * the settings in the library's preferences, fill the Advertisments, Apps and Translations tables,
 * and download each picture into the private "apps4u" directory. The open screen must also pick up
 * the new feature bits. The test then moves the stored a4uUptime back by UpdateDelay to show that
 * a fresh main screen restarts A4UDownloader only once that delay has passed. A second test checks
 * that HttpJsonClient returns null on a failed request instead of an earlier reply.
 */
package com.rennenia.applib.a4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.rennenia.applib.R;
import com.rennenia.applib.db.AppLibDatabaseHelper;
import com.rennenia.applib.dialog.AdDialog;
import com.rennenia.applib.e.AppLibUtils;
import com.rennenia.fingerprintlovescanner.activity.MainActivity;

import host.AndroidHost;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class A4USyncTest {

    @Test
    public void launchSyncsSettingsAppsAndPicturesThenWaitsUpdateDelay() {
        // AsyncTasks (the picture downloads) run inline, so the files are there when the service returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StubServer.start();
        Activity main = AndroidHost.launch();

        SharedPreferences prefs = AppLibUtils.getPreferences(main);
        // Feat, UpdateDelay and AutoRecomTimeout must hold the values the stub replies carry.
        assertEquals(79, prefs.getInt("Feat", 0));
        assertEquals(8640000L, prefs.getLong("UpdateDelay", 0));
        assertEquals(86400000L, prefs.getLong("AutoRecomTimeout", 0));
        SQLiteDatabase db = new AppLibDatabaseHelper(main).getReadableDatabase();
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "Advertisments"));
        assertEquals(4, DatabaseUtils.queryNumEntries(db, "Apps"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "Translations", "AppId=4100"));
        db.close();
        File dir = main.getDir("apps4u", Context.MODE_PRIVATE);
        // Each picture file must exist and be non-empty; File.length gives 0 for a missing file.
        for (String pic : new String[] { "pic2", "pic3", "pic4100" })
            assertTrue(pic, new File(dir, pic).length() > 0);

        // a4u_config_updated made the open screen reread Feat: bit 2 gives the exit dialog.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof AdDialog);
        // The exit dialog is closed so it is not left showing over the screens built next.
        exit.findViewById(R.id.applib_alert_close_button).performClick();

        // Right after the launch's sync, UpdateDelay has not passed, so no new sync starts.
        assertFalse(mainScreenStartsSync());
        // Once UpdateDelay has passed since the last start, the next check syncs again.
        prefs.edit().putLong("a4uUptime", prefs.getLong("a4uUptime", 0) - 8640000L).commit();
        assertTrue(mainScreenStartsSync());
    }

    @Test
    public void failedRequestGivesNullNotThePreviousReply() {
        StubServer.start();
        HttpJsonClient client = new HttpJsonClient();
        // The same request on port 1 cannot connect, and it must not return the reply from the
        // call before it.
        assertNotNull(client.fetchJson("http://ip-api.com/json"));
        assertNull(client.fetchJson("http://ip-api.com:1/json"));
        assertNotNull(client.postForm("http://backend.example/imgs/mtime.php", new String[] { "AppId" }, new String[] { "2" }));
        assertNull(client.postForm("http://backend.example:1/imgs/mtime.php", new String[] { "AppId" }, new String[] { "2" }));
    }

    /** Opens the main screen as the names screen's back does; true if it starts A4UDownloader within 600 ms. */
    private static boolean mainScreenStartsSync() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the services started so far, so that only those started by the new screen are
        // examined.
        while (shadowOf(app).getNextStartedService() != null)
            ;
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs 600 ms of the main looper, which is the window the new screen has to start the
        // sync.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // Services other than A4UDownloader are passed over.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
            if (A4UDownloader.class.getName().equals(started.getComponent().getClassName()))
                return true;
        return false;
    }
}
