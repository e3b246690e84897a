package com.rennenia.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.applib.e.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared steps of the library's tests. */
public class Screens {

    /** AppConfig keeps the first context for the process: each test starts from a new one. */
    public static void freshAppConfig() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The next screen or link the app asked for, or null. */
    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void skipStarted() {
        while (next() != null)
            ;
    }

    public static byte alertType(Intent intent) {
        return intent.getByteExtra("TYPE", (byte) -1);
    }

    public static Activity open(Intent intent) {
        return Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
    }

    public static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Fails while the splash picture is drawn over the shown content or banner strip, or through them. */
    public static void assertSplashBeneath(Activity activity) {
        View splash = activity.findViewById(R.id.splash_image);
        ViewGroup frame = (ViewGroup) splash.getParent();
        for (int id : new int[] { R.id.applib_activity_content, R.id.ad_image_exa }) {
            View view = activity.findViewById(id);
            if (!view.isShown())
                continue;
            assertSame(frame, view.getParent());
            assertTrue(frame.indexOfChild(splash) < frame.indexOfChild(view));
            assertEquals(PixelFormat.OPAQUE, view.getBackground().getOpacity());
        }
    }
}
