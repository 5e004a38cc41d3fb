/*
 * Menu action that shows an About dialog with the app version, clickable terms and privacy texts,
 * and an OK button that dismisses it.
 */
package com.cynenia.phone.ui.actions;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obririo.voip.utils.MenuWithIcons;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.R;

public class LaunchAboutPageAction implements MenuWithIcons.IAction {
    private static final String TAG = LaunchAboutPageAction.class.getSimpleName();
    
	@Override
	public boolean performAction(Context context, Bundle contextData) {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.about_dialog);
		dialog.setTitle(R.string.title_about);
		dialog.setCanceledOnTouchOutside(true);
		
		// Stays empty if the package lookup fails, so the dialog still opens with a blank version
		// line.
		String version = "";
		try {
    		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		// The version_text string is a format pattern that receives the installed versionName.
    		version = String.format(context.getString(R.string.version_text), packageInfo.versionName);
    	}
    	catch (PackageManager.NameNotFoundException e) {
    		PtLog.wtf(TAG, e);
		}
		
		TextView versionText = (TextView)dialog.findViewById(R.id.version_text);  
		versionText.setText(version);
		
		TextView termsAndConditionsText = (TextView)dialog.findViewById(R.id.terms_and_conditions);
		// LinkMovementMethod lets taps on links inside these texts be followed.
		termsAndConditionsText.setMovementMethod(LinkMovementMethod.getInstance());
		
		TextView privacyPolicyText = (TextView)dialog.findViewById(R.id.privacy_policy);
		privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
		
		Button closeButton = (Button) dialog.findViewById(R.id.ok_button);  
		closeButton.setOnClickListener(
			new View.OnClickListener() {  
				public void onClick(View v) {  
					dialog.dismiss();  
				}
			}
		);
		
		dialog.show();
		
		// Reports the action as handled.
		return true;
	}

}
