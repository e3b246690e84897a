/*
 * Checks the library's side menu on a small test screen. The screen takes its feature mask from an
 * intent extra and records each menu action it handles. The tests read the menu's rows straight
 * from its adapter, open and close the drawer by drawing frames while the clock runs, and follow
 * the intents started by a selection. Bit 10 of the mask turns the menu on and bit 2 allows the
 * Remove ads row. Bit 1 sets up the Google+ layout, where the test checks the plain button and the
 * +1 button added on request.
 */
package com.rennenia.applib.sidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;
import com.rennenia.applib.R;
import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.applib.activity.ApplibActivity;
import com.rennenia.applib.e.AppLibUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A library screen, declared in no manifest, with the feature mask it is started with. */
    public static class MenuScreen extends ApplibActivity {
        /**
         * Holds the id of the last menu action, or -1 before any action has run.
         */
        int handled = -1;

        @Override
        protected void onCreate(Bundle state) {
            // Without a "mask" extra the screen starts with no features.
            initActivity(state, getIntent().getIntExtra("mask", 0));
            // Gives the screen the two ids the Google+ setup looks for: a holder layout with a
            // plain button inside, hidden until the setup shows it.
            RelativeLayout plusOneLayout = new RelativeLayout(this);
            plusOneLayout.setId(R.id.googleplusonehelperlayout);
            Button plain = new Button(this);
            plain.setId(R.id.plusOne);
            plain.setVisibility(View.GONE);
            plusOneLayout.addView(plain);
            setContentView(plusOneLayout);
        }

        @Override
        protected void handleMenuAction(int id) {
            // Recorded before the base class acts, so the id is kept even when the action starts
            // another screen.
            handled = id;
            super.handleMenuAction(id);
        }

        boolean enablePlusOne(boolean standIn) {
            // Gives the tests access to the protected setup on the screen's root view, passing the
            // argument through unchanged.
            return enableGooglePlusButton(getRootView(), standIn);
        }
    }

    private ActivityController<MenuScreen> screen(int mask) {
        // Returns an unstarted controller, so each test chooses how far to run the lifecycle.
        return Robolectric.buildActivity(MenuScreen.class, new Intent(app, MenuScreen.class).putExtra("mask", mask));
    }

    /** Draws the screen while the clock runs, so the drawer's slide can settle. */
    private static void settle(Activity activity) {
        // Thirty frames, each 50 ms of clock time apart, give the drawer's slide 1.5 s to finish.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter, so only adapter items count and rows that
            // are not TextViews are skipped.
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof TextView)
                texts.add(((TextView) row).getText().toString());
        }
        return texts;
    }

    @Test
    public void drawerListsItemsUnderHeaderAndSelectionRunsItsActionAndCloses() {
        StubServer.start();
        // Bit 10 turns the menu on and bit 2 allows the Remove ads row.
        MenuScreen menu = screen((1 << 10) | (1 << 2)).setup().get();
        DrawerLayout drawer = (DrawerLayout) menu.findViewById(R.id.applib_drawer_layout);
        ListView list = (ListView) menu.findViewById(R.id.applib_sidemenu_list);

        assertEquals(Arrays.asList("Settings", "Remove ads", "More apps", "Share", "About us"), rowTexts(list));
        // The header is the list's first child, but it is not one of the adapter's rows.
        View header = list.getChildAt(0);
        assertEquals(app.getString(R.string.applib_sample),
                ((TextView) header.findViewById(R.id.applib_sidemenu_header_text)).getText().toString());

        drawer.openDrawer(Gravity.START);
        settle(menu);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Drains any activities already started, so the next one read is the one the selection
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null)
            ;
        // Child 4 of the list is the Share row, because the header takes the first position.
        list.getChildAt(4).performClick(); // header, Settings, Remove ads, More apps, Share
        settle(menu);

        // 1300 is the id the menu passes to handleMenuAction for Share.
        assertEquals(1300, menu.handled);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        Intent shareOptions = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), shareOptions.getComponent().getClassName());
        // Share opens AlertActivity with a TYPE byte extra of 6.
        assertEquals(6, shareOptions.getByteExtra("TYPE", (byte) 0));
    }

    @Test
    public void removeAdsItemNeedsPremiumAndNoAdFreeAndMenuIsLockedWithoutItsBit() {
        StubServer.start();
        // Without bit 2 there is no Remove ads row.
        ListView noPremium = (ListView) screen(1 << 10).setup().get().findViewById(R.id.applib_sidemenu_list);
        assertFalse(rowTexts(noPremium).contains("Remove ads"));

        // Once ad-free, Remove ads stays hidden even with bit 2 set.
        AppLibUtils.setAdblockPurchased(app, true);
        ListView adFree = (ListView) screen((1 << 10) | (1 << 2)).setup().get().findViewById(R.id.applib_sidemenu_list);
        assertEquals(Arrays.asList("Settings", "More apps", "Share", "About us"), rowTexts(adFree));

        // Without bit 10 the drawer is locked closed and its list gets no adapter.
        MenuScreen off = screen(1 << 2).setup().get();
        DrawerLayout drawer = (DrawerLayout) off.findViewById(R.id.applib_drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        assertNull(((ListView) off.findViewById(R.id.applib_sidemenu_list)).getAdapter());
    }

    @Test
    public void googlePlusLayoutGetsPlainButtonOrPlusOneStandIn() {
        StubServer.start();
        // Bit 1 sets up the Google+ layout.
        MenuScreen screen = screen(1 << 1).setup().get();
        // Moves the clock 1 s so delayed setup work runs before the button is checked.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        // Play services are missing here, so the plain +1 button shows and opens the Google+ page.
        Button plain = (Button) screen.findViewById(R.id.plusOne);
        assertEquals(View.VISIBLE, plain.getVisibility());
        // The fallback should not log that the +1 button was not found.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("PlusOneButton not found")));
        plain.performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(app.getString(R.string.applib_exa_gplink), page.getDataString());

        // With the real button allowed, the layout gets the +1 button (once), whose click asks for a +1.
        assertTrue(screen.enablePlusOne(true));
        // A second call still returns true but adds nothing, so the holder keeps two children: the
        // plain button and one PlusOneButton.
        assertTrue(screen.enablePlusOne(true));
        ViewGroup layout = (ViewGroup) screen.findViewById(R.id.googleplusonehelperlayout);
        assertEquals(2, layout.getChildCount());
        // Lets the added button finish its setup before it is clicked.
        ShadowLooper.idleMainLooper();
        layout.getChildAt(1).performClick();
        assertTrue(layout.getChildAt(1) instanceof PlusOneButton);
        IntentForResult plusOne = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.plus.action.PLUS_ONE", plusOne.intent.getAction());
        // The +1 request is started for a result with request code 986.
        assertEquals(986, plusOne.requestCode);
    }
}
