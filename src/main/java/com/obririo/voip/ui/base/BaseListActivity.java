/*
 * A base list activity with the same application loading and activity counting as the other base
 * classes. It holds a single progress dialog that cannot be cancelled, shown through showProgress,
 * hidden on pause, and released on destroy.
 */
package com.obririo.voip.ui.base;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.obririo.voip.ObririoBaseApplication;

import roboguice.activity.RoboListActivity;

public class BaseListActivity extends RoboListActivity {
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The load runs before super.onCreate, so the application is ready before any of the
		// parent's creation work.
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
		hideProgress();
		ActivityCounter.getInstance().activityPaused();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgress();
	}

	protected void showProgress(final int textId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(BaseListActivity.this);
					mProgressDialog.setIndeterminate(true);
					// The message is set only when the dialog is built. Later calls show it again
					// with the first text, whatever textId they pass.
					mProgressDialog.setMessage(getResources().getString(textId));
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setCancelable(false);
				}
				mProgressDialog.show();
			}
		});
	}

	protected void hideProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					// Hiding keeps the dialog; dismissProgress in onDestroy releases it.
					mProgressDialog.hide();
				}
			}
		});
	}

	private void dismissProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
