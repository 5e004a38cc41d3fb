/*
 * Runs queued SMS-sync commands one by one on an IntentService worker thread. The static helpers
 * package an action code, and for user checks a user name, into intents. onHandleIntent dispatches
 * each code to the injected CyneniaSmsHistorySync and persistent sync data. Blocking, unblocking,
 * user switches and full or incremental SMS loads are all driven this way.
 */
package com.cynenia.phone.history;

import android.content.Context;
import android.content.Intent;

import com.obririo.voip.utils.logging.PtLog;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;
import roboguice.service.RoboIntentService;

public class SmsSyncService extends RoboIntentService {

    public SmsSyncService() {
        super(SmsSyncService.class.getSimpleName());
    }

    private CyneniaSmsHistorySync mSmsSync;
    private RecentActivitySyncDataPersistent mPersistent;

    private static final String EXTRA_ACTION = "com.cynenia.phone.ACTION";
    private static final String EXTRA_USER_NAME = "com.cynenia.phone.USER_NAME";
    private static final int BLOCK_SYNC = 0;
    private static final int UNBLOCK_SYNC = 1;
    private static final int VERIFY_USER = 2;
    private static final int LOAD_HISTORY = 240;
    private static final String TAG = SmsSyncService.class.getSimpleName();

    /**
     * Queues unblock before verify, so the block flag is cleared before the user check runs.
     */
    static void startUp(Context context, String userName) {
        unblockSync(context);
        verifyUser(context, userName);
    }

    static void verifyUser(Context context, String userName) {
        Intent intent = new Intent(context, SmsSyncService.class);
        intent.putExtra(EXTRA_ACTION, VERIFY_USER);
        intent.putExtra(EXTRA_USER_NAME, userName);
        context.startService(intent);
    }

    static void launchForceStop(Context context) {
        Intent intent = new Intent(context, SmsSyncService.class);
        intent.putExtra(EXTRA_ACTION, BLOCK_SYNC);
        context.startService(intent);
    }

    static void unblockSync(Context context) {
        Intent intent = new Intent(context, SmsSyncService.class);
        intent.putExtra(EXTRA_ACTION, UNBLOCK_SYNC);
        context.startService(intent);
    }

    static void loadHistory(Context context) {
        Intent intent = new Intent(context, SmsSyncService.class);
        intent.putExtra(EXTRA_ACTION, LOAD_HISTORY);
        context.startService(intent);
    }

    /**
     * Fetches both collaborators from the RoboGuice injector once, using a null mPersistent as the
     * not-yet-initialised marker.
     */
    private void init() {
        if (mPersistent == null) {
            final RoboInjector injector = RoboGuice.getInjector(this);
            mPersistent = injector.getInstance(RecentActivitySyncDataPersistent.class);
            mSmsSync = injector.getInstance(CyneniaSmsHistorySync.class);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        init();
        // A missing action yields -1 and falls through to the default branch, which does nothing.
        final int action = intent.getIntExtra(EXTRA_ACTION, -1);
        PtLog.debugf(TAG, "History sync service intent received: %d", action);
        switch (action) {
        case VERIFY_USER:
            final String userName = intent.getStringExtra(EXTRA_USER_NAME);
            // An intent without a user name changes nothing.
            if (userName != null) {
                // Check who is the last user
                final String lastUserName = mPersistent.getCurrentUsername();
                // If user is different, than flush all
                if (!userName.equals(lastUserName)) {
                    // Switching to a different user clears the SMS data before the new name is
                    // stored, so the next load starts from that user's empty state.
                    mSmsSync.resetSmsData();
                    // Remember the user
                    mPersistent.setCurrentUsername(userName);
                }
            }
            break;
        case UNBLOCK_SYNC:
            mSmsSync.setBlocked(false);
            mSmsSync.fireContactSyncEvent(CyneniaSmsHistorySync.SyncEvent.SyncUnblocked);
            break;
        case BLOCK_SYNC:
            mSmsSync.setBlocked(true);
            mSmsSync.fireContactSyncEvent(CyneniaSmsHistorySync.SyncEvent.SyncBlocked);
            break;
        case LOAD_HISTORY:
            if (!mSmsSync.isBlocked()) {
                // Check if we need to reset history
                if (mSmsSync.needToLoadFullHistory()) {
                    mSmsSync.resetSmsData();
                    mSmsSync.loadFullHistory();
                } else {
                    mSmsSync.loadLatestHistory();
                }
            } else {
                // A load requested while blocked is not performed. Listeners are told it was
                // interrupted instead.
                mSmsSync.fireContactSyncEvent(CyneniaSmsHistorySync.SyncEvent.UpdateInterrupted);
            }
            break;
        default:
            break;
        }
    }

}
