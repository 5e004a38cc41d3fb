/*
 * Runs a fixed ten-step client reset and shows dialogs that track its progress. The reset stops
 * contact matching and history and SMS sync, wipes contacts, call history and messages, restarts
 * the softphone, runs a forced contact sync, then restarts history and SMS sync. One static
 * ResetClientEngine holds the step list and outlives activity instances. Each resumed activity
 * subscribes to the engine's step notifications and unsubscribes on pause. It picks a dialog from
 * the id of the step now running, and during the contact sync step it also listens to contact sync
 * events to drive a horizontal percentage dialog.
 */
package com.cynenia.phone.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obririo.voip.ui.base.BaseActivity;
import com.obririo.voip.utils.SequentialStepsProcessor;
import com.obririo.voip.utils.SyncSession;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.R;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.contacts.CyneniaContactsSync;
import com.cynenia.phone.data.ContactsDbUtils;
import com.cynenia.phone.history.CyneniaCallHistorySync;
import com.cynenia.phone.history.CyneniaSmsHistorySync;

import roboguice.inject.InjectView;

/**
 * Steps report to the activity through the process-state listener methods. The contacts listener
 * is registered only while the contact sync step runs, so the percentage dialog can follow the
 * sync.
 */
public class ResetClientActivity extends BaseActivity
        implements SequentialStepsProcessor.IProcessStateListener, CyneniaContactsSync.IContactsSyncEventListener {
    public static final String TAG = ResetClientActivity.class.getSimpleName();

    @InjectView(R.id.top_bar)
    private TopBarWidget mTopBar;

    @InjectView(R.id.reset_button)
    private Button mButton;

    @InjectView(R.id.reset_text)
    private TextView mText;

    @Inject
    private CyneniaAccountManager mAccountManager;

    @Inject
    private CyneniaContactsSync mContactsSync;

    @Inject
    private CyneniaCallHistorySync mHistorySync;

    @Inject
    private CyneniaSmsHistorySync mSmsSync;

    private ProgressDialog mSyncProgressDialog;

    /**
     * Step ids only label steps for guessAndShowDialog and notifyStepCompleted. They do not follow
     * run order: the run order is 48, 49, 52, 55, 53, 56, 50, 51, 54, 57, set by the addStep calls
     * in the engine constructor.
     */
    private static final int STOP_CONTACT_MATCHING_STEP_ID = 48;
    private static final int CLEAR_CONTACTS_STEP_ID = 49;
    private static final int STOP_HISTORY_SYNC_STEP_ID = 52;
    private static final int CLEAR_SMS_STEP_ID = 56;
    private static final int STOP_SMS_SYNC_STEP_ID = 55;
    private static final int CLEAR_HISTORY_STEP_ID = 53;
    private static final int RECONNECT_SOFTPHONE_STEP_ID = 50;
    private static final int SYNC_CONTACTS_STEP_ID = 51;
    private static final int START_HISTORY_SYNC_ID = 54;
    private static final int START_SMS_SYNC_ID = 57;

    /**
     * Static so a reset keeps running, and can be found again, when this activity is destroyed and
     * recreated. It is created once per process and is shared by every instance.
     */
    private static ResetClientEngine sEngine;

    public static void launchResetClientActivity(Context context) {
        context.startActivity(new Intent(context, ResetClientActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reset_deactivate_page);
        // Built once per process with the application context. The engine and its steps use the
        // injected managers handed over by the activity instance that created it.
        if (sEngine == null) {
            // The application context keeps the static engine free of any activity reference. The
            // managers come from whichever instance first reaches this line; later instances reuse
            // that engine unchanged.
            sEngine = new ResetClientEngine(getApplicationContext(), mAccountManager, mContactsSync, mHistorySync,
                    mSmsSync);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        mButton.setText(R.string.reset_client_now);
        mText.setText(R.string.reset_client_info);
        mTopBar.setCaption(getString(R.string.reset_client));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering and then asking the engine for its current step lets a resumed screen show
        // the right dialog for a reset that started earlier.
        sEngine.addProcessStateListener(this);
        guessAndShowDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every subscription added while resumed is dropped here, and dialogs are closed, so no
        // callbacks or windows remain tied to a paused activity.
        sEngine.removeProcessStateListener(this);
        mContactsSync.removeSyncEventListener(this);
        hideSyncProgress();
        hideProgress();
    }

    /**
     * Maps the running step's id to a message dialog. The step ids that share a case share one
     * message, for example all three clear steps. Nothing is shown when no reset is in progress or
     * the id is unknown. This runs on resume and at each step start.
     */
    private void guessAndShowDialog() {
        if (sEngine.isInProgress()) {
            switch (sEngine.getCurrentStepId()) {
                case STOP_CONTACT_MATCHING_STEP_ID:
                    showProgress(R.string.reset_msg_stopping_contact_matching);
                    break;

                case CLEAR_CONTACTS_STEP_ID:
                case CLEAR_SMS_STEP_ID:
                case CLEAR_HISTORY_STEP_ID:
                    showProgress(R.string.reset_msg_reset_contacts);
                    break;

                case STOP_SMS_SYNC_STEP_ID:
                case STOP_HISTORY_SYNC_STEP_ID:
                    showProgress(R.string.reset_msg_stopping_history);
                    break;

                case START_HISTORY_SYNC_ID:
                case START_SMS_SYNC_ID:
                    showProgress(R.string.reset_msg_starting_history);
                    break;

                case RECONNECT_SOFTPHONE_STEP_ID:
                    showProgress(R.string.reset_msg_restarting_softphone);
                    break;

                case SYNC_CONTACTS_STEP_ID:
                    // Unlike the other cases, the contact sync step gets a percentage dialog that
                    // follows sync events. The listener is added before the check, so events that
                    // come after it still open the dialog. If the sync has not started yet,
                    // UpdateStarted opens it later.
                    mContactsSync.addSyncEventListener(this);
                    if (mContactsSync.isInProgress()) {
                        showSyncProgress();
                    }
                    break;

                default:
                    //Do nothing
                    break;
            }
        }
    }

    public void onButtonClicked(View v) {

        // reset is called before start on the shared engine, so a second tap reruns the sequence
        // from its first step.
        sEngine.reset();
        sEngine.start();
    }

    @Override
    public void onContactSyncEvent(CyneniaContactsSync.SyncEvent event, Object... params) {

        switch (event) {
            case UpdateStarted:

                showSyncProgress();
                break;

            case ProgressUpdated:

                SyncSession session = mContactsSync.getSession();
                // Either can be null here: no session is available yet, or the dialog has not been
                // built yet. For example, a session progress of 0.375 becomes 37 on the 0 to 100
                // bar, because the cast to int truncates.
                if (session != null && mSyncProgressDialog != null) {
                    mSyncProgressDialog.setProgress((int) (session.getProgress() * 100.0));
                }
                break;

            case UpdateCompleted:
            case UpdateInterrupted:
            case UpdateFailed:

                hideSyncProgress();
                break;
            default:
                break;
        }
        // The toast is only for a successful sync, not for an interrupted or failed one.
        // runOnUiThread runs the code at once when already on the UI thread and otherwise posts it
        // there.
        if (event == CyneniaContactsSync.SyncEvent.UpdateCompleted) {
            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast toast = Toast
                            .makeText(
                                    ResetClientActivity.this,
                                    R.string.contacts_sync_completed,
                                    Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
    }

    /**
     * Builds the dialog lazily, once per activity instance, and reuses it afterwards. The dialog
     * cannot be cancelled and has a 0 to 100 scale to match the session fraction times 100. The
     * isShowing check keeps repeated calls from stacking windows; each call still updates the bar
     * from the current session.
     */
    private void showSyncProgress() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (mSyncProgressDialog == null) {
                    mSyncProgressDialog = new ProgressDialog(ResetClientActivity.this);
                    mSyncProgressDialog.setIndeterminate(false);
                    mSyncProgressDialog.setMessage(getResources().getString(
                            R.string.msg_synchronizing));
                    mSyncProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mSyncProgressDialog.setMax(100);
                    mSyncProgressDialog.setCancelable(false);
                }

                if (!mSyncProgressDialog.isShowing()) {
                    mSyncProgressDialog.show();
                }

                double progress = mContactsSync.getSession().getProgress();

                mSyncProgressDialog.setProgress((int) (progress * 100));
            }
        });

    }

    /**
     * Dismisses the dialog but keeps the object, so showSyncProgress can show the same dialog
     * again later.
     */
    protected void hideSyncProgress() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (mSyncProgressDialog != null) {
                    mSyncProgressDialog.dismiss();
                }
            }
        });
    }

    // *********************************************************
    // ********* Implemented Interface Methods *****************
    // *********************************************************

    @Override
    public void notifyStepStarted(SequentialStepsProcessor.IProcessStep step) {
        // Each new step replaces the dialog closed when the step before it completed.
        guessAndShowDialog();
    }

    @Override
    public void notifyStepCompleted(SequentialStepsProcessor.IProcessStep step) {
        // Both dialogs are closed at every step end, because the next step may need a different
        // one. The contacts listener is dropped only after the contact sync step, the one that
        // added it in guessAndShowDialog.
        hideProgress();
        hideSyncProgress();
        if (step.getStepId() == SYNC_CONTACTS_STEP_ID) {
            mContactsSync.removeSyncEventListener(this);
        }
    }

    @Override
    public void notifyProcessCompleted() {
        hideProgress();
        hideSyncProgress();
    }

    /**
     * Holds the managers the steps act on. Each step is an inner class that reads these fields and
     * calls markAsCompleted when its work is done. Some steps complete at once inside execute; the
     * others register a listener, trigger an action and complete only when a matching event
     * arrives.
     */
    private static class ResetClientEngine extends SequentialStepsProcessor {

        private Context mContext;

        private final CyneniaAccountManager mAccountManager;

        private final CyneniaContactsSync mContactsSync;

        private final CyneniaCallHistorySync mHistorySync;

        private final CyneniaSmsHistorySync mSmsSync;

        ResetClientEngine(Context context, CyneniaAccountManager accountManager, CyneniaContactsSync contactsSync,
                CyneniaCallHistorySync historySync, CyneniaSmsHistorySync smsSync) {

            super();
            mAccountManager = accountManager;
            mContactsSync = contactsSync;
            mHistorySync = historySync;
            mSmsSync = smsSync;
            // Order matters: each stop step blocks its sync before the matching wipe, and
            // unblockSync is only called in the later start steps. The softphone restart and the
            // contact sync come between the wipes and the history and SMS restarts.
            addStep(new StopContactMatchingStep());
            addStep(new ClearContactsStep());
            addStep(new StopHistorySyncStep());
            addStep(new StopSmsSyncStep());
            addStep(new ClearHistoryStep());
            addStep(new ClearMessagesStep());
            addStep(new ReconnectSoftphoneStep());
            addStep(new SyncContactsStep());
            addStep(new StartHistorySyncStep());
            addStep(new StartSmsSyncStep());

            // Set after the steps are built. That is enough because mContext is only read when
            // ClearContactsStep executes.
            mContext = context;
        }

        /**
         * Finishes only when contact sync reports SyncBlocked after a forced stop. Other events
         * are ignored, so the step waits until then.
         */
        private class StopContactMatchingStep extends SequentialStepsProcessor.IProcessStep
                implements CyneniaContactsSync.IContactsSyncEventListener {

            StopContactMatchingStep() {
                super(STOP_CONTACT_MATCHING_STEP_ID);
            }

            @Override
            public void execute() {
                PtLog.info(SequentialStepsProcessor.TAG, "Stopping contact matching...");
                mContactsSync.addSyncEventListener(this);
                mContactsSync.launchForceStop();
            }

            @Override
            public void onContactSyncEvent(CyneniaContactsSync.SyncEvent event, Object... params) {

                switch (event) {
                    case SyncBlocked:
                        // The step is marked complete first. Its listener is removed afterwards in
                        // a background task, not inside this callback.
                        markAsCompleted();
                        new AsyncTask<Object, Object, Object>() {

                            @Override
                            protected Object doInBackground(Object... params) {
                                mContactsSync.removeSyncEventListener(StopContactMatchingStep.this);
                                return null;
                            }

                        }.execute();
                        break;

                    default:
                        break;
                }

            }
        }

        /**
         * Completes at once, after the wipe returns, within execute itself.
         */
        private class ClearContactsStep extends SequentialStepsProcessor.IProcessStep {

            public ClearContactsStep() {
                super(CLEAR_CONTACTS_STEP_ID);
            }

            @Override
            public void execute() {
                PtLog.info(SequentialStepsProcessor.TAG, "Wiping out contacts...");
                ContactsDbUtils.wipeContacts(mContext);
                markAsCompleted();
            }

        }

        /**
         * Works like the contact matching stop step, but against call history sync; SyncBlocked is
         * the only event that completes it.
         */
        private class StopHistorySyncStep extends SequentialStepsProcessor.IProcessStep
                implements CyneniaCallHistorySync.ICallHistorySyncEventListener {

            StopHistorySyncStep() {
                super(STOP_HISTORY_SYNC_STEP_ID);
            }

            @Override
            public void execute() {
                PtLog.info(SequentialStepsProcessor.TAG, "Stopping history synchronization...");
                mHistorySync.addSyncEventListener(this);
                mHistorySync.forceStop();
            }

            @Override
            public void onHistorySyncEvent(CyneniaCallHistorySync.SyncEvent event) {

                switch (event) {
                    case SyncBlocked:
                        markAsCompleted();
                        new AsyncTask<Object, Object, Object>() {

                            @Override
                            protected Object doInBackground(Object... params) {
                                mHistorySync.removeSyncEventListener(StopHistorySyncStep.this);
                                return null;
                            }
                        }.execute();
                        break;

                    default:
                        break;
                }

            }
        }

        /**
         * The same stop pattern, applied to SMS sync.
         */
        private class StopSmsSyncStep extends SequentialStepsProcessor.IProcessStep
                implements CyneniaSmsHistorySync.ISmsHistorySyncEventListener {

            StopSmsSyncStep() {
                super(STOP_SMS_SYNC_STEP_ID);
            }

            @Override
            public void execute() {
                PtLog.info(SequentialStepsProcessor.TAG, "Stopping sms synchronization...");
                mSmsSync.addSyncEventListener(this);
                mSmsSync.forceStop();
            }

            @Override
            public void onSmsSyncEvent(CyneniaSmsHistorySync.SyncEvent event) {

                switch (event) {
                    case SyncBlocked:
                        markAsCompleted();
                        new AsyncTask<Object, Object, Object>() {

                            @Override
                            protected Object doInBackground(Object... params) {
                                mSmsSync.removeSyncEventListener(StopSmsSyncStep.this);
                                return null;
                            }
                        }.execute();
                        break;

                    default:
                        break;
                }

            }
        }

        /**
         * Runs after both history and SMS sync were blocked by the two stop steps before it.
         */
        private class ClearHistoryStep extends SequentialStepsProcessor.IProcessStep {

            public ClearHistoryStep() {
                super(CLEAR_HISTORY_STEP_ID);
            }

            @Override
            public void execute() {
                PtLog.info(SequentialStepsProcessor.TAG, "Wiping out history");
                mHistorySync.resetHistory();
                markAsCompleted();
            }

        }

        /**
         * Completes at once, like ClearHistoryStep, once resetSmsData returns.
         */
        private class ClearMessagesStep extends SequentialStepsProcessor.IProcessStep {

            public ClearMessagesStep() {
                super(CLEAR_SMS_STEP_ID);
            }

            @Override
            public void execute() {
                PtLog.info(SequentialStepsProcessor.TAG, "Wiping out messages");
                mSmsSync.resetSmsData();
                markAsCompleted();
            }

        }

        /**
         * Waits for the account to reach Ready after the restart. Any other new state, including
         * intermediate ones, is ignored and the step keeps waiting.
         */
        private class ReconnectSoftphoneStep extends SequentialStepsProcessor.IProcessStep
                implements CyneniaAccountManager.IAccountStateChangeListener {

            ReconnectSoftphoneStep() {
                super(RECONNECT_SOFTPHONE_STEP_ID);
            }

            @Override
            public void execute() {
                PtLog.info(SequentialStepsProcessor.TAG, "Restarting softphone...");
                mAccountManager.addAccountStateChangeListener(this);
                mAccountManager.restart();
            }

            @Override
            public void onAccountStateChanged(CyneniaAccountManager.State oldState, CyneniaAccountManager.State newState,
                    String message) {
                switch (newState) {

                    case Ready:
                        markAsCompleted();

                        new AsyncTask<Object, Object, Object>() {
                            @Override
                            protected Object doInBackground(Object... params) {
                                mAccountManager.removeAccountStateChangeListener(ReconnectSoftphoneStep.this);
                                return null;
                            }
                        }.execute();
                        break;

                    default:
                        break;
                }
            }

        }

        /**
         * The first step that lifts a block: unblockSync undoes the block from the contact
         * matching stop. It then forces a delta sync.
         */
        private class SyncContactsStep extends SequentialStepsProcessor.IProcessStep
                implements CyneniaContactsSync.IContactsSyncEventListener {

            SyncContactsStep() {
                super(SYNC_CONTACTS_STEP_ID);
            }

            @Override
            public void execute() {
                PtLog.info(SequentialStepsProcessor.TAG, "Restarting contact sync service...");
                mContactsSync.addSyncEventListener(this);
                mContactsSync.unblockSync();
                mContactsSync.scheduleDeltaSyncForce();
            }

            @Override
            public void onContactSyncEvent(CyneniaContactsSync.SyncEvent event, Object... params) {

                switch (event) {
                    // Interrupted and failed syncs complete the step just as a successful one
                    // does, so a failed sync does not stall the remaining restart steps.
                    case UpdateCompleted:
                    case UpdateInterrupted:
                    case UpdateFailed:
                        markAsCompleted();
                        new AsyncTask<Object, Object, Object>() {

                            @Override
                            protected Object doInBackground(Object... params) {
                                mContactsSync.removeSyncEventListener(SyncContactsStep.this);
                                return null;
                            }
                        }.execute();
                        break;

                    default:
                        break;
                }
            }
        }

        /**
         * Lifts the block set by StopHistorySyncStep and starts an update. The step completes
         * right after the launch call returns and does not wait for the update to end.
         */
        private class StartHistorySyncStep extends SequentialStepsProcessor.IProcessStep {

            StartHistorySyncStep() {
                super(START_HISTORY_SYNC_ID);
            }

            @Override
            public void execute() {
                PtLog.info(SequentialStepsProcessor.TAG, "Restarting history sync service...");
                mHistorySync.unblockSync();
                mHistorySync.launchHistoryUpdate();
                markAsCompleted();
            }
        }

        /**
         * The last step. Like StartHistorySyncStep, it completes right after launching, so the
         * process can end while SMS history is still updating.
         */
        private class StartSmsSyncStep extends SequentialStepsProcessor.IProcessStep {

            StartSmsSyncStep() {
                super(START_SMS_SYNC_ID);
            }

            @Override
            public void execute() {
                PtLog.info(SequentialStepsProcessor.TAG, "Restarting sms sync service...");
                mSmsSync.unblockSync();
                mSmsSync.launchHistoryUpdate();
                markAsCompleted();
            }
        }
    }
}
