/*
 * Shows one promoted app as a full-screen dialog whose image fades in over 600 ms. Tapping the
 * image opens the app's link in an activity, records a click event, schedules an install check for
 * that package and closes the dialog, while the close button only dismisses. A display event is
 * sent from the constructor, before show() is ever called.
 */
package com.rennenia.applib.d;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.e.AnalyticsTracker;

public class AdDialog extends Dialog {
    AdInfo info;
    ImageView adImage;
    View closeButton;
    AnalyticsTracker tracker;
    Handler handler;

    /**
     * Category shared by the display and click events, so both are grouped under one analytics
     * category.
     */
    private final String category = "FrontApps4You";
    private final String clickAction = "click_app";
    private final String displayAction = "display";

    public AdDialog(Context context, AdInfo info) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);

        // Clears the theme's window background so only the inflated layout is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.applib_dialog_frontapps4u);

        this.info = info;
        tracker = AnalyticsTracker.getInstance(getContext());

        closeButton = findViewById(R.id.applib_dialog_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        adImage = (ImageView) findViewById(R.id.applib_fa4u_ad_image);
        adImage.setImageBitmap(info.getIcon());
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(AdDialog.this.info.getLink()));
                getContext().startActivity(i);
                // The label is the package name appended to an empty string, so a null name is
                // sent as the text null; the value 1 counts one click.
                tracker.sendEvent(category, clickAction, "" + AdDialog.this.info.getPackageName(), 1L);
                // Passes the package and a source tag to the install verifier after the link has
                // been launched.
                A4UInstallVerifier.scheduleInstallCheck(getContext(), AdDialog.this.info.getPackageName(), "METHOD_FA4U");
                dismiss();
            }
        });

        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(600L);
        // Keeps the image at full opacity once the animation ends instead of reverting to its
        // earlier alpha.
        anim.setFillAfter(true);

        // Created in the constructor, so the Handler is bound to the Looper of the thread that
        // builds the dialog; the visibility updates below run on that thread.
        handler = new Handler();

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeButton.setVisibility(View.VISIBLE);
                        adImage.setVisibility(View.VISIBLE);
                    }
                });
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        adImage.startAnimation(anim);

        tracker.sendEvent(category, displayAction, "" + this.info.getPackageName(), 1L);
    }
}
