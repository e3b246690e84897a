// Stand-in for the VM ad network interstitial (obfuscated name com.d.a.b.b), which is not served;
// it serves no ad: every load reports a failure to the listener, posted to the main looper.
package com.d.a.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class b {

    private final c listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public b(Context context, String id, c listener, boolean debug, boolean autoReload,
            boolean logging) {
        this.listener = listener;
    }

    // Load: answers, asynchronously, that no ad was had.
    public void a() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.a(b.this, com.d.a.b.a.NO_INTERNET_CONNECTION);
            }
        });
    }

    // Show: nothing was loaded, so nothing is shown.
    public void d() {
    }

    // Release: drops a failure answer not yet delivered.
    public void e() {
        handler.removeCallbacksAndMessages(null);
    }
}
