// Stand-in for the Google +1 button (play-services-plus), which is not served; it shows nothing
// and a click only hands the listener a bare +1 intent, which no service here answers.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public class PlusOneButton extends View {

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }

    public PlusOneButton(Context context) {
        super(context);
    }

    public void initialize(String url, final OnPlusOneClickListener listener) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onPlusOneClick(new Intent("com.google.android.gms.plus.action.PLUS_ONE"));
            }
        });
    }
}
