/*
 * Places outgoing calls through a server-assisted access number. call() checks that an access
 * number is set and the account is active, asks for the user's own phone number if none is stored,
 * and shows a confirmation dialog. It then asks the remote service to set up the call and dials
 * mLocalAccessDid through the system dialer. A phone-state listener registered in init() tracks
 * whether the device is in a call, and when the state returns to idle it refreshes the balance and
 * launches a call-history sync. The singleton holds the state these steps share: the access
 * number, the pending LocalCall, the current dialog and the in-call flag.
 */
package com.cynenia.phone.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.Initializable;
import com.obririo.voip.remote.IAsyncRemoteService;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.remote.results.EmptyResult;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.R;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.data.ICall;
import com.cynenia.phone.history.CyneniaCallHistorySync;
import com.cynenia.phone.remote.ICyneniaAsyncRemoteService;

import org.jetbrains.annotations.NotNull;

@Singleton
public class CyneniaLADCallManager implements Initializable {

    /**
     * Describes the call being placed through ICall. The start time stays 0 until startCall() runs
     * after the dialer is launched, and the duration is always reported as 0.
     */
    private class LocalCall implements ICall {

        private final String mToNumber;

        private final long mContactId;

        private long mStartTime;

        public LocalCall(long contactId, String toNumber) {
            mToNumber = toNumber;
            mContactId = contactId;
        }

        @Override
        public String getUserName() {
            // Read from the account manager on each call rather than captured, so a later account
            // change shows up here as well.
            return mAccountManager.getUsername();
        }

        @Override
        public long getContactId() {
            return mContactId;
        }

        @Override
        public String getLocalNumber() {
            return mAccountManager.getActiveCallerNumber();
        }

        @Override
        public String getRemoteNumber() {
            return mToNumber;
        }

        @Override
        public long getStartTime() {
            return mStartTime;
        }

        @Override
        public long getDuration() {
            return 0;
        }

        public void startCall() {
            mStartTime = System.currentTimeMillis();
        }

    }

