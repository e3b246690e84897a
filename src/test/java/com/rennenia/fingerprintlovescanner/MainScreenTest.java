/*
 * Drives the main screen's sound and help buttons on activities from AndroidHost.launch(). The
 * sound test clicks the button three times, checking the music setting, whether playback runs, and
 * which selector backs the button, then relaunches to see that the off state carries over. The
 * help test opens the about dialog, follows its mail link through a chooser and closes the dialog.
 */
package com.rennenia.fingerprintlovescanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.rennenia.applib.e.AppLibUtils;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Tells the button's look by the resource id its background drawable was inflated from, as
     * Robolectric's shadow records it; the on and off selector ids tell the two states apart.
     */
    private static int look(View button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void soundButtonTogglesMusicAndItsLookAndTheNextLaunchKeepsIt() {
        StubServer.start();
        // Stops music before launch, so the first isSoundStarted check depends on this launch
        // alone.
        AppLibUtils.stopMusic();
        // the host's media: only the background music can be played
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.background),
                new ShadowMediaPlayer.MediaInfo());
        Activity main = AndroidHost.launch();
        View sound = main.findViewById(R.id.main_sound_button);
        assertTrue(AppLibUtils.isSoundStarted(main));
        assertEquals(R.drawable.button_music_on_selector, look(sound));

        sound.performClick();
        assertFalse(AppLibUtils.isMusicEnabled(main));
        assertFalse(AppLibUtils.isSoundStarted(main));
        assertEquals(R.drawable.button_music_off_selector, look(sound));

        sound.performClick();
        assertTrue(AppLibUtils.isMusicEnabled(main));
        assertTrue(AppLibUtils.isSoundStarted(main));
        assertEquals(R.drawable.button_music_on_selector, look(sound));

        // A third click leaves music off before finish(), so the relaunch shows that the off state
        // reaches a new activity instance.
        sound.performClick();
        main.finish();
        main = AndroidHost.launch();
        assertEquals(R.drawable.button_music_off_selector, look(main.findViewById(R.id.main_sound_button)));
        assertFalse(AppLibUtils.isSoundStarted(main));
    }

    @Test
    public void helpShowsVersionClosesAndMailsThroughAChooser() {
        StubServer.start();
        Activity main = AndroidHost.launch();
        main.findViewById(R.id.main_help_button).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Version 1.0.7", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        about.findViewById(R.id.about_email_exa).performClick();
        // The mail link does not start a mail app directly: the next started activity is a
        // chooser, with the ACTION_SEND intent carried in EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "contact@rennenia.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Fingerprint Love Scanner", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the end of the body is pinned: the app line, then the device's Android release and
        // its model, each on its own line; anything before that may vary.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("App: Fingerprint Love Scanner v.1.0\nVersion: "
                + Build.VERSION.RELEASE + "\nModel: " + Build.MODEL));

        about.findViewById(R.id.about_us_close).performClick();
        assertFalse(about.isShowing());
    }
}
