// Stand-in for a purchase of Google's in-app billing helper, which is not served; the helper
// stand-in never hands one out.
package com.rennenia.applib.billing;

public interface Purchase {

    String getSku();

    int getPurchaseState();
}