    /**
     * Turns telephony states into call boundaries: ringing or off-hook marks the device as in a
     * call, and the next idle counts as one finished call. Incoming calls count too, not only
     * calls placed through this class. Idle events while not in a call are ignored, so repeated
     * idle broadcasts do not repeat the refresh.
     */
    private class LocalPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    // a call has just ended
                    if (mIsInCall) {
                        processCallCompleted();
                        mIsInCall = false;
                    }
                }
                break;
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    mIsInCall = true;
                    break;
            }


        }
    }


    public static final String TAG = CyneniaLADCallManager.class.getSimpleName();

    /**
     * Milliseconds before an unanswered confirmation dialog is closed automatically, that is 55
     * seconds.
     */
    private static final long ALERT_TIMEOUT = 55000;

    @Inject
    private Context mContext;

    @Inject
    private ICyneniaAsyncRemoteService mAsyncServer;

    @Inject
    private CyneniaCallHistorySync mHistorySync;

    @Inject
    private CyneniaAccountManager mAccountManager;

    @Inject
    private BalanceManager mBalanceManager;

    @Inject
    private TelephonyManager tm;

    /**
     * Last dialog this manager created; each new dialog replaces it, and accepting the phone
     * number prompt clears it.
     */
    private AlertDialog mDialog = null;

    private LocalCall mActiveCall;

    /**
     * Number handed to the system dialer once the server accepts a request; null makes
     * isAvailable() false.
     */
    private String mLocalAccessDid;

    /**
     * Written only by the phone-state listener: true from ringing or off-hook until the next idle.
     */
    private boolean mIsInCall = false;


    /**
     * PhoneStateListener delivers callbacks on the looper of the thread that constructs it, so it
     * is built and registered on the main looper whatever thread calls init().
     */
    @Override
    public void init() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                tm.listen(new LocalPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
            }
        });

    }

    @Override
    public void deinit() {

    }

    /**
     * Needs both a number from setLocalAccessDid and an active account; after resetLocalAccessDid
     * this stays false until a new number is set.
     */
    public boolean isAvailable() {
        return mLocalAccessDid != null && mAccountManager.hasActiveCynenia();
    }

    public boolean simReady() {
        return tm.getSimState()==TelephonyManager.SIM_STATE_READY;
    }

    /**
     * A NaN rate counts as unknown and the call is allowed. Otherwise the balance must be at least
     * the rate: with a balance of 0.50, a rate of 0.10 gives true and a rate of 0.60 gives false.
     */
    public boolean canAffordCall(double callRate) {
        boolean result;
        if (Double.isNaN(callRate)) {
            result = true;
        } else {
            double balance = mBalanceManager.getBalance();
            result = (balance >= callRate);
        }

        return result;
    }

    public void setLocalAccessDid(String localAccessDid) {
        mLocalAccessDid = localAccessDid;
    }

    public void resetLocalAccessDid() {
        mLocalAccessDid = null;
    }

    /**
     * Has three outcomes. If unavailable, it shows a toast and stops. If no local phone number is
     * stored, it opens a prompt that stores one and re-enters call(). Otherwise it stores a
     * LocalCall and shows the confirmation dialog. The spinner and the server request only start
     * after OK is pressed.
     */
    public void call(@NotNull final Activity activity, @NotNull final String fromCynenia,
                     final long contactId, @NotNull final String targetNumber, final String callRate) {
        if (!isAvailable()) {
            Toast.makeText(activity, R.string.local_access_dialing_not_available, Toast.LENGTH_LONG).show();
        } else if(!mAccountManager.hasLocalPhoneNumber()) {
            askForNumberAndCall(activity, fromCynenia, contactId, targetNumber, callRate);
        } else {
            // The success callback reads this field when it completes, so a second call() before
            // then replaces the call it stamps.
            mActiveCall = new LocalCall(contactId, targetNumber);

            showAskForCallDialog(activity, callRate, new Runnable() {
                @Override
                public void run() {
                    final ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(mContext.getResources().getString(R.string.calling));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Not cancelable, so the spinner stays up until one of the three callbacks
                    // dismisses it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    mAsyncServer.requestLocalAccessDialing(targetNumber, mAccountManager.getLocalPhoneNumber(),
                            fromCynenia,
                            mLocalAccessDid, new IAsyncRemoteService.IRemoteServiceCallback<EmptyResult>() {
                        @Override
                        public void onRequestCompleted(EmptyResult result) {
                            progressDialog.dismiss();
                            // The dialer calls the access number, not the target; the target
                            // number reached the server through the request above.
                            String phone = "tel:" + mLocalAccessDid;
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
                            activity.startActivity(intent);
                            // The start time is taken once the dialer intent is sent, not when the
                            // other side answers.
                            mActiveCall.startCall();
                        }

                        @Override
                        public void onRemoteServiceException(final RemoteServiceException exception) {
                            // The callback thread is not assumed to be the UI thread, so
                            // dismissing the dialog and showing the toast are posted to the
                            // activity.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(activity,
                                            activity.getString(R.string.err_failed_to_init_lad, exception.getResultMessage()),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                            PtLog.error(TAG, "Failed to start local call", exception);
                        }

                        @Override
                        public void onThrowable(final Throwable t) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(activity,
                                            activity.getString(R.string.err_failed_to_init_lad, t.getMessage()),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                            PtLog.error(TAG, "Failed to initiate local call", t);
                        }
                    });
                }
            });
        }
    }

    /**
     * Picks one of two message strings depending on whether callRate is null; the known-rate
     * string is formatted with mLocalAccessDid. OK posts onOkAction to the UI thread, and cancel
     * only closes the dialog.
     */
    private void showAskForCallDialog(Activity parent, String callRate, final Runnable onOkAction) {
        String s;

        if (callRate != null) {
            s = String.format(mContext.getString(R.string.local_call_alert_rate_known),
                    mLocalAccessDid);
        } else {
            s = mContext.getString(R.string.local_call_alert_rate_unknown);
        }

        final Activity parent2 = parent;

        mDialog = new AlertDialog.Builder(parent)
                .setMessage(s)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        parent2.runOnUiThread(onOkAction);
                    }
                })
                .setCancelable(false)
                .create();

        mDialog.show();

        // Main-looper handler, so the timed dismissal runs on the UI thread ALERT_TIMEOUT later.
        Handler h = new Handler(Looper.getMainLooper());
        final AlertDialog shownDialog = mDialog;
        // Closes only the dialog shown here, and only while it and its activity are still alive.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shownDialog.isShowing() && !parent2.isFinishing()) {
                    shownDialog.dismiss();
                }
            }
        }, ALERT_TIMEOUT);

    }

    /**
     * Prompts for the user's own phone number. On OK the entered text is stored as typed and
     * call() runs again. If the account manager still reports no number, this prompt opens again;
     * otherwise call() moves on to the confirmation dialog.
     */
    private void askForNumberAndCall(final Activity parent,
                                     final String fromCynenia,
                                     final long contactId,
                                     final String targetNumber, final String callRate) {
        View view = LayoutInflater.from(parent).inflate(R.layout.phone_number_input, null);
        final EditText inputNumber = (EditText) view.findViewById(R.id.input);

        mDialog = new AlertDialog.Builder(parent)
                .setMessage(R.string.enter_phone_number)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String phoneNumber = inputNumber.getText().toString();
                        mAccountManager.setLocalPhoneNumber(phoneNumber);
                        mDialog = null;
                        call(parent, fromCynenia, contactId, targetNumber, callRate);
                    }
                })
                .setCancelable(true)
                .create();
        inputNumber.requestFocus();
        mDialog.show();
    }

    /**
     * Starts a balance request and a history sync without using their results, so the finished
     * call can be reflected in both.
     */
    private void processCallCompleted() {
        mBalanceManager.requestBalanceNoWait();
        mHistorySync.launchHistoryUpdate();
    }
}
