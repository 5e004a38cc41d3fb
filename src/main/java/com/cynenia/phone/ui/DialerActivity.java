/*
 * Activity behind the dial screen. onCreate inflates the layout, hands the DialerView to a new
 * Dialer, and adds a paste menu to the number field and click handlers to the delete button.
 * onResume and onPause open and close the tone session and listener registration together, and
 * onPause also dismisses any open dialogs. The call button asks for an active number when there is
 * none, fills in the last called number when the field is empty, and otherwise starts a call.
 * Account-change callbacks post back to the UI thread before touching views.
 */
package com.cynenia.phone.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obririo.voip.ui.base.BaseActivity;
import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.Utils;
import com.cynenia.phone.Const;
import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.app.account.CyneniaAccountData;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.app.account.CyneniaInfo;
import com.cynenia.phone.data.CyneniaCallLog;
import com.cynenia.phone.diagnostics.EmailUncaughtLogsActivity;
import com.cynenia.phone.diagnostics.UncaughtExceptionManager;
import com.cynenia.phone.pjsip.ISipCallManager;
import com.cynenia.phone.utils.SelectCyneniaDialog;

import java.util.Set;

import roboguice.inject.InjectView;

/**
 * Hosts the dialer. The active cynenia label is kept current through account data callbacks, which
 * are registered while the screen is visible.
 */
public class DialerActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, CyneniaAccountData.IAccountDataChangeListener
{
    /**
     * The same number_field view that the Dialer edits.
     */
    private EditText callTargetEdit;
    /**
     * Shows the raw pasted text whenever cleaning changed it, and is cleared otherwise.
     */
    private TextView encryptedNumberTxt;
	@InjectView(R.id.active_cynenia)
	private TextView mActiveCyneniaView;

    @Inject
    private CyneniaAccountManager mAccount;

	@Inject
	private ISipCallManager mCallManager;

	private Dialer dialer;
	private AlertDialog mAskCyneniaDialog;
	private AlertDialog mSelectCyneniaDialog;

