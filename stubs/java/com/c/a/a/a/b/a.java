// Stand-in for the Samsung in-app purchase helper (obfuscated name com.c.a.a.a.b.a), which is not
// served; it answers unpaid: no purchased items, and every purchase fails.
package com.c.a.a.a.b;

import android.content.Context;

import java.util.ArrayList;

public class a {

    // Error code handed back for a purchase: cancelled, the store service is unavailable.
    private static final int ERROR_UNAVAILABLE = 1;

    public static a a(Context context, int mode) {
        return new a();
    }

    // Init: reports that zero items are known.
    public void a(com.c.a.a.a.c.c callback) {
        if (callback != null)
            callback.a(0);
    }

    // Purchased-items query: succeeds with an empty list.
    public void a(String groupId, int start, int end, String from, String to,
            com.c.a.a.a.c.a callback) {
        if (callback != null)
            callback.a(new com.c.a.a.a.d.b(0), new ArrayList<com.c.a.a.a.d.c>());
    }

    // Purchase: fails, with no item.
    public void a(String groupId, String itemId, boolean showSuccessDialog,
            com.c.a.a.a.c.e callback) {
        if (callback != null)
            callback.a(new com.c.a.a.a.d.b(ERROR_UNAVAILABLE), null);
    }

    // Dispose.
    public void e() {
    }
}
