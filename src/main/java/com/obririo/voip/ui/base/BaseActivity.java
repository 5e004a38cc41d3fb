/*
 * A base activity that loads the application when needed, reports resume and pause to
 * ActivityCounter, and owns one reusable progress dialog. showProgress builds the dialog lazily on
 * the UI thread, onPause hides it, and onDestroy dismisses and drops it.
 */
package com.obririo.voip.ui.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obririo.voip.ObririoBaseApplication;

import roboguice.activity.RoboActivity;

public class BaseActivity extends RoboActivity {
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

	/**
	 * This variant passes no listener, so the dialog cannot be cancelled.
	 */
	protected void showProgress(final int textId) {
		showProgress(textId, null);
	}	

	protected void showProgress(
		final int textId, final DialogInterface.OnCancelListener onCancelListener)
		{
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(BaseActivity.this);
						
						mProgressDialog.setIndeterminate(true);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						
						// Cancel settings are fixed only when the dialog is first built. Later
						// calls just replace the message and show it again, so a listener passed
						// later has no effect.
						mProgressDialog.setCancelable(onCancelListener != null);
						if (onCancelListener != null) {
							mProgressDialog.setOnCancelListener(onCancelListener);
						}
					}
					
					mProgressDialog.setMessage(getResources().getString(textId));
					mProgressDialog.show();
				}
			});
		}

	protected void hideProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog != null) {
					// hide keeps the dialog object for reuse; only dismissProgress discards it.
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
