/*
 * Supplies the billing public key and the product ids for ad removal and premium.
 */
package com.rennenia.applib.e;

public interface BillingProvider {
    public String getPublicKey();
    public String getAdblockId();
    public String getPremiumId();
    public String getPremiumPromoId();
}
