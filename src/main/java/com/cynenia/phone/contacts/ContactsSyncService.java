/*
 * Runs contact synchronization as an IntentService: static helpers send the service an intent
 * carrying one int action, and onHandleIntent dispatches on it from the service's worker thread.
 * The two sync actions run a SyncTask, which gates the work on the blocked flag and on the two
 * timeouts stored in ContactsSyncDataPersistent, then hands a contact-list difference to
 * CyneniaContactsSync.doSync and fires events for each outcome. The force variants first clear
 * those stored timestamps so the gates pass. The block, unblock and verify-user actions change the
 * blocked flag or the stored user without syncing.
 */
package com.cynenia.phone.contacts;

import android.content.Context;
import android.content.Intent;

import com.obririo.voip.CommonException;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.contacts.CyneniaContactsSync.ContactListComparisonResult;
import com.cynenia.phone.data.ContactsDbUtils;

import java.util.Collections;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;
import roboguice.service.RoboIntentService;

import static com.cynenia.phone.contacts.CyneniaContactsSync.SyncEvent.SyncBlocked;
import static com.cynenia.phone.contacts.CyneniaContactsSync.SyncEvent.SyncUnblocked;
import static com.cynenia.phone.contacts.CyneniaContactsSync.SyncEvent.UpdateCompleted;
import static com.cynenia.phone.contacts.CyneniaContactsSync.SyncEvent.UpdateFailed;
import static com.cynenia.phone.contacts.CyneniaContactsSync.SyncEvent.UpdateInterrupted;
import static com.cynenia.phone.contacts.CyneniaContactsSync.SyncEvent.UpdateStarted;

/**
 * Contacts comparison & synchronization service.
 **/
public class ContactsSyncService extends RoboIntentService {

    private static final String TAG = ContactsSyncService.class.getSimpleName();

    private static final String EXTRA_SYNC_ACTION = "com.cynenia.phone.SYNC_ACTION";
    private static final String EXTRA_USER_NAME = "com.cynenia.phone.USER_NAME";

    /**
     * Action codes carried in EXTRA_SYNC_ACTION; onHandleIntent ignores any other value, including
     * the default -1 used when the extra is missing.
     */
    private static final int CONTACTS_DELTA_SYNC = 0;
    private static final int CONTACTS_DELTA_SYNC_FORCE = 1;
    private static final int CONTACTS_UPDATE_ONLY = 2;
    private static final int CONTACTS_UPDATE_ONLY_FORCE = 3;
    private static final int BLOCK_SYNC = 240;
    private static final int UNBLOCK_SYNC = 241;
    private static final int VERIFY_USER = 242;

    private ContactsSyncDataPersistent mPersistent;
    private CyneniaContactsSync mSync;

    /**
     * Reads mSync and mPersistent only when perform is called, so init must have run first, as
     * onHandleIntent does.
     */
    private ITask SYNC_TASK = new SyncTask() {
        @Override
        protected ContactListComparisonResult getContactListDifference(Context context, CyneniaContactsSync sync) throws CommonException {
            return sync.getContactListDifference(context);
        }
    };
    private ITask UPDATE_ONLY_TASK = new SyncTask() {
        @Override
        protected ContactListComparisonResult getContactListDifference(Context context, CyneniaContactsSync sync) throws CommonException {
            ContactListComparisonResult diff = sync.getContactListDifference(context);
            // Keeps the difference's systemContactsByIds but replaces the other three lists with
            // empty ones before doSync receives the result.
            return new ContactListComparisonResult(
                Collections.<Long>emptyList(),
                Collections.<Long>emptyList(),
                Collections.<Long>emptyList(),
                diff.systemContactsByIds
            );
        }
    };

	public ContactsSyncService() {
		super(ContactsSyncService.class.getSimpleName());
	}

    /**
     * Compares this user with the stored one on the worker thread, and wipes local contact data
     * when they differ.
     */
    static void verifyUser(Context context, String user) {
        Intent scheduleSync = new Intent(context, ContactsSyncService.class);
        scheduleSync.putExtra(EXTRA_SYNC_ACTION, VERIFY_USER);
        scheduleSync.putExtra(EXTRA_USER_NAME, user);
        context.startService(scheduleSync);
    }

    static void scheduleDeltaSync(Context context) {
		Intent scheduleSync = new Intent(context, ContactsSyncService.class);
		scheduleSync.putExtra(EXTRA_SYNC_ACTION, CONTACTS_DELTA_SYNC);
		context.startService(scheduleSync);
	}

    static void scheduleDeltaSyncForce(Context context) {
		Intent scheduleSync = new Intent(context, ContactsSyncService.class);
		scheduleSync.putExtra(EXTRA_SYNC_ACTION, CONTACTS_DELTA_SYNC_FORCE);
		context.startService(scheduleSync);
	}
	
	static void scheduleUpdateOnly(Context context) {
		Intent scheduleSync = new Intent(context, ContactsSyncService.class);
		scheduleSync.putExtra(EXTRA_SYNC_ACTION, CONTACTS_UPDATE_ONLY);
		context.startService(scheduleSync);
	}
	
	static void scheduleUpdateOnlyForce(Context context) {
		Intent scheduleSync = new Intent(context, ContactsSyncService.class);
		scheduleSync.putExtra(EXTRA_SYNC_ACTION, CONTACTS_UPDATE_ONLY_FORCE);
		context.startService(scheduleSync);
	}

