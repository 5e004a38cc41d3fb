/*
 * Serves two tables, contacts and contact_items, through a UriMatcher whose codes select either
 * plain table access or lookups over contact_items LEFT JOIN contacts. Phone lookups take a number
 * from the URI path, pass it through ContactsDbUtils.getCorrectedSearchValue, and compare it with
 * contact_items.search_value, either exactly or as a suffix. Inserts, updates and deletes touch
 * only the two plain tables and notify a URI after writing, while each query cursor watches the
 * URI it was queried with. The ContactsDbHelper fetched in onCreate supplies every database
 * handle, so onCreate must come first.
 */
package com.cynenia.phone.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Locale;

public class CyneniaContactsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.cynenia.contacts";

    /**
     * Public URIs built from the authority. The by_phone and by_phone_like ones need the number
     * appended as one more path segment before query matches them.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTACTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contacts");
    public static final Uri CONTACT_ITEMS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contact_items");
    public static final Uri CONTACT_BY_PHONE_NUMBER_EXACT_URI = Uri.parse("content://" + AUTHORITY + "/contacts/by_phone");
    public static final Uri CONTACT_BY_PHONE_NUMBER_LIKE_URI = Uri.parse("content://" + AUTHORITY + "/contacts/by_phone_like");
    public static final Uri CONTACT_SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/contact_search");

    /**
     * The static block below reads code constants declared after it; being compile-time constants,
     * they are already set.
     */
    private static final UriMatcher sURIMatcher;

    static {
        sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sURIMatcher.addURI(AUTHORITY, "contacts", CyneniaContactsProvider.CONTACTS);
        sURIMatcher.addURI(AUTHORITY, "contact_items", CyneniaContactsProvider.CONTACT_ITEMS);
        sURIMatcher.addURI(AUTHORITY, "contacts/by_phone/*", CyneniaContactsProvider.CONTACTS_BY_PHONE_EXACT);
        sURIMatcher.addURI(AUTHORITY, "contacts/by_phone_like/*", CyneniaContactsProvider.CONTACTS_BY_PHONE_LIKE);
        sURIMatcher.addURI(AUTHORITY, "contact_search", CyneniaContactsProvider.CONTACTS_SEARCH);
    }

    private ContactsDbHelper mDbHelper;

    /**
     * CONTACTS is 0, distinct from UriMatcher.NO_MATCH (-1), so it is a valid code.
     */
    private static final int CONTACTS = 0;
    private static final int CONTACT_ITEMS = 1;
    private static final int CONTACTS_BY_PHONE_EXACT = 3;
    private static final int CONTACTS_BY_PHONE_LIKE = 4;
    private static final int CONTACTS_SEARCH = 5;

    @Override
    public boolean onCreate() {
        mDbHelper = ContactsDbHelper.getInstance(getContext());
        return true;
    }

    /**
     * Builds contact_items LEFT JOIN contacts ON contact_items.contact_id=contacts._id. This gives
     * one row per item carrying its contact's columns, with null contact columns when contact_id
     * has no contacts row. Names present in both tables must be qualified in projections and
     * selections.
     */
    private static final String CONTACTS_AND_ITEMS_LEFT_JOIN_TABLE = String.format(Locale.US,
                                                                                                                                  "%s LEFT JOIN %s ON %s.%s=%s.%s",
                                                                                                                                  "contact_items",
                                                                                                                                  "contacts",
                                                                                                                                  "contact_items",
                                                                                                                                  "contact_id",
                                                                                                                                  "contacts",
                                                                                                                                  "_id");

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        int matchedUriId = sURIMatcher.match(uri);

        switch (matchedUriId) {
            case CONTACTS:
                qb.setTables("contacts");
                // Each cursor here watches the exact URI queried, unlike the call log provider,
                // whose cursors all watch one fixed URI.
                c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case CONTACT_ITEMS:
                qb.setTables("contact_items");
                // Grouping by search_value returns one row per distinct value. Other
                // non-aggregated columns come from an arbitrary row of that group, as SQLite
                // allows.
                final String groupBy = "search_value";
                c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case CONTACTS_BY_PHONE_EXACT:
                qb.setTables(CONTACTS_AND_ITEMS_LEFT_JOIN_TABLE);
                // For contacts/by_phone/X the segments are contacts, by_phone, X, so index 2 is
                // the number.
                final String phone = uri.getPathSegments().get(2);
                final String value = ContactsDbUtils.getCorrectedSearchValue(phone);
                qb.appendWhere(String.format(Locale.US,
                                                    "%s.%s = ",
                                                    "contact_items",
                                                    "search_value"));
                // Quoted and escaped, so the WHERE becomes contact_items.search_value = 'V', where
                // V is the corrected value.
                qb.appendWhereEscapeString(value);

                // The caller's selection and selectionArgs are dropped; only the path number
                // filters rows.
                c = qb.query(db, projection, null, null, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case CONTACTS_BY_PHONE_LIKE:
                qb.setTables(CONTACTS_AND_ITEMS_LEFT_JOIN_TABLE);
                final String likePhone = uri.getPathSegments().get(2);
                final String likeValue = ContactsDbUtils.getCorrectedSearchValue(likePhone);

                qb.appendWhere(String.format(Locale.US,
                                                    "%s.%s like ",
                                                    "contact_items",
                                                    "search_value"));
                // The leading % makes a suffix match: a corrected value 5551234 matches stored
                // 15551234 as well as 5551234. Only quotes are escaped, so % or _ inside the value
                // still act as LIKE wildcards.
                qb.appendWhereEscapeString("%" + likeValue);

                c = qb.query(db, projection, null, null, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case CONTACTS_SEARCH:
                qb.setTables(CONTACTS_AND_ITEMS_LEFT_JOIN_TABLE);
                // DISTINCT drops duplicate rows the join yields, e.g. several items of one contact
                // when only contact columns are projected.
                qb.setDistinct(true);
                // Unlike the phone lookups, this case lets the caller's selection filter the join.
                c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new RuntimeException(String.format("Failed to query table: uri not matched '%s'", uri));
        }

        return c;
    }

    /**
     * Returns null for every URI, matched or not.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only CONTACTS and CONTACT_ITEMS insert. Any other URI, or a failed insert (row id -1),
     * leaves _uri null, and the method throws instead of returning null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long rowID;
        int matchedUriId = sURIMatcher.match(uri);

        Uri _uri = null;

        switch (matchedUriId) {
            case CONTACTS:
                rowID = db.insert("contacts", null, values);
                if (rowID > 0){
                    _uri = ContentUris.appendId(CONTACTS_CONTENT_URI.buildUpon(), rowID).build();
                }
                break;
            case CONTACT_ITEMS:
                rowID = db.insert("contact_items", null, values);
                if (rowID > 0) {
                    _uri = ContentUris.appendId(CONTACT_ITEMS_CONTENT_URI.buildUpon(), rowID).build();
                }
                break;
        }

        if (_uri != null) {
            getContext().getContentResolver().notifyChange(_uri, null);
        } else {
            throw new RuntimeException("Failed to insert row into " + uri);
        }

        return _uri;
    }

    /**
     * A null where clears the whole table. The request URI is notified even when no row was
     * deleted.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int numRowsAffected = 0;
        int matchedUriId = sURIMatcher.match(uri);

        switch (matchedUriId) {
            case CONTACTS:
                numRowsAffected = db.delete("contacts", where, whereArgs);
                break;
            case CONTACT_ITEMS:
                numRowsAffected = db.delete("contact_items", where, whereArgs);
                break;
            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new RuntimeException(String.format("Failed to delete from table: uri not matched '%s'", uri));
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return numRowsAffected;
    }

    /**
     * Same shape as delete: it notifies even when numRowsAffected is 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int numRowsAffected = 0;
        int matchedUriId = sURIMatcher.match(uri);

        switch (matchedUriId) {
            case CONTACTS:
                numRowsAffected = db.update("contacts", values, where, whereArgs);
                break;
            case CONTACT_ITEMS:
                numRowsAffected = db.update("contact_items", values, where, whereArgs);
                break;
            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new RuntimeException(String.format("Failed to update table: uri not matched '%s'", uri));
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return numRowsAffected;
    }

    /**
     * Wraps the batch in one transaction: an exception from any operation skips
     * setTransactionSuccessful, so endTransaction rolls it back. Each insert, update or delete
     * inside still sends its own notification as it runs.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        int numOperations = operations.size();
        ContentProviderResult[] results = new ContentProviderResult[numOperations];
        int i = 0;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentProviderOperation operation : operations) {
                results[i++] = operation.apply(this, results, i);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return results;
    }

    /**
     * Deletes all rows of contact_items, then of contacts, as two statements outside any
     * transaction. No observer is notified, so open cursors are not refreshed by this call.
     */
    public void wipeContacts() {
        mDbHelper.getWritableDatabase().delete("contact_items", null, null);
        mDbHelper.getWritableDatabase().delete("contacts", null, null);
    }

}
