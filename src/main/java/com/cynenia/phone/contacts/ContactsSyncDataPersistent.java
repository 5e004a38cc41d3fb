/*
 * Stores contact-sync bookkeeping in one named SharedPreferences file: two local clock timestamps
 * that rate-limit sync work, the last timestamp string from the server and the username the stored
 * data belongs to. Each is-expired check compares the current time with a stored timestamp, and
 * the refresh methods write the current time back. Every write uses commit, so the value is on
 * disk before the method returns. Because reset clears every key, including the username, callers
 * that want to keep the user must save and restore it themselves.
 */
package com.cynenia.phone.contacts;

import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.utils.SharedPreferencesHolder;

/**
 * Caches various information valuable during contacts synchronization.
 **/
@Singleton
class ContactsSyncDataPersistent {

    private static final String CONTACTS_SYNC_PERSISTENT = "com.cynenia.contacts.SYNC_PERSISTENT";
    private static final String PREF_LAST_SYNC_COMPARISON_TIMESTAMP = "last_sync_comparison_timestamp";
    private static final String PREF_LAST_REQUEST_TO_SERVER_TIMESTAMP = "last_req_to_server_timestamp";
    private static final String PREF_LAST_SERVER_TIMESTAMP = "last_server_timestamp";
    private static final String CURRENT_USER = "current_user";

    /**
     * 1000 * 60 * 15 = 900,000 ms, that is 15 minutes between comparisons.
     */
    private static final long SYNC_COMPARISON_MIN_DELAY = 1000 * 60 * 15;
    private static final long REQUEST_TO_SERVER_MIN_DELAY = 1000 * 60 * 15;

    private SharedPreferences mPreferences;

    @Inject
	ContactsSyncDataPersistent(SharedPreferencesHolder preferencesProvider) {
        mPreferences = preferencesProvider.get(CONTACTS_SYNC_PERSISTENT);
	}

    /**
     * Clears the timestamps and the current username together; with the timestamps back at their
     * default 0, both expired checks pass on the next call.
     */
    public void reset() {
		mPreferences.edit()
			.clear()
			.commit();
	}

    public boolean isSyncComparisonTimeoutExpired() {
        long now = System.currentTimeMillis();
        // Strictly greater, so exactly 15 minutes after the last refresh still counts as not
        // expired.
        return now - getLastSyncComparisonTimestamp() > SYNC_COMPARISON_MIN_DELAY;
	}

    public long getLastSyncComparisonTimestamp() {
		return mPreferences.getLong(PREF_LAST_SYNC_COMPARISON_TIMESTAMP, 0);
	}

    public void refreshLastSyncComparisonTimestamp() {
		mPreferences.edit()
		    .putLong(PREF_LAST_SYNC_COMPARISON_TIMESTAMP, System.currentTimeMillis())
		.commit();
	}

    public boolean isRequestToServerTimeoutExpired() {
        long now = System.currentTimeMillis();
        return now - getLastRequestToServerTimestamp() > REQUEST_TO_SERVER_MIN_DELAY;
	}

    public long getLastRequestToServerTimestamp() {
		return mPreferences.getLong(PREF_LAST_REQUEST_TO_SERVER_TIMESTAMP, 0);
	}

    public void refreshLastRequestToServerTimestamp() {
		mPreferences.edit()
			.putLong(PREF_LAST_REQUEST_TO_SERVER_TIMESTAMP, System.currentTimeMillis())
		.commit();
	}

    public String getLastServerTimestamp() {
        // Returns an empty string, not null, when the server has never sent a timestamp.
        return mPreferences.getString(PREF_LAST_SERVER_TIMESTAMP, "");
    }

    public void setLastServerTimestamp(String isoFormatUtcTimestamp) {
        mPreferences.edit()
            .putString(PREF_LAST_SERVER_TIMESTAMP, isoFormatUtcTimestamp)
        .commit();
    }

    public String getCurrentUsername() {
        return mPreferences.getString(CURRENT_USER, null);
    }

    public void setCurrentUsername(String newUsername) {
        mPreferences.edit()
            .putString(CURRENT_USER, newUsername)
        .commit();
    }
}
