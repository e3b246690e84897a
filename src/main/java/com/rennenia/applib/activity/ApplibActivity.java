/*
 * Base activity whose onCreate passes the saved state and 51 to initActivity.
 */
package com.rennenia.applib.activity;

import android.os.Bundle;

public abstract class ApplibActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState, 51);
    }

}