    public static void launchDialerActivity(Context context)
    {
        context.startActivity(new Intent(context, DialerActivity.class));
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Checks for a stored crash log before anything else, so a leftover log is offered for
        // sending first.
        if (UncaughtExceptionManager.getInstance().hasLog())
        {
            EmailUncaughtLogsActivity.launchEmailLogAfterCrash(this, Const.CRASH_LOG_EMAIL);
        }

        Softphone.kickUpStateMachine();
        setContentView(R.layout.dialer_screen);

        setupActiveCyneniaView();
        mAccount.addAccountDataChangeListener(this);

        encryptedNumberTxt = (TextView) findViewById(R.id.number_encryption_field);

        callTargetEdit = (EditText)findViewById(R.id.number_field);
        // The paste handler trims the clipboard text and cleans it before putting it in the field.
        // It returns true even when the clipboard is empty and nothing changes.
        callTargetEdit.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {

                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
                    {
                        menu.add(R.string.edt_paste).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                        {

                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                String number = Utils.getTextFromClipboard(DialerActivity.this);

                                if(!Strings.isEmpty(number))
                                {
                                    String originalText = number.trim();
                                    number = Utils.getCleanedPhoneNumber(originalText);
                                    callTargetEdit.setText(Utils.getCleanedPhoneNumber(number));

                                    if(!originalText.equals(number))
                                     {
                                         encryptedNumberTxt.setText(originalText);
                                     }
                                    else
                                    {
                                        encryptedNumberTxt.setText("");
                                    }
                                }
                               return true;
                            }
                        });
                    }
        });


	    // A click removes one character; a long click clears the whole field.
	    View deleteButton = findViewById(R.id.delete_button);
	    deleteButton.setOnClickListener(this);
	    deleteButton.setOnLongClickListener(this);

        DialerView dialerView = (DialerView)findViewById(R.id.dialer_view);

        // Must follow setContentView so that the Dialer's findViewById calls find the inflated
        // buttons.
        dialer = new Dialer(dialerView);

	    // Make sure the correct stream will be used to play DTMF tones
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onResume()
	{
	    super.onResume();
	    mAccount.addAccountDataChangeListener(this);
        dialer.startDialerSession(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Releases the tone generator and dismisses dialogs so neither outlives the visible window;
	 * the fields are nulled so later checks see no dialog.
	 */
	@Override
    protected void onPause()
    {
        super.onPause();
        dialer.stopDialerSession();
        if (mAskCyneniaDialog != null)
        {
            mAskCyneniaDialog.dismiss();
            mAskCyneniaDialog = null;
        }
        if (mSelectCyneniaDialog != null)
        {
            mSelectCyneniaDialog.dismiss();
            mSelectCyneniaDialog = null;
        }
        mAccount.removeAccountDataChangeListener(this);
	}

    /**
     * The callback can arrive off the UI thread, so the view update is posted with runOnUiThread.
     */
    @Override
    public void onAccountDataChanged()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupActiveCyneniaView();
            }
        });
    }

	/**
	 * A null alias shows placeholder text. The dropdown icon appears only when an alias exists and
	 * selection is allowed; a resource id of 0 removes the icon.
	 */
	public void setupActiveCyneniaView()
	{
        String activeCynenia = mAccount.getActiveCyneniaAlias();
        boolean hasActiveCynenia = (activeCynenia != null);
        mActiveCyneniaView.setText(hasActiveCynenia ? activeCynenia : getString(R.string.no_active_cynenia));
		// Add/remove drop down icon.
        int drawableRes = (hasActiveCynenia && mAccount.canSelectCynenia()) ? R.drawable.dropdown : 0;
        mActiveCyneniaView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRes, 0);
	}
	/**
	 * Outside the Ready state the click does nothing. An empty number set leads to the add prompt
	 * instead of the selection list.
	 */
	public void onSelectActiveCyneniaClick(View v)
	{
	    if (mAccount.isInState(CyneniaAccountManager.State.Ready))
	    {
	        Set<CyneniaInfo> vumbers = mAccount.getVumbers();
	        if (vumbers.isEmpty())
	        {
	            askToAddCynenia();
	        }
	        else
	        {
	            SelectCyneniaDialog selectCyneniaDialog = new SelectCyneniaDialog(mAccount, this);
	            mSelectCyneniaDialog = selectCyneniaDialog.show();
	        }
	    }
	}
	/**
	 * The branch order matters: without an active number the prompt appears even when the field
	 * has text.
	 */
	public void callButtonClicked(View v)
	{
		String callTarget = callTargetEdit.getText().toString();

		if(!mAccount.hasActiveCynenia())
		{
		    askToAddCynenia();
		}
		else if(Strings.isEmpty(callTarget))
		{
		    String numberToCall = CyneniaCallLog.Calls.getLastCallNumber(this);
		    callTargetEdit.setText(numberToCall);
		}
		else
		{
		    CallLauncher.startSipCallIfPossible(this, mAccount.getActiveCallerNumber(), callTarget);
		}
	}
	/**
	 * Opens the contacts insert-or-edit screen with the field text as the phone number, even when
	 * the field is empty.
	 */
	public void addUserButtonClicked(View v)
	{
	    String callTarget = callTargetEdit.getText().toString();
	    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, callTarget);
        startActivity(intent);
	}

	@Override
	public void onClick(View v)
	{
	    // onClick is attached only to the delete button as of now
		if(v.getId() == R.id.delete_button)
		{
            dialer.removeLastSymbol();
		}
	}

		@Override
		public boolean onLongClick(View v)
		{
			boolean handled = false;
			if (v.getId() == R.id.delete_button)
			{
				dialer.clearDigits();
				handled = true;
			}
			return handled;
		}

	/**
	 * The dialog is kept in a field so onPause can dismiss it; the OK button clears that
	 * reference.
	 */
	private void askToAddCynenia()
	{
	    AlertDialog.Builder dialog =  new AlertDialog.Builder(DialerActivity.this);
        dialog.setTitle(R.string.nvd_no_cynenia_title)
        .setMessage(R.string.nvd_no_cynenia_message)
        .setPositiveButton(R.string.ok,
                new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mAskCyneniaDialog = null;
                    }
                });
        mAskCyneniaDialog = dialog.show();
	}
}
