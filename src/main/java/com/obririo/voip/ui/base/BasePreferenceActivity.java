/*
 * A base preference activity that loads the application before creation and reports resume and
 * pause to ActivityCounter, without a progress dialog.
 */
package com.obririo.voip.ui.base;

import android.os.Bundle;

import com.obririo.voip.ObririoBaseApplication;

import roboguice.activity.RoboPreferenceActivity;

public class BasePreferenceActivity extends RoboPreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ObririoBaseApplication app = (ObririoBaseApplication)getApplication();
		if (!app.isLoaded()) {
			app.load();
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ActivityCounter.getInstance().activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityCounter.getInstance().activityPaused();
	}
}
