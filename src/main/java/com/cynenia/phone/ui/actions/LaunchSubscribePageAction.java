/*
 * Menu action that opens SubscriptionActivity through its start helper and reports the action as
 * handled.
 */
package com.cynenia.phone.ui.actions;

import android.content.Context;
import android.os.Bundle;

import com.obririo.voip.utils.MenuWithIcons;
import com.cynenia.phone.ui.SubscriptionActivity;

public class LaunchSubscribePageAction implements MenuWithIcons.IAction {

    @Override
    public boolean performAction(Context context, Bundle contextData) {
        SubscriptionActivity.startSubscriptionActivity(context);
        return true;
    }

}
