/*
 * Menu action that opens AppPreferencesActivity through its launch helper and reports the action
 * as handled.
 */
package com.cynenia.phone.ui.actions;

import android.content.Context;
import android.os.Bundle;

import com.obririo.voip.utils.MenuWithIcons;
import com.cynenia.phone.ui.AppPreferencesActivity;

public class LaunchSettingsPageAction implements MenuWithIcons.IAction {

	@Override
	public boolean performAction(Context context, Bundle contextData) {
		AppPreferencesActivity.launchAppPreferencesActivity(context);
		return true;
	}

}
