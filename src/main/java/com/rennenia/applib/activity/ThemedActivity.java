/*
 * Empty abstract layer between ApplibActivity and ApplibBaseActivity, adding no members.
 */
package com.rennenia.applib.activity;

public abstract class ThemedActivity extends ApplibBaseActivity {
}
