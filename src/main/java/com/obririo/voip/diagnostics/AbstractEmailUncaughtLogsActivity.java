/*
 * Base screen that gathers a log and hands it to a subclass for emailing, with subclasses
 * supplying every dialog string resource and the log operations. On start it reads the crash flag
 * and the recipient from the launching intent. After a crash it first asks the user; otherwise it
 * starts gathering at once. A background task fetches the log text while an indeterminate progress
 * dialog shows, then closes the screen and passes the text to emailLog. Pausing the screen cancels
 * a running task and dismisses whichever dialog is up.
 */
package com.obririo.voip.diagnostics;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obririo.voip.ui.base.BaseActivity;

public abstract class AbstractEmailUncaughtLogsActivity extends BaseActivity {

	protected static final String RECIPIENT_EXTRA = "com.obririo.voip.extras.RECIPIENT_EMAIL";
	protected static final String WAS_CRASHED_EXTRA = "com.obririo.voip.extras.WAS_CRASHED_EXTRA";

	private WorkerTask worker;

	private ProgressDialog progressDialog;
	private AlertDialog askDialog;
	private String recipientEmail;
	
	private boolean wasCrashed = false;

	@Override
	protected void onStart() {
		super.onStart();

		// These are read in onStart, which runs again each time the screen comes back from being
		// stopped, so the prompt or the gathering repeats then.
		wasCrashed = getIntent().getBooleanExtra(WAS_CRASHED_EXTRA, false);
		recipientEmail = getIntent().getStringExtra(RECIPIENT_EXTRA);

		if (wasCrashed) {
			showAskDialog();
		} else {
			executeTask();
		}
	}

	@Override
	protected void onPause() {
		cancelTask();
		dismissProgressDialog();
		dismissAskDialog();
		super.onPause();
	}

	/**
	 * Choosing yes starts gathering. Choosing no lets the subclass discard the stored log and
	 * closes the screen without emailing.
	 */
	private void showAskDialog() {
		askDialog = new AlertDialog.Builder(this).setTitle(getAskDialogTitle())
				.setMessage(getAskDialogMessage())
				.setPositiveButton(getAskDialogYesButtonCaption(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						executeTask();
					}
				}).setNegativeButton(getAskDialogNoButtonCaption(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dropLog();
						finish();					
					}
				}).show();
	}

	private void dismissAskDialog() {
		if ((askDialog != null) && askDialog.isShowing()) {
			askDialog.dismiss();
			askDialog = null;
		}
	}

	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(getProgressBarMessage()));
		// The dialog can't be dismissed with back, so the way out is the cancel button, which
		// stops the task and closes the screen.
		progressDialog.setCancelable(false);
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(getProgressBarCancelButtonCaption()),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelTask();
						finish();
					}
				});
		progressDialog.show();
	}

	private void dismissProgressDialog() {
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void executeTask() {
		worker = new WorkerTask();
		worker.execute();
	}

	private void cancelTask() {
		// Only a running task is cancelled; cancel(true) may interrupt the worker thread while it
		// is inside getLogForEmail.
		if ((worker != null) && worker.getStatus() == AsyncTask.Status.RUNNING) {
			worker.cancel(true);
			worker = null;
		}
	}

	protected abstract int getAskDialogTitle();

	protected abstract int getAskDialogMessage();

	protected abstract int getAskDialogYesButtonCaption();

	protected abstract int getAskDialogNoButtonCaption();
	
	protected abstract int getProgressBarMessage();

	protected abstract int getProgressBarCancelButtonCaption();

	protected abstract int getSendMailFailureMessage();

	protected abstract String getLogForEmail();
	
	protected abstract void dropLog();

	protected abstract void emailLog(String recipient, String text, boolean isCrash);

	private class WorkerTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			return getLogForEmail();
		}

		@Override
		protected void onPostExecute(String result) {
			dismissProgressDialog();

			// A null log shows the failure toast, and emailLog is still called below with that
			// null text.
			if (result == null) {
				Toast toast = Toast.makeText(AbstractEmailUncaughtLogsActivity.this,
						getString(getSendMailFailureMessage()), Toast.LENGTH_LONG);
				toast.show();
			}

			finish();

			emailLog(recipientEmail, result, wasCrashed);
		}
	}
}
