/*
 * Wraps IabHelper in-app billing for three SKUs (basic, premium, plus) that a BillingProvider
 * supplies. The constructor checks Play Services and sets billingSupported. setup() then creates
 * the client and, once setup succeeds, queries the inventory for the non-empty SKUs.
 * inventoryListener and purchaseListener both go through applyEntitlement, which stores the
 * purchased flags through AppLibUtils and reports each result to the BillingCallback. Callers must
 * call setup() before purchaseBasic(), pass activity results to handleActivityResult, and call
 * dispose() when done. The context is cast to Activity for purchases and dialogs.
 */
package com.rennenia.applib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rennenia.applib.billing.IabHelper;
import com.rennenia.applib.billing.IabResult;
import com.rennenia.applib.billing.Inventory;
import com.rennenia.applib.billing.Purchase;
import com.rennenia.applib.billing.SkuDetails;
import com.rennenia.applib.e.AppLibUtils;
import com.rennenia.applib.e.BillingProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;

/**
 * Klasa obslugujaca proces billingowy dla wersji premium.
 */
public class BillingHelper {

    /** Tag api */
    private final String tag = "BillingHelper";

    private String skuBasic;
    private String skuPremium;
    private String skuPlus;

    private String publicKey;

    /**
     * Set only by checkPlayServices; while false, setup, purchase and dispose return early.
     */
    private boolean billingSupported = false;
    private boolean debugLog;

    /**
     * True only after a successful IabHelper setup, and cleared if setup fails or throws;
     * purchase, pause, result handling and dispose depend on it.
     */
    protected boolean billingReady;

    private Context context;

    private IabHelper billingClient;
    private ArrayList<String> skuList;

    private BillingCallback callback;

    public static String triggerKey = "billing_trigger";

    /** Preference that the update alert's "no" sets to false to stop the soft prompt */
    public static String UPDATE_ALERT_KEY = "update_alert";

    /**
     * Last result of the Play Services check, kept so that showPlayServicesError can show the
     * dialog only for missing, outdated or disabled services.
     */
    private int playServicesStatus;

