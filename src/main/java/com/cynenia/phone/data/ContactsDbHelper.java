/*
 * Keeps the local "contacts_db" database behind one shared helper, created lazily. onCreate
 * defines two tables: contacts, whose _id holds an id supplied by the caller, and contact_items,
 * whose rows point back to a contact through contact_id. No foreign key links the two tables, so
 * deleting a contact also needs an explicit delete of its items. onUpgrade drops both tables and
 * rebuilds them, discarding every row, and onCreate then requests a contacts sync to refill them.
 * getWritableDatabase adds the same one-time close-and-reopen as the calls helper.
 */
package com.cynenia.phone.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

public class ContactsDbHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "contacts_db";
	private static final int DATABASE_VERSION = 2;

	private boolean mReopenDatabase = false;
	private static ContactsDbHelper sSingleton = null;

	ContactsDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized ContactsDbHelper getInstance(Context context) {

		if (sSingleton == null) {
			sSingleton = new ContactsDbHelper(context);
		}

		return sSingleton;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// _id has no AUTOINCREMENT because ContactsDbUtils.addContact writes the system contact's
		// own id into it. data_hash stores SystemContactRecord.hashCode() and is read back by
		// getContactHashes.
		db.execSQL("CREATE TABLE contacts (" +
				"_id INTEGER PRIMARY KEY," +
                "first_name TEXT," +
                "last_name TEXT," +
                "display_name TEXT," +
                "photo_id INTEGER," +
                "is_favorite_user INTEGER," +
                "is_callable_user INTEGER," +
                "cached_min_rate TEXT," +
				"cached_currency TEXT," +
				"cached_country TEXT," +
				"data_hash INTEGER" +
				");");

		// Each row holds one value of a contact. call_rate, currency and country take the parsed
		// general rate, the *_pstn columns take the parsed PSTN rate, and search_value takes the
		// normalized value written by ContactsDbUtils.updateContactItem.
		db.execSQL("CREATE TABLE contact_items (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"contact_id INTEGER," + 
				"is_callable INTEGER," +
				"mimetype INTEGER," +
				"value TEXT," +
				"type INTEGER," +
				"call_rate TEXT," +
				"currency TEXT," +
				"country TEXT," +
				"call_rate_pstn TEXT," +
				"currency_pstn TEXT," +
				"country_pstn TEXT," +
				"search_value TEXT" +
				");");

		// The new database is not closed and reopened (mReopenDatabase stays false): closing it
		// would end the queries other threads have started on it. A contacts sync is requested to
		// refill the empty tables.
        ContentResolver.requestSync(null, "com.android.contacts",new Bundle());
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		db.execSQL("DROP TABLE IF EXISTS contact_items;");
		db.execSQL("DROP TABLE IF EXISTS contacts;");

		// Rebuilds the current schema on the now empty database.
		onCreate(db);

	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		// Only when mReopenDatabase is true is the connection returned by super closed and
		// replaced by a freshly opened one.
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
