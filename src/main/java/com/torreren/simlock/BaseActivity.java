/*
 * Base activity that keeps every screen in portrait and, on each resume, sends the user to
 * WelcomeActivity while DeviceUtils reports mandatory permissions missing.
 */
package com.torreren.simlock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

public class BaseActivity extends Activity {
    private static final String LOG_TAG = BaseActivity.class.getSimpleName();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugLog.debug(LOG_TAG, "onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WelcomeActivity is excluded so it does not redirect to itself in a loop; finish removes
        // the current screen so Back cannot return to it without the permissions.
        if (!DeviceUtils.mandatoryPermissionsAreGranted(this) && !(this instanceof WelcomeActivity)) {
            final Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
            startActivity(welcomeIntent);
            finish();
        }
    }
}
