/*
 * Pins the Apps4U data rules: how ids are coded in three-digit hex lists, how recommended ids and
 * promo titles fall back across languages, and how a promo's store link follows the store byte.
 * SyncedData writes the rows into the Robolectric application, and AppDataStore reads them back.
 */
package com.rennenia.applib.a4u;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class A4URulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void idListsHoldThreeHexDigitsPerIdWithoutTheAskingApp() {
        // Ids are read three characters at a time: 00a, 01f and fff give 10, 31 and 4095, and
        // trailing characters short of a full id add nothing.
        assertArrayEquals(new int[] { 10, 31, 4095 }, AppDescriptor.parseIdList("00a01fffff0", 1));
        assertArrayEquals(new int[] { 2, 3 }, AppDescriptor.parseIdList("0020030", 7));
        // Two characters are too short for a single id, so the result is null.
        assertNull(AppDescriptor.parseIdList("01", 5));
        // The only id is the asking app's own; once it is removed nothing is left, and the result
        // is null.
        assertNull(AppDescriptor.parseIdList("005", 5));
        // toHex pads to three digits: 10 gives "00a" and 291 gives "123".
        assertEquals("00a", AppDescriptor.toHex(10));
        assertEquals("01f", AppDescriptor.toHex(31));
        assertEquals("123", AppDescriptor.toHex(291));
    }

    @Test
    public void recommendedIdsFallBackToEnglishThenToAnyLanguage() {
        SyncedData.translation(app, 1, "PL", "", "", "002");
        SyncedData.translation(app, 1, "EN", "", "", "003004");
        SyncedData.translation(app, 9, "FR", "", "", "005");
        assertArrayEquals(new int[] { 2 }, AppDataStore.getRecommendedIds(app, 1, "PL"));
        // There is no DE row, so the EN list "003004" gives 3 and 4.
        assertArrayEquals(new int[] { 3, 4 }, AppDataStore.getRecommendedIds(app, 1, "DE"));
        // App 9 has neither DE nor EN, so its only translation, FR, is used.
        assertArrayEquals(new int[] { 5 }, AppDataStore.getRecommendedIds(app, 9, "DE"));
        // App 8 has no translation at all, so the result is null.
        assertNull(AppDataStore.getRecommendedIds(app, 8, "EN"));
    }

    @Test
    public void promoTakesTheLanguageThenEnglishThenTheFirstTranslation() throws Exception {
        SyncedData.app(app, 2, "com.example.lovequiz");
        SyncedData.translation(app, 2, "FR", "Quiz d'amour", "", "");
        SyncedData.translation(app, 2, "EN", "Love Quiz", "", "");
        SyncedData.translation(app, 2, "PL", "Quiz Miłosny", "", "");
        SyncedData.app(app, 3, "com.example.lovecalculator");
        SyncedData.translation(app, 3, "FR", "Calculatrice", "", "");
        SyncedData.picture(app, 2);
        SyncedData.picture(app, 3);

        // The locale "pl_PL" selects the PL row; store byte 0 gives the market link.
        AppPromo promo = AppDataStore.loadAppPromo(app, 2, (byte) 0, "pl_PL");
        assertEquals("Quiz Miłosny", promo.title);
        assertEquals("market://details?id=com.example.lovequiz", promo.url);
        assertEquals("com.example.lovequiz", promo.getPackageName());
        assertEquals("Love Quiz", AppDataStore.loadAppPromo(app, 2, (byte) 0, "DE").title);
        // Store byte 1 gives the samsungapps link, and app 3's only translation stands in for DE.
        AppPromo samsung = AppDataStore.loadAppPromo(app, 3, (byte) 1, "DE");
        assertEquals("Calculatrice", samsung.title);
        assertEquals("samsungapps://ProductDetail/com.example.lovecalculator", samsung.url);
        SyncedData.picture(app, 3).delete();
        // Once the picture file is deleted, the promo is null even though the app's rows remain.
        assertNull(AppDataStore.loadAppPromo(app, 3, (byte) 0, "FR"));
    }
}
