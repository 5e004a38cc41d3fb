/*
 * Keeps the local SQLite database "calls_db" behind one shared helper, created lazily by the
 * synchronized getInstance. onCreate builds the calls table and then requests a contacts sync.
 * SQLiteOpenHelper runs onUpgrade when the stored schema version is lower than DATABASE_VERSION.
 * onUpgrade first resets the persistent state of the CyneniaCallHistorySync instance from the
 * RoboGuice injector, then drops the tables and calls onCreate, so an upgrade discards all stored
 * calls instead of migrating them. getWritableDatabase adds a one-time close-and-reopen of the
 * connection, controlled by mReopenDatabase.
 */
package com.cynenia.phone.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.cynenia.phone.history.CyneniaCallHistorySync;

import roboguice.RoboGuice;

public class CallsDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "calls_db";
    /**
     * Raising this value makes existing installs go through onUpgrade, which wipes the stored call
     * history.
     */
    static final int DATABASE_VERSION = 5;

    private boolean mReopenDatabase = false;
    /**
     * Used only by onUpgrade to reach the RoboGuice injector.
     */
    private Context mContext;
    /**
     * Created and read only inside the synchronized getInstance. The Context of the first caller
     * is the one kept, and Contexts passed by later calls are ignored.
     */
    private static CallsDbHelper sSingleton = null;

    CallsDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		mContext = context;
	}

	public static synchronized CallsDbHelper getInstance(Context context) {

		if (sSingleton == null) {
			sSingleton = new CallsDbHelper(context);
		}

		return sSingleton;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

        // call_id is UNIQUE, so a second row carrying the same call_id violates the constraint;
        // _id is the local autoincrement key.
        db.execSQL("CREATE TABLE calls ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "call_id INTEGER UNIQUE,"
                        + "start_time INTEGER,"
                        + "type INTEGER, "
                        + "subtype INTEGER, "
                        + "direction INTEGER,"
                        + "billed_minutes INTEGER,"
                        + "ani_number TEXT,"
                        + "dest_number TEXT,"
                        + "public_number TEXT,"
                        + "file_name TEXT,"
                        + "flag TEXT,"
                        + "label TEXT,"
                        + "notes TEXT,"
                        + "is_new INTEGER,"
                        + "cached_category INTEGER,"
                        + "cached_display_name TEXT,"
                        + "cached_remote_number TEXT,"
                        + "cached_number_type TEXT"
                        + ");");

		// The new database is not closed and reopened (mReopenDatabase stays false): closing it
		// would end the queries other threads have started on it.
       // Asks the sync framework to run a sync for the contacts authority now that the tables are
       // empty.
       ContentResolver.requestSync(null, "com.android.contacts",new Bundle());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The sync's persistent state is reset together with the data, so it does not describe
        // rows that the drop below removes.
        CyneniaCallHistorySync sync = RoboGuice.getInjector(mContext).getInstance(CyneniaCallHistorySync.class);
        sync.resetPersistent();

        db.execSQL("DROP TABLE IF EXISTS calls;");
        // onCreate never creates call_details; IF EXISTS turns this drop into a no-op when the
        // table is absent.
        db.execSQL("DROP TABLE IF EXISTS call_details;");
        // This runs inside the transaction SQLiteOpenHelper opens for the upgrade, and it also
        // requests a contacts sync.
        onCreate(db);

	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		// Synchronized, so checking and clearing mReopenDatabase and the close/reopen happen as
		// one step for concurrent callers. close() ends the connection super just returned, so the
		// second super call opens a new one, and that one is returned.
		SQLiteDatabase result = super.getWritableDatabase();

		// Reopen the database once after it has been created.
		if (mReopenDatabase) {
			mReopenDatabase = false;

			close();
			result = super.getWritableDatabase();
		}

		return result;
	}

}
