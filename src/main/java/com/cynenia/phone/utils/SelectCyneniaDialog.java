/*
 * An AlertDialog builder that lists the aliases of the account manager's vumbers as single-choice
 * items, with the active alias pre-checked. Pressing OK reads the checked position and indexes it
 * into the list copied at construction. If the alias differs from the one active when the dialog
 * was built, it is activated.
 */
package com.cynenia.phone.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cynenia.phone.R;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.app.account.CyneniaInfo;

import java.util.ArrayList;
import java.util.List;

public class SelectCyneniaDialog extends AlertDialog.Builder {

	final CyneniaAccountManager mAccount;

	public SelectCyneniaDialog(CyneniaAccountManager mAccountMngr, Context context) {
		super(context);
		
		this.mAccount = mAccountMngr;

        final String currentCynenia = mAccount.getActiveCyneniaAlias();
        // The copy fixes the order that both the item labels and the OK handler's lookup rely on.
        final List<CyneniaInfo> vumbers = new ArrayList<CyneniaInfo>(mAccount.getVumbers());
        final String[] strings = new String[vumbers.size()];
        // If no alias matches the active one, the first item is checked by default.
        int index = 0;
        for (int i = 0; i < vumbers.size(); i++) {
        	strings[i] = vumbers.get(i).getAlias();
            if (strings[i].equals(currentCynenia)) {
                index = i;
            }
        }
        
        // The listener is empty on purpose, so tapping an item only moves the check mark. The
        // choice is applied only when OK is pressed.
        setSingleChoiceItems(strings, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        

        // Add the positive button
        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retrieve selected item
                int index = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                // The checked position lines up with vumbers because the labels were built from
                // that list in the same order.
                CyneniaInfo newSelection = vumbers.get(index);
                // If selection changed, activate the newly selected cynenia
                if (!newSelection.getAlias().equals(currentCynenia)) {
                    mAccount.setActiveCynenia(newSelection.getAlias());
                }

                dialog.dismiss();
            }
        });

        // Finally set the title
        setTitle(R.string.dlg_title_select_cynenia);
    }
	
	@Override
	public AlertDialog show() {

		// Only delegates to the builder's show().
		return super.show();
	}
	
}
