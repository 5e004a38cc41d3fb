/*
 * Confirms with the user, then runs logout through the account manager from Softphone while a
 * progress dialog blocks the screen. A one-off state listener is tied to that dialog: it is added
 * just before logout, it dismisses the dialog on NoAccount, and the dismiss callback detaches it.
 */
package com.cynenia.phone.ui.actions;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obririo.voip.utils.MenuWithIcons;
import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.app.account.CyneniaAccountManager;

/**
 * Menu action that asks to confirm, then logs out with a progress dialog shown until the account
 * reaches NoAccount.
 */
public class LogoutAction implements MenuWithIcons.IAction {

    @Override
    public boolean performAction(final Context context, Bundle contextData) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.ask_want_to_logout_title)
                .setMessage(R.string.ask_want_to_logout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indeterminate and not cancelable, so the user waits until the listener
                        // dismisses it.
                        final ProgressDialog progress = ProgressDialog.show(context, null, context.getString(R.string.logging_out), true);
                        final CyneniaAccountManager account = Softphone.getAccountManager();
                        final CyneniaAccountManager.IAccountStateChangeListener listener = new CyneniaAccountManager.IAccountStateChangeListener() {
                            @Override
                            public void onAccountStateChanged(CyneniaAccountManager.State from, CyneniaAccountManager.State to, String data) {
                                // Other states pass through, so the dialog stays up until
                                // NoAccount arrives.
                                if (to == CyneniaAccountManager.State.NoAccount) {
                                    progress.dismiss();
                                }
                            }
                        };
                        // Removed once dismissed, on the UI thread, outside the listeners' iteration.
                        progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                account.removeAccountStateChangeListener(listener);
                            }
                        });
                        // Added before logout is called, so a transition made during the call is
                        // still heard.
                        account.addAccountStateChangeListener(listener);
                        account.logout();
                    }
                }).show();
        // Reports the action handled as soon as the question is shown, before the user answers.
        return true;
    }
}
