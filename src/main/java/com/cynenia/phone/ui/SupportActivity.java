/*
 * Support menu screen whose buttons are handled by methods taking a View. The email button
 * composes a plain-text support mail with the username in the subject and app version, Android
 * release and device name in the body, then opens a chooser. The other buttons open the crash-log
 * mail, client reset and debug screens. The debug button is shown only when the app says debug
 * fields should appear.
 */
package com.cynenia.phone.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.obririo.voip.ui.base.BaseActivity;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.Const;
import com.cynenia.phone.R;
import com.cynenia.phone.CyneniaApp;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.diagnostics.EmailUncaughtLogsActivity;
import com.cynenia.phone.utils.CyneniaAppInfo;

import java.util.Locale;

public class SupportActivity extends BaseActivity {

	public static final String TAG = SupportActivity.class.getSimpleName();

	@Inject
	private CyneniaAccountManager mAccountManager;

	public static void launchSupportActivity(Context context){
		Intent intent = new Intent(context, SupportActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_page);
		
		// Hidden rather than removed, so the layout keeps the view but it takes no space.
		View debugButton = findViewById(R.id.debug_button);
		debugButton.setVisibility(CyneniaApp.shouldShowDebugFields() ? View.VISIBLE : View.GONE);
	}

	public void onEmailButtonClicked(View view) {
		// Stays empty if the package lookup fails, so the mail is still sent, just without a
		// version line.
		String version_text = "";
		try {
			// Locale.US keeps number formatting fixed whatever the device language is.
			version_text = String.format(Locale.US, getString(R.string.version_text),
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			PtLog.wtf(TAG, e);
		}

		final String sub = mAccountManager.getUsername();
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_EMAIL,
				new String[] { getString(R.string.support_email) })
		.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.US, 
						getString(R.string.support_request_subject), sub))
						.putExtra(Intent.EXTRA_TEXT, String.format(Locale.US, 
								getString(R.string.support_request_text), version_text, Build.VERSION.RELEASE, CyneniaAppInfo.getInstance().getDeviceName()));

		// Started from the application context, which is why the chooser needs
		// FLAG_ACTIVITY_NEW_TASK.
		getApplicationContext().startActivity(
				Intent.createChooser(intent, "Sending mail...").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void onSendLogButtonClicked(View view) {
		// Sends logs to the crash-log address defined in Const.
		EmailUncaughtLogsActivity.launchEmailLogPure(this, Const.CRASH_LOG_EMAIL);
	}

	public void onResetButtonClicked(View view) {
		ResetClientActivity.launchResetClientActivity(this);
	}

	public void onDebugButtonClicked(View view) {
		DebugActivity.launchDebugActivity(this);
	}


}
