/*
 * Checks two helpers that read preferences: checkTrigger fires on every Nth call for a key, with a
 * separate count per key, and isAdFree is true when any of the three purchase flags is set.
 */
package com.rennenia.applib.e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLibUtilsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void checkTriggerFiresOnEveryThirdCallOfItsKey() {
        // Counting the calls for this key from 1 to 6, only calls 3 and 6 are multiples of 3, so
        // only indexes 2 and 5 are true.
        boolean[] fired = new boolean[6];
        for (int call = 0; call < 6; call++)
            fired[call] = AppLibUtils.checkTrigger(app, "billing_trigger", 3);
        assertArrayEquals(new boolean[] { false, false, true, false, false, true }, fired);
        // A new key starts its own count at zero, so its first call does not fire even after six
        // calls on the other key.
        assertFalse(AppLibUtils.checkTrigger(app, "other_trigger", 3));
    }

    @Test
    public void anyOfTheThreeProductsMakesTheAppAdFree() {
        // Each flag is set alone and cleared again, so each check shows that one flag is enough
        // and that clearing all three brings the ads back.
        assertFalse(AppLibUtils.isAdFree(app));
        AppLibUtils.setBasicPurchased(app, true);
        assertTrue(AppLibUtils.isAdFree(app));
        AppLibUtils.setBasicPurchased(app, false);
        AppLibUtils.setPremiumPurchased(app, true);
        assertTrue(AppLibUtils.isAdFree(app));
        AppLibUtils.setPremiumPurchased(app, false);
        AppLibUtils.setPlusPurchased(app, true);
        assertTrue(AppLibUtils.isAdFree(app));
        AppLibUtils.setPlusPurchased(app, false);
        assertFalse(AppLibUtils.isAdFree(app));
    }
}
