/*
 * Developer screen whose buttons, bound by name from the layout, trigger test actions on injected
 * services. These actions print message tables, force a crash, send test GCM pushes, refresh SIP
 * data and schedule contact syncs. The two GCM buttons open a dialog with a text field and, on OK,
 * pass its text to the async remote service. That service's callback then reports success or
 * failure through a toast and the log.
 */
package com.cynenia.phone.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;
import com.obririo.voip.remote.IAsyncRemoteService;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.remote.results.EmptyResult;
import com.obririo.voip.ui.base.BaseActivity;
import com.obririo.voip.utils.SharedPreferencesHolder;
import com.obririo.voip.utils.logging.PtLog;
import com.obririo.voip.xmpp.IXmpp;
import com.cynenia.phone.R;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.contacts.CyneniaContactsSync;
import com.cynenia.phone.data.ContactsDbUtils;
import com.cynenia.phone.remote.ICyneniaAsyncRemoteService;
import com.cynenia.phone.xmpp.MessagingDbAdapter;

public class DebugActivity extends BaseActivity {

    public static void launchDebugActivity(Context context) {
        context.startActivity(new Intent(context, DebugActivity.class));
    }

    /**
     * Log tag used by the GCM callbacks.
     */
    public static final String TAG = DebugActivity.class.getSimpleName();

    @Inject
    private IXmpp mXmpp;

    @Inject
    private MessagingDbAdapter mMessagingDbAdapter;

    @Inject
    private SharedPreferencesHolder mPrefs;

    @Inject
    private CyneniaContactsSync mContactsSync;

    @Inject
    private ICyneniaAsyncRemoteService mAsyncService;

    @Inject
    private CyneniaAccountManager mAccountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_page);
    }

    public void onPrintMessageDbContents(View view) {
        mMessagingDbAdapter.printThreads();
        mMessagingDbAdapter.printMessages();
    }

    /**
     * Throws a RuntimeException from the click handler that nothing here catches, so the app
     * crashes.
     */
    public void onCrashButtonClicked(View v) {
        throw new RuntimeException("The exception was intentionally thrown from debug activity");
    }

    /**
     * Sends a test push to this device. The token is the app's own GCM registration id, read when
     * OK is pressed, and the message is whatever the dialog field holds; the field starts as
     * Message.
     */
    public void onSendGcmToTokenButtonClicked(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Enter message text");
        final EditText input = new EditText(this);
        input.setText("Message");
        alert.setView(input);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String token = GCMRegistrar.getRegistrationId(DebugActivity.this);
                String message = input.getText().toString();
                // The three callback methods cover success, a service-reported error with its
                // result message, and any other throwable; each one shows a toast and writes to
                // the log.
                mAsyncService.testSendGCMNotificationToToken(token, message,
                        new IAsyncRemoteService.IRemoteServiceCallback<EmptyResult>() {
                    @Override
                    public void onRequestCompleted(EmptyResult result) {
                        showToast("GCM message successfully sent");
                        PtLog.debug(TAG, "GCM message successfully sent");
                    }

                    @Override
                    public void onRemoteServiceException(RemoteServiceException exception) {
                        showToast("Failed to send GCM notification: " + exception.getResultMessage());
                        PtLog.error(TAG, "Failed to send GCM notification: ", exception);
                    }

                    @Override
                    public void onThrowable(Throwable t) {
                        showToast("Failed to send GCM notification: " + t.getMessage());
                        PtLog.error(TAG, "Failed to send GCM notification: ", t);
                    }
                });
            }
        });
        // A null listener lets Cancel simply dismiss the dialog.
        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    /**
     * Same flow as the token variant, but the field starts with the signed-in username and the
     * message text is fixed.
     */
    public void onSendGcmToUserButtonClicked(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Enter username");
        final EditText input = new EditText(this);
        input.setText(mAccountManager.getUsername());
        alert.setView(input);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String user = input.getText().toString();
                mAsyncService.testSendGCMNotificationToUser(user, "Test message",
                        new IAsyncRemoteService.IRemoteServiceCallback<EmptyResult>() {
                    @Override
                    public void onRequestCompleted(EmptyResult result) {
                        showToast("GCM message successfully sent");
                        PtLog.debug(TAG, "GCM message successfully sent");
                    }

                    @Override
                    public void onRemoteServiceException(RemoteServiceException exception) {
                        showToast("Failed to send GCM notification: " + exception.getResultMessage());
                        PtLog.error(TAG, "Failed to send GCM notification: ", exception);
                    }

                    @Override
                    public void onThrowable(Throwable t) {
                        showToast("Failed to send GCM notification: " + t.getMessage());
                        PtLog.error(TAG, "Failed to send GCM notification: ", t);
                    }
                });
            }
        });
        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    /**
     * Any exception thrown from forceRefreshSipData is caught and reported as an Error dialog
     * rather than ending the screen.
     */
    public void onGetLinesButtonClicked(View view) {
        try {
            mAccountManager.forceRefreshSipData();
            showDialog("Success");
        } catch (Exception e) {
            showDialog("Error");
        }
    }

    public void onMessagesConfigButtonClicked(View view) {
    }

    public void onDoSomethingButtonClick(View view) {
    }

    /**
     * Simple OK dialog that can also be dismissed with back.
     */
    private void showDialog(String text) {
        Dialog alert = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true)
                .create();
        alert.show();
    }

    public void onForceXmppToReconnectButtonClicked(View view) {
    }

    public void onForceSyncWithEmptyListButtonClicked(View view) {
        mContactsSync.scheduleUpdateOnlyForce();
    }

    /**
     * Differs from the delta sync button only by calling ContactsDbUtils.wipeContacts first.
     */
    public void onForceFullSyncButtonClicked(View view) {
        ContactsDbUtils.wipeContacts(this);
        mContactsSync.scheduleDeltaSyncForce();
    }

    public void onForceDeltaSyncButtonClicked(View view) {
        mContactsSync.scheduleDeltaSyncForce();
    }

    /**
     * Goes through runOnUiThread so the remote service callbacks can call it whatever thread they
     * run on.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DebugActivity.this, toast, Toast.LENGTH_LONG).show();
            }
        });
    }
}
