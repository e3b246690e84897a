// Stand-in for the Google Play Games sign-in helper, which is not served; it signs nobody in.
package com.rennenia.games.helper;

import android.app.Activity;
import android.content.Intent;

public class GameHelper {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private boolean connectOnStart = true;
    private GameHelperListener listener;

    public GameHelper(Activity activity, int clients) {
    }

    public void enableDebugLog(boolean enabled) {
    }

    public void setConnectOnStart(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
    }

    // A connection attempt on start fails at once: there is no sign-in service.
    public void onStart(Activity activity) {
        if (connectOnStart && listener != null)
            listener.onSignInFailed();
    }

    public void onStop() {
    }

    public boolean isSignedIn() {
        return false;
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }
}
