/*
 * Shows the splash layout while RoboSplashActivity runs the app's load in the background, then
 * opens the main activity.
 */
package com.cynenia.phone.ui;

import android.app.Application;
import android.os.Bundle;

import com.cynenia.phone.R;
import com.cynenia.phone.CyneniaApp;

import roboguice.activity.RoboSplashActivity;

public class SplashScreenActivity extends RoboSplashActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_page);
    }

    /**
     * Called by RoboSplashActivity before startNextActivity; the cast requires the application to
     * be a CyneniaApp.
     */
    @Override
    protected void doStuffInBackground(Application app) {
        ((CyneniaApp) app).load();
    }

    @Override
    protected void startNextActivity() {
        startActivity(MainActivity.getLaunchMainActivityIntent(this));
    }
}
