/*
 * Walks from the launcher through the names screen to the scan screen, then drives the two-box
 * fingerprint scan with synthetic touches. openScan returns the scan activity, scanSound lets its
 * sound be recorded, and touch, hold and shown press a box, run time forward while stepping the
 * animations, and test whether a print appeared. The tests cover trimmed and default names, a full
 * two-print scan that opens the result screen, and holds too short to count.
 */
package com.rennenia.fingerprintlovescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.TextView;

import com.rennenia.applib.Screens;
import com.rennenia.fingerprintlovescanner.activity.NamesActivity;
import com.rennenia.fingerprintlovescanner.activity.ResultActivity;
import com.rennenia.fingerprintlovescanner.activity.ScanActivity;

import host.AndroidHost;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVibrator;

/**
 * ScanActivity times a hold with System.currentTimeMillis(), which follows the host's clock only
 * in instrumented classes, so it is instrumented here. That gives these tests a sandbox of their
 * own, where the stub server (bound by the other sandbox) cannot start: they run offline, which
 * these screens don't need.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.rennenia.fingerprintlovescanner.activity.ScanActivity")
public class NamesScanTest {

    /** From the launcher through the start button and the names screen, typing the two names. */
    static Activity openScan(String first, String second, boolean soundOn) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity main = AndroidHost.launch();
        // Sound is switched off with the main screen's button before start, so the scan screen
        // opens with sound off.
        if (!soundOn)
            main.findViewById(R.id.main_sound_button).performClick();
        main.findViewById(R.id.main_start_button).performClick();
        // The names screen is expected as current only after 100 ms have been advanced, not
        // straight after the click.
        AndroidHost.advance(100);
        Activity names = AndroidHost.current;
        assertTrue(names instanceof NamesActivity);
        Screens.assertSplashBeneath(names);
        ((EditText) names.findViewById(R.id.activity_names_first)).setText(first);
        ((EditText) names.findViewById(R.id.activity_names_second)).setText(second);
        names.findViewById(R.id.layout_names_start_button).performClick();
        AndroidHost.advance(100);
        assertTrue(AndroidHost.current instanceof ScanActivity);
        return AndroidHost.current;
    }

    /** The scan sound, which the host reports loaded (Robolectric's SoundPool loads nothing). */
    static SoundPool scanSound(Activity scan) throws ReflectiveOperationException {
        // Reads ScanActivity's private soundPool field by reflection; if that field is renamed,
        // this helper throws NoSuchFieldException.
        Field field = ScanActivity.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(scan);
        // Once R.raw.scan is marked loaded on the shadow, wasResourcePlayed can report whether the
        // activity played it.
        shadowOf(pool).notifyResourceLoaded(R.raw.scan, true);
        return pool;
    }

    static void touch(Activity scan, int boxId, int action) {
        // Down time and event time are both the current uptime; the event lands at local point
        // (10, 10) with meta state 0.
        long now = SystemClock.uptimeMillis();
        scan.findViewById(boxId).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /**
     * Holds the clock on for ms. Robolectric draws no frames, so each 100 ms step applies the
     * scanners' animations as a drawn frame would (its first frame fires the start listener, the
     * frame past 2,600 ms the end listener).
     */
    static void hold(Activity scan, long ms) {
        // Runs in whole 100 ms steps, rounded up: 2,700 gives 27 steps, 2,300 gives 23, and 250
        // would give 3.
        for (long done = 0; done < ms; done += 100) {
            for (int id : new int[] { R.id.scaner_box1, R.id.scaner_box2 }) {
                // A box whose getAnimation() is null is skipped, so only a running scan animation
                // is stepped.
                Animation animation = scan.findViewById(id).getAnimation();
                if (animation != null)
                    animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
            }
            AndroidHost.advance(100);
        }
    }

    static boolean shown(Activity scan, int fingerprintId) {
        // A print counts as shown when its view has any background drawable; the tests expect none
        // before its scan completes.
        return scan.findViewById(fingerprintId).getBackground() != null;
    }

    @Test
    public void typedNamesGoToTheScanScreen() {
        // The spaces around the second name are trimmed before it is passed on as SECOND_NAME.
        Activity scan = openScan("Anna", " Bob ", true);
        assertEquals("Anna", scan.getIntent().getStringExtra("FIRST_NAME"));
        assertEquals("Bob", scan.getIntent().getStringExtra("SECOND_NAME"));
        assertEquals("Anna", ((TextView) scan.findViewById(R.id.scan_name1)).getText().toString());
    }

    @Test
    public void emptyOrBlankNamesFallBackToTheirStrings() {
        // An empty first name and an all-space second name both give way to their default strings
        // from resources.
        Activity scan = openScan("", "   ", true);
        assertEquals(scan.getString(R.string.activity_names_first), scan.getIntent().getStringExtra("FIRST_NAME"));
        assertEquals(scan.getString(R.string.activity_names_second), scan.getIntent().getStringExtra("SECOND_NAME"));
    }

    @Test
    public void twoHeldScansShowPrintsAndOpenTheResult() throws Exception {
        Activity scan = openScan("Anna", "Bob", true);
        SoundPool sound = scanSound(scan);

        // A 2,700 ms hold passes the 2,600 ms end point, so the first print, the scan sound and a
        // 300 ms vibration are all there right after release.
        touch(scan, R.id.scan_box1, MotionEvent.ACTION_DOWN);
        hold(scan, 2700);
        touch(scan, R.id.scan_box1, MotionEvent.ACTION_UP);
        assertTrue(shown(scan, R.id.fingerprint1));
        assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.scan));
        ShadowVibrator vibrator = shadowOf(scan.getSystemService(Vibrator.class));
        assertEquals(300, vibrator.getMilliseconds());
        assertFalse(shown(scan, R.id.fingerprint2));

        // Box 2 is never released: its print appears during the hold, the heart only after 300 ms
        // more, and the result screen after another 2,000 ms, with the scan screen finishing.
        touch(scan, R.id.scan_box2, MotionEvent.ACTION_DOWN);
        hold(scan, 2700);
        assertTrue(shown(scan, R.id.fingerprint2));
        assertFalse(scan.findViewById(R.id.scan_heart_image).isShown());
        AndroidHost.advance(300);
        assertTrue(scan.findViewById(R.id.scan_heart_image).isShown());
        assertTrue(scan.findViewById(R.id.scan_heart_texts).isShown());
        AndroidHost.advance(2000);
        assertTrue(AndroidHost.current instanceof ResultActivity);
        assertTrue(scan.isFinishing());
        assertEquals("Anna & Bob", ((TextView) AndroidHost.current.findViewById(R.id.activity_result_names)).getText().toString());
    }

    @Test
    public void aScanCountsOnlyHeldForAtLeast2400msWithTheOtherBoxIdle() throws Exception {
        Activity scan = openScan("Anna", "Bob", false);
        SoundPool sound = scanSound(scan);
        touch(scan, R.id.scan_box1, MotionEvent.ACTION_DOWN);
        // 2,300 ms is 23 steps, short of the 2,400 ms minimum in the test name, so no print
        // follows.
        hold(scan, 2300);
        touch(scan, R.id.scan_box1, MotionEvent.ACTION_UP);
        assertFalse(shown(scan, R.id.fingerprint1));

        // Box 1 is pressed again and not released; box 2 is pressed 500 ms later. After 2,700 ms
        // in all, box 1's print shows, while box 2's 2,200 ms hold gives none.
        touch(scan, R.id.scan_box1, MotionEvent.ACTION_DOWN);
        hold(scan, 500);
        touch(scan, R.id.scan_box2, MotionEvent.ACTION_DOWN);
        hold(scan, 2200);
        touch(scan, R.id.scan_box2, MotionEvent.ACTION_UP);
        assertTrue(shown(scan, R.id.fingerprint1));
        assertFalse(shown(scan, R.id.fingerprint2));

        touch(scan, R.id.scan_box2, MotionEvent.ACTION_DOWN);
        // A 2,500 ms hold on box 2 clears the minimum, so its print appears.
        hold(scan, 2500);
        touch(scan, R.id.scan_box2, MotionEvent.ACTION_UP);
        assertTrue(shown(scan, R.id.fingerprint2));
        // the sound button turned sound off
        assertFalse(shadowOf(sound).wasResourcePlayed(R.raw.scan));
    }
}
