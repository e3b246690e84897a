// Stand-in for Google's in-app billing helper, which is not served; there is no Play store here,
// so setup, queries and purchase flows all answer a failure and nothing is ever purchased.
package com.rennenia.applib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    private static final String UNAVAILABLE = "billing service unavailable";

    public IabHelper(Context context, String publicKey) {
    }

    /**
     * Answers the listener at once, before startSetup returns, and always with a failure; Google's
     * helper binds to the Play billing service and reports setup only once that connection is
     * made.
     */
    public void startSetup(OnSetupFinishedListener listener) {
        if (listener != null)
            listener.onSetupFinished(new IabResult(UNAVAILABLE));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus,
            OnQueryInventoryFinishedListener listener) {
        if (listener != null)
            listener.onQueryInventoryFinished(new IabResult(UNAVAILABLE), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnPurchaseFinishedListener listener, String payload) {
        if (listener != null)
            listener.onPurchaseFinished(new IabResult(UNAVAILABLE), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }

    public void pause() {
    }
}
