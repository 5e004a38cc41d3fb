/*
 * Menu action that opens SupportActivity through its launch helper and reports the action as
 * handled.
 */
package com.cynenia.phone.ui.actions;

import android.content.Context;
import android.os.Bundle;

import com.obririo.voip.utils.MenuWithIcons;
import com.cynenia.phone.ui.SupportActivity;

public class LaunchSupportPageAction implements MenuWithIcons.IAction {

	@Override
	public boolean performAction(Context context, Bundle contextData) {
		SupportActivity.launchSupportActivity(context);
		return true;
	}

}