    static void launchForceStop(Context context) {
        Intent blockSync = new Intent(context, ContactsSyncService.class);
        blockSync.putExtra(EXTRA_SYNC_ACTION, BLOCK_SYNC);
        context.startService(blockSync);
    }

    static void unblockSync(Context context) {
        Intent unblockSync = new Intent(context, ContactsSyncService.class);
        unblockSync.putExtra(EXTRA_SYNC_ACTION, UNBLOCK_SYNC);
        context.startService(unblockSync);
    }

    /**
     * Resolves both collaborators from the RoboGuice injector on first use; mSync is set in the
     * same block, so a non-null mPersistent means both are ready.
     */
    private void init() {
        if (mPersistent == null) {
            RoboInjector injector = RoboGuice.getInjector(this);
            mPersistent = injector.getInstance(ContactsSyncDataPersistent.class);
            mSync = injector.getInstance(CyneniaContactsSync.class);
        }
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        init();

		int action = intent.getIntExtra(EXTRA_SYNC_ACTION, -1);
		PtLog.debugf(TAG, "Contact sync intent received: %d", action);
		switch (action) {
			case CONTACTS_DELTA_SYNC:
                SYNC_TASK.perform(this);
				break;
			case CONTACTS_UPDATE_ONLY:
                UPDATE_ONLY_TASK.perform(this);
				break;
			case CONTACTS_DELTA_SYNC_FORCE:
                // Clears the stored timestamps so both timeout gates in SyncTask pass on this run.
                resetKeepingUser();
				SYNC_TASK.perform(this);
				break;
			case CONTACTS_UPDATE_ONLY_FORCE:
                resetKeepingUser();
				UPDATE_ONLY_TASK.perform(this);
				break;
            case BLOCK_SYNC:
                mSync.setBlocked(true);
                mSync.fireContactSyncEvent(SyncBlocked);
                break;
            case UNBLOCK_SYNC:
                mSync.setBlocked(false);
                mSync.fireContactSyncEvent(SyncUnblocked);
                break;
            case VERIFY_USER:
                String newUser = intent.getStringExtra(EXTRA_USER_NAME);
                if (newUser != null) {
                    String currentUser = mPersistent.getCurrentUsername();
                    // Also true when no user was stored yet, so the first verify on a fresh
                    // install resets and wipes too.
                    if (!newUser.equals(currentUser)) {
                        // reset runs before setCurrentUsername because reset clears every key;
                        // swapping them would leave no user stored.
                        mPersistent.reset();
                        mPersistent.setCurrentUsername(newUser);
                        ContactsDbUtils.wipeContacts(this);
                    }
                }
                break;
		}
	}

    /**
     * Saves the username across reset so a forced sync drops the timestamps without losing whose
     * data is stored locally.
     */
    private void resetKeepingUser() {
        String user = mPersistent.getCurrentUsername();
        mPersistent.reset();
        if (user != null) {
            mPersistent.setCurrentUsername(user);
        }
    }

    private interface ITask {
        public void perform(Context context);
    }

    /**
     * Runs one sync session; startSession and the stopSession in finally bracket every exit path,
     * including early returns and exceptions.
     */
    private abstract class SyncTask implements ITask {
        @Override
        public void perform(Context context) {
            long start = System.currentTimeMillis();
            mSync.startSession();
            try {
                // Fires UpdateInterrupted without a preceding UpdateStarted when sync is blocked;
                // the timeout cases below fire UpdateStarted first.
                if (mSync.isBlocked()) {
                    mSync.fireContactSyncEvent(UpdateInterrupted);
                    return;
                }
                mSync.fireContactSyncEvent(UpdateStarted);
                if (!mPersistent.isSyncComparisonTimeoutExpired()) {
                    mSync.fireContactSyncEvent(UpdateInterrupted);
                    return;
                }
                // Computes the difference before checking the request timeout, so the comparison
                // runs even when the server request is then skipped.
                ContactListComparisonResult diffResult = getContactListDifference(context, mSync);
                if (!mPersistent.isRequestToServerTimeoutExpired()) {
                    mSync.fireContactSyncEvent(UpdateInterrupted);
                    return;
                }
                mSync.doSync(diffResult);
                // Refreshes only the comparison timestamp; the request-to-server timestamp is not
                // written in this method.
                mPersistent.refreshLastSyncComparisonTimestamp();
                mSync.fireContactSyncEvent(UpdateCompleted);
                mSync.printSessionStats();
            } catch (CommunicationFailureException e) {
                // A communication failure is not queued again here, which would repeat at once for
                // as long as the server does not answer.
                PtLog.wtf(TAG, e);
                mSync.fireContactSyncEvent(UpdateFailed, e);
                //make the next synchronization after a communication failure a forced full one
                resetKeepingUser();
            } catch (Throwable e) {
                // Catches everything else, including Errors, so stopSession and an UpdateFailed
                // event still happen.
                mSync.fireContactSyncEvent(UpdateFailed, e);
                PtLog.error(TAG, "Failed to perform full contacts synchronization", e);
            } finally {
                PtLog.debugf(TAG, "Full contacts sync completed: %d ms", (System.currentTimeMillis() - start));
                mSync.stopSession();
            }
        }

        protected abstract ContactListComparisonResult getContactListDifference(Context context, CyneniaContactsSync sync) throws CommonException;
    }
}
