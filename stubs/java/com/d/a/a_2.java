// Stand-in for the VM ad network banner view (obfuscated name com.d.a.a_2), which is not served;
// it is an empty view that shows no ad.
package com.d.a;

import android.content.Context;
import android.view.View;

public class a_2 extends View {

    public a_2(Context context, String pubId, e size) {
        super(context);
    }

    // Resume/pause toggle: nothing to do, no ad is shown.
    public void a() {
    }
}
