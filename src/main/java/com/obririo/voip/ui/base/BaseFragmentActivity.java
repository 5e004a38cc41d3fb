/*
 * A base fragment activity that loads the application when needed and reports resume and pause to
 * ActivityCounter. It keeps one progress dialog that is built lazily, hidden on pause, and
 * dismissed on destroy. A toast helper can be called from any thread.
 */
package com.obririo.voip.ui.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.obririo.voip.ObririoBaseApplication;

import roboguice.activity.RoboFragmentActivity;

public class BaseFragmentActivity extends RoboFragmentActivity {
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
						mProgressDialog = new ProgressDialog(BaseFragmentActivity.this);
						
						mProgressDialog.setIndeterminate(true);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						
						// Cancel settings are fixed only when the dialog is first built. Later
						// calls just change the message and show it again.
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
					// Hiding keeps the dialog for the next showProgress call.
					mProgressDialog.hide();
				}
			}
		});
	}
	
	/**
	 * Pop up a toast message
	 * @param text the text to display
	 * @param duration the duration (Toast.LENGTH_SHORT or Toast.LENGTH_LONG)
	 */
	protected void showToast(final String text, final int duration) {
		// Posting to the UI thread lets background code call this method, and the toast is skipped
		// once the activity is finishing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					Toast.makeText(BaseFragmentActivity.this, text, duration).show();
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
