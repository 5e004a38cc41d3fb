/*
 * Hands shutdown to the application object, whose context must be a CyneniaApp or the cast fails,
 * and reports the action handled.
 */
package com.cynenia.phone.ui.actions;

import android.content.Context;
import android.os.Bundle;

import com.obririo.voip.utils.MenuWithIcons;
import com.cynenia.phone.CyneniaApp;

/**
 * Menu action that shuts the application down.
 */
public class ExitAction implements MenuWithIcons.IAction {

    @Override
    public boolean performAction(Context context, Bundle contextData) {
        ((CyneniaApp) context.getApplicationContext()).exit();
        return true;
    }
}
