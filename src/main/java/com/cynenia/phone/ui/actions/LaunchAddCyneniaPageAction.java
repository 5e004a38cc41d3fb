/*
 * Menu action that starts AddCyneniaActivity with the intent that activity builds, and reports the
 * action as handled.
 */
package com.cynenia.phone.ui.actions;

import android.content.Context;
import android.os.Bundle;

import com.obririo.voip.utils.MenuWithIcons;
import com.cynenia.phone.ui.AddCyneniaActivity;

public class LaunchAddCyneniaPageAction implements MenuWithIcons.IAction {

	@Override
	public boolean performAction(Context context, Bundle contextData) {
		context.startActivity(AddCyneniaActivity.createAddCyneniaActivityIntent(context));
		return true;
	}

}
