/*
 * Background worker that runs call-history sync commands sent by the static helpers. Each helper
 * puts an action code into an intent and starts the service. onHandleIntent then runs the commands
 * one at a time on the service's worker thread, acting on the shared CyneniaCallHistorySync and on
 * the saved current user name. While sync is blocked, load requests report an interruption instead
 * of loading.
 */
package com.cynenia.phone.history;

import android.content.Context;
import android.content.Intent;

import com.obririo.voip.utils.logging.PtLog;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;
import roboguice.service.RoboIntentService;

public class HistorySyncService extends RoboIntentService {

	private static final int BLOCK_SYNC = 0;
	private static final int UNBLOCK_SYNC = 1;
	private static final int VERIFY_USER = 2;
	/**
	 * The codes only need to be distinct from each other; -1 is reserved for intents that carry no
	 * action.
	 */
	private static final int LOAD_HISTORY = 240;

	private static final String EXTRA_ACTION = "com.cynenia.phone.ACTION";
	private static final String EXTRA_USER_NAME = "com.cynenia.phone.USER_NAME";

	private static final String TAG = HistorySyncService.class.getSimpleName();

	/**
	 * Unblocking is queued before the user check, and the service handles intents in the order
	 * they arrive, so sync is unblocked by the time the user is verified.
	 */
	static void startUp(final Context context, final String username) {
		unblockSync(context);
		verifyUser(context, username);
	}

	static void verifyUser(final Context context, final String username) {
		final Intent intent = new Intent(context, HistorySyncService.class);
		intent.putExtra(EXTRA_ACTION, VERIFY_USER);
		intent.putExtra(EXTRA_USER_NAME, username);
		context.startService(intent);
	}

	/**
	 * Sets the blocked flag; in this file the flag is cleared by unblockSync, which startUp calls.
	 */
	static void launchForceStop(final Context context) {
		final Intent intent = new Intent(context, HistorySyncService.class);
		intent.putExtra(EXTRA_ACTION, BLOCK_SYNC);
		context.startService(intent);
	}

	static void unblockSync(final Context context) {
		final Intent intent = new Intent(context, HistorySyncService.class);
		intent.putExtra(EXTRA_ACTION, UNBLOCK_SYNC);
		context.startService(intent);
	}

	static void loadHistory(final Context context) {
		final Intent intent = new Intent(context, HistorySyncService.class);
		intent.putExtra(EXTRA_ACTION, LOAD_HISTORY);
		context.startService(intent);
	}

	public HistorySyncService() {
		super(HistorySyncService.class.getSimpleName());
	}

	private RecentActivitySyncDataPersistent mPersistent = null;
	private CyneniaCallHistorySync mHistorySync = null;

	/**
	 * Dependencies are fetched lazily from the RoboGuice injector when the first intent arrives.
	 * Both are set together, so a non-null mPersistent means both are ready.
	 */
	private void init() {
		if (mPersistent == null) {
			final RoboInjector injector = RoboGuice.getInjector(this);
			mPersistent = injector.getInstance(RecentActivitySyncDataPersistent.class);
			mHistorySync = injector.getInstance(CyneniaCallHistorySync.class);
		}
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		init();

		// Intents without this extra, or with an unknown code, match no case in the switch and are
		// only logged.
		final int action = intent.getIntExtra(EXTRA_ACTION, /*WRONG ACTION*/-1);
		
		PtLog.debugf(TAG, "History sync service intent received: %d", action);
		
		switch (action) {
		case BLOCK_SYNC:
			mHistorySync.setBlocked(true);
			mHistorySync.fireContactSyncEvent(CyneniaCallHistorySync.SyncEvent.SyncBlocked);
			break;
		case UNBLOCK_SYNC:
			mHistorySync.setBlocked(false);
			mHistorySync.fireContactSyncEvent(CyneniaCallHistorySync.SyncEvent.SyncUnblocked);
			break;
		case VERIFY_USER:
			final String userName = intent.getStringExtra(EXTRA_USER_NAME);
			// A null name is ignored. When the name differs from the saved one, including when
			// none is saved yet, the old user's history is cleared before the new name is saved.
			if (userName != null) {
				final String currentUser = mPersistent.getCurrentUsername();
				if (!userName.equals(currentUser)) {
					mHistorySync.resetHistory();
					mPersistent.setCurrentUsername(userName);
				}
			}
			break;
		case LOAD_HISTORY:
			// Order of precedence: a blocked sync only reports UpdateInterrupted. Otherwise, if a
			// full load is needed, history is reset first and then fully loaded. In every other
			// case only the latest entries are fetched.
			if (mHistorySync.isBlocked()) {
				mHistorySync.fireContactSyncEvent(CyneniaCallHistorySync.SyncEvent.UpdateInterrupted);
			} else if (mHistorySync.needToLoadFullHistory()) {
				mHistorySync.resetHistory();
				mHistorySync.loadFullHistory();
			} else {
				mHistorySync.loadLatestHistory();
			}
			break;
		}
	}

}
