package com.cynenia.phone.history;

import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.utils.SharedPreferencesHolder;

/**
 * Single holder for one SharedPreferences file. Writes use apply(): they are visible in memory at
 * once and reach disk later.
 */
@Singleton
class RecentActivitySyncDataPersistent {

	private static final String CURRENT_USER = "current_user";
	private static final String SHARED_PREFS_NAME =	"com.cynenia.history.SYNC_PERSISTENT";
	
	private SharedPreferences mPreferences = null;
	
	@Inject
	public RecentActivitySyncDataPersistent(final SharedPreferencesHolder preferencesProvider) {
		mPreferences = preferencesProvider.get(SHARED_PREFS_NAME);
	}
	
	/**
	 * Inner class working on the outer mPreferences and holding no state of its own, so a fresh
	 * instance per call sees the same data. The "history." key prefix keeps these keys apart from
	 * the sms ones in the same file.
	 */
	public class HistorySyncData {
		private static final String LAST_CALLS_MIN_MASTER_ID = "history.last_calls_min_master_id";
		private static final String FULL_SYNC_PERFORMED = "history.full_sync_performed";
		private static final String LAST_SYNC_TIMESTAMP = "history.last_sync_timestamp";

		public HistorySyncData(){}

		/**
		 * Stores the smallest known calls master id.
		 */
		public void setLastCallsMinMasterId(final long lastMasterId) {
			mPreferences.edit().putLong(LAST_CALLS_MIN_MASTER_ID, lastMasterId).apply();
		}

		/**
		 * Returns the stored smallest calls master id, 0 if none.
		 */
		public long getLastCallsMinMasterId() {
			return mPreferences.getLong(LAST_CALLS_MIN_MASTER_ID, 0);
		}

		/**
		 * Returns true if no full sync has been performed yet.
		 */
		public boolean isInitialSync() {
			return !mPreferences.getBoolean(FULL_SYNC_PERFORMED, false);
		}

		/**
		 * Sets or clears the flag which indicates that full history was loaded to the moment.
		 */
		public void setFullSyncPerformed(final boolean value) {
			mPreferences.edit().putBoolean(FULL_SYNC_PERFORMED, value).apply();
		}

		/**
		 * Clears the sync timestamp and the full sync flag.
		 */
		public void reset() {
			// The stored min master id is kept; only the timestamp and full sync flag go.
			mPreferences.edit()
			.remove(LAST_SYNC_TIMESTAMP)
			.remove(FULL_SYNC_PERFORMED)
			.apply();
		}
	}

	/**
	 * Same as HistorySyncData, with "sms." keys in the same preferences file.
	 */
	public class SmsSyncData {

		private static final String LAST_SMS_MIN_MASTER_ID = "sms.last_sms_min_master_id";
		private static final String FULL_SYNC_PERFORMED = "sms.full_sync_performed";

		private static final String LAST_SYNC_TIMESTAMP = "sms.last_sync_timestamp";

		public SmsSyncData(){}

		/**
		 * Stores the smallest known sms master id.
		 */
		public void setLastSmsMinMasterId(final long lastMasterId) {
			mPreferences.edit().putLong(LAST_SMS_MIN_MASTER_ID, lastMasterId).apply();
		}

		/**
		 * Returns the stored smallest sms master id, 0 if none.
		 */
		public long getLastSmsMinMasterId() {
			return mPreferences.getLong(LAST_SMS_MIN_MASTER_ID, 0);
		}

		/**
		 * Returns true if no full sms sync has been performed yet.
		 */
		public boolean isInitialSync() {
			return !mPreferences.getBoolean(FULL_SYNC_PERFORMED, false);
		}

		/**
		 * Sets or clears the flag which indicates that full sms history was loaded to the moment.
		 */
		public void setFullSyncPerformed(final boolean value) {
			mPreferences.edit().putBoolean(FULL_SYNC_PERFORMED, value).apply();
		}

		/**
		 * Clears the sync timestamp and the full sync flag.
		 */
		public void reset() {
			mPreferences.edit()
			.remove(LAST_SYNC_TIMESTAMP)
			.remove(FULL_SYNC_PERFORMED)
			.apply();
		}

	}

	public void resetHistoryData() {
		new HistorySyncData().reset();
	}
	
	public void resetSmsData() {
		new SmsSyncData().reset();
	}

	public String getCurrentUsername() {
		// Null when no user has been stored yet; HistorySyncService treats that as a user change.
		return mPreferences.getString(CURRENT_USER, null);
	}

	public void setCurrentUsername(final String username) {
		mPreferences.edit().putString(CURRENT_USER, username).apply();
	}

	/**
	 * Each call returns a new view over the same preferences; keeping the instance or not makes no
	 * difference.
	 */
	public HistorySyncData getHistorySyncData() {
		return new HistorySyncData();
	}

	public SmsSyncData getSmsSyncData() {
		return new SmsSyncData();
	}
}
