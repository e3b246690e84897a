// Stand-in for the inventory of Google's in-app billing helper, which is not served; it holds
// no purchases and no sku details.
package com.rennenia.applib.billing;

public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
