/*
 * Stands in for Android's own contacts provider (authority com.android.contacts), the phone's address
 * book, which the device has and Robolectric lacks. Rows live in an in-memory SQLite database: raw
 * contacts (one contact each, no aggregation) and their data rows. It answers what the app asks of it:
 * Data queries (phones, names, organization, a photo row by id), Contacts updates (STARRED); and what
 * a contacts app writes: inserts of raw contacts and data rows, updates and deletes.
 */
package com.cynenia.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

public class HostContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1, CONTACT = 2, RAW_CONTACTS = 3, RAW_CONTACT = 4, DATA = 5, DATA_ROW = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ROW);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT,"
                + " starred INTEGER NOT NULL DEFAULT 0)");
        StringBuilder columns = new StringBuilder();
        for (int i = 1; i < 15; i++) {
            columns.append(" data").append(i).append(" TEXT,");
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT,"
                + columns + " data15 BLOB)");
        // A contact shows its name row's display name and, as PHOTO_ID, its photo row's id.
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, r.starred AS starred,"
                + " (SELECT data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
                + " (SELECT MIN(_id) FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '" + CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "') AS photo_id"
                + " FROM raw_contacts r");
        db.execSQL("CREATE VIEW data_view AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name, c.photo_id, c.starred"
                + " FROM data d JOIN contacts c ON c._id = d.raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        String table = match == CONTACTS || match == CONTACT ? "contacts" : match == DATA || match == DATA_ROW ? "data_view" : null;
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == CONTACT || match == DATA_ROW) {
            selection = and(selection, "_id = " + ContentUris.parseId(uri));
        }
        Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != RAW_CONTACTS && match != DATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insertOrThrow(table(uri, match), "starred", values);
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match == CONTACT || match == RAW_CONTACT || match == DATA_ROW) {
            selection = and(selection, "_id = " + ContentUris.parseId(uri));
        }
        int count = db.update(table(uri, match), values, selection, selectionArgs);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match == CONTACT || match == RAW_CONTACT || match == DATA_ROW) {
            selection = and(selection, "_id = " + ContentUris.parseId(uri));
        }
        int count = db.delete(table(uri, match), selection, selectionArgs);
        db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
        changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The table written; contacts and raw contacts are one table here. */
    private static String table(Uri uri, int match) {
        if (match < CONTACTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match >= DATA ? "data" : "raw_contacts";
    }

    private static String and(String selection, String clause) {
        return selection == null || selection.isEmpty() ? clause : "(" + selection + ") AND " + clause;
    }

    /** The real provider notifies the whole authority; observers of Contacts.CONTENT_URI hear it. */
    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null, false);
    }
}
