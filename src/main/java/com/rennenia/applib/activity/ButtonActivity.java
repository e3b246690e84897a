/*
 * Base activity that attaches click handlers to four optional buttons whose view ids subclasses
 * supply: purchaseRemoveAds, openAboutDialog, openFacebook and openOtherApps. It also hides the
 * remove-ads button when AppLibUtils reports the app ad-free. Listeners are attached in onResume,
 * so the layout must already be set by then.
 */
package com.rennenia.applib.activity;

import android.os.Bundle;
import android.view.View;

import com.rennenia.applib.e.AppLibUtils;

public abstract class ButtonActivity extends ApplibActivity {

    /**
     * Each id goes to findViewById, and an id with no matching view leaves that button without a
     * listener.
     */
    protected abstract int getRemoveAdsButtonId();

    protected abstract int getAboutButtonId();

    protected abstract int getFacebookButtonId();

    protected abstract int getOtherAppsButtonId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes 247 to initActivity and does not run ApplibActivity.onCreate, so its 51 is not
        // used here.
        super.initActivity(savedInstanceState, 247);
    }

    private void setButtonListeners() {

        View view = findViewById(getRemoveAdsButtonId());
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    purchaseRemoveAds();
                }

            });
        }

        View alert_about = findViewById(getAboutButtonId());
        if (alert_about != null) {
            alert_about.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openAboutDialog();
                }
            });
        }

        View facebook = findViewById(getFacebookButtonId());
        if (facebook != null) {
            facebook.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openFacebook();
                }
            });
        }

        View myApps = findViewById(getOtherAppsButtonId());
        if (myApps != null) {
            myApps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOtherApps();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, and setting a listener again replaces the old one, so repeated
        // calls are harmless.
        setButtonListeners();
        if (AppLibUtils.isAdFree(this))
            hideItems();
    }

    /**
     * Hides the remove-ads button once the app is ad-free.
     */
    protected void hideItems() {
        // A layout without this view is skipped silently.
        View shop = findViewById(getRemoveAdsButtonId());
        if (shop != null)
            shop.setVisibility(View.GONE);
    }

}