    private IabHelper.OnQueryInventoryFinishedListener inventoryListener = new IabHelper.OnQueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult queryResult, Inventory inventory) {

            // Entitlements and SKU details are guarded separately, so details are still sent if
            // applying entitlements throws. onSetup is called only on a successful query, and on
            // failure the callback gets nothing.
            if (queryResult != null && queryResult.isFailure() == false && inventory != null) {
                try {
                    applyInventory(skuBasic, inventory);
                    applyInventory(skuPremium, inventory);
                    applyInventory(skuPlus, inventory);
                } catch (Exception e) {
                }
                try {
                    applyDetails(skuBasic, inventory);
                    applyDetails(skuPremium, inventory);
                    applyDetails(skuPlus, inventory);
                } catch (Exception e) {
                }
                if (callback != null)
                    callback.onSetup(queryResult.isSuccess());
            } else {
                if (debugLog)
                    Log.d(tag, "query inventory failed" + queryResult.getMessage());
            }

        }
    };

    private IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {

            if (result != null && result.isFailure() == false && purchase != null) {
                // Purchase state 0 counts as owned; any other state stores the flag as false.
                applyEntitlement(purchase.getSku(), (purchase.getPurchaseState() == 0) ? true : false);
            }

        }
    };

    /**
     * Returns silently when setup has not finished (billingReady false), and reports onUnavailable
     * when setup() was never called or dispose() cleared the client.
     */
    private void launchPurchase(String sku) {
        if (!billingSupported) {
            if (debugLog)
                Log.d(tag, "Billing not supported!");
            showPlayServicesError();
            return;
        }

        if (billingClient == null) {
            if (callback != null)
                callback.onUnavailable();
            return;
        }

        try {
            // Request code 10001 tags the purchase activity, so its onActivityResult has to be
            // passed to handleActivityResult to complete the flow.
            if (billingReady)
                billingClient.launchPurchaseFlow((Activity) context, sku, 10001, purchaseListener, "kjghuig");

        } catch (Exception e) {

        }
    }

    private void applyInventory(String sku, Inventory inventory) {
        if (sku == null || sku.isEmpty() || inventory == null)
            return;

        // Check whether the sku has been purchased
        Purchase purchase = inventory.getPurchase(sku);

        // A SKU with no purchase in the inventory stores false, so a purchase missing from the
        // query clears the saved flag.
        applyEntitlement(sku, purchase != null && purchase.getPurchaseState() == 0);

    }

    /**
     * A SKU that matches none of the three still reaches the callback without changing stored
     * flags; stored flags also need a non-null context.
     */
    private void applyEntitlement(String sku, boolean hasAccess) {
        if (sku == null || sku.isEmpty())
            return;

        if (context != null) {
            if (sku.equals(skuBasic))
                AppLibUtils.setBasicPurchased(context, hasAccess);
            else if (sku.equals(skuPremium))
                AppLibUtils.setPremiumPurchased(context, hasAccess);
            else if (sku.equals(skuPlus))
                AppLibUtils.setPlusPurchased(context, hasAccess);
        }

        if (callback != null)
            callback.onEntitlement(sku, hasAccess);
    }

    private void applyDetails(String sku, Inventory inventory) {
        if (sku == null || sku.isEmpty() || inventory == null)
            return;

        // Details are sent only when the inventory holds them for this SKU and a callback is set.
        SkuDetails details = inventory.getSkuDetails(sku);
        if (details != null && callback != null)
            callback.onSkuDetails(details);
    }

    private void showPlayServicesError() {
        if (playServicesStatus == ConnectionResult.SERVICE_MISSING
                || playServicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || playServicesStatus == ConnectionResult.SERVICE_DISABLED) {
            AppLibUtils.showPlayServicesDialog((Activity) context, true);
        }
    }

    /**
     * @param context
     *            Activity context
     * @param provider
     *            BillingProvider, ktory zwraca publicKey i SKU
     * @param callback
     *            odbiera wyniki z Google Play
     */
    public BillingHelper(Context context, BillingProvider provider, BillingCallback callback) {

        this.context = context;
        skuBasic = provider.getAdblockId();
        skuPremium = provider.getPremiumId();
        skuPlus = provider.getPremiumPromoId();
        publicKey = provider.getPublicKey();
        this.callback = callback;

        Log.d("AppLibBilling", "skuPremiumVersion: " + skuPremium);

        // Runs the Play Services check once here, so billingSupported is fixed at construction
        // unless checkPlayServices is called again.
        checkPlayServices();

        if (!billingSupported && debugLog) {
            Log.d(tag, "Billing not supported!");
        }

    }

    public void setup() {
        try {
            if (!billingSupported) {
                if (debugLog)
                    Log.d(tag, "Billing not supported!");
                return;
            }

            if (debugLog)
                if (debugLog)
                    Log.d(tag, "initGooglePlayBillingService()");

            // A new client is created on each setup() call.
            billingClient = new IabHelper(context, publicKey);

            billingClient.startSetup(new IabHelper.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        if (debugLog)
                            Log.d(tag, "Problem setting up In-app Billing: " + result);
                        billingReady = false;
                    } else {
                        billingReady = true;
                        // Only non-empty SKU ids go into the query list; a provider returning null
                        // or "" for one SKU just leaves it out.
                        skuList = new ArrayList<String>();

                        if (skuBasic != null && !skuBasic.isEmpty())
                            skuList.add(skuBasic);

                        if (skuPremium != null && !skuPremium.isEmpty()) {
                            skuList.add(skuPremium);
                            Log.d("AppLibBilling", "Adding premium to sku list");
                        }
                        if (skuPlus != null && !skuPlus.isEmpty()) {
                            skuList.add(skuPlus);
                            Log.d("AppLibBilling", "Adding premium to sku list");
                        }
                        try {
                            // The first argument asks the query to return SKU details too, which
                            // applyDetails reads from the inventory.
                            billingClient.queryInventoryAsync(true, skuList,
                                    inventoryListener);
                        } catch (Exception e) {
                            Log.d("AppLibBilling", "Query inventory failed: " + e.toString());
                            if (debugLog)
                                Log.d(tag, "Sth's null - query Inventory failed");
                        }
                    }
                }
            });

        } catch (Exception e) {
            billingReady = false;
            e.printStackTrace();
        }

    }

    /**
     * Returns true when IabHelper consumed the result; false when billing is not ready or an
     * exception occurs, so the caller handles the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (billingClient != null && billingReady) {
                return billingClient.handleActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void dispose() {
        try {
            if (!billingSupported) {
                if (debugLog)
                    Log.d(tag, "Billing not supported!");
                return;
            }

            if (billingClient != null && billingReady) {
                billingClient.dispose();
            }
            // The client reference is cleared even when setup never finished, so later purchases
            // report onUnavailable.
            billingClient = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void purchaseBasic() {
        launchPurchase(skuBasic);
    }

    public void onPause() {
        // Forwards pause only to a client whose setup succeeded.
        if (billingClient != null && billingReady) {
            billingClient.pause();
        }
    }

    public boolean checkPlayServices() {
        if (context == null)
            return false;

        // Any status other than SUCCESS leaves billing unsupported.
        playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        if (playServicesStatus == ConnectionResult.SUCCESS) {
            billingSupported = true;
            return true;
        } else if (playServicesStatus == ConnectionResult.SERVICE_MISSING
                || playServicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || playServicesStatus == ConnectionResult.SERVICE_DISABLED) {
            // For missing, outdated or disabled services, the dialog is shown only when
            // AppLibUtils.checkTrigger allows it for triggerKey with argument 3.
            if (AppLibUtils.checkTrigger(context, triggerKey, 3)) {
                AppLibUtils.showPlayServicesDialog((Activity) context, false);
            }
        }
        billingSupported = false;
        return false;
    }

    public static interface BillingCallback {

        public void onSkuDetails(SkuDetails details);

        public void onEntitlement(String sku, boolean hasAccess);

        public void onSetup(boolean success);

        public void onUnavailable();

    }

}
