/*
 * Translates content URIs for call records into SQL over the "calls" table. A static UriMatcher
 * turns each URI into an int code, and query, insert, update, delete and getType switch on that
 * code. Query builds a SQLiteQueryBuilder whose WHERE is fixed by the URI path (a number compared
 * with PHONE_NUMBERS_EQUAL, a cached_category value, or a call_id), and the builder ANDs the
 * caller's selection onto it. Every handle comes from the CallsDbHelper taken in onCreate, so
 * onCreate must run before any other method. Unmatched URIs throw from query, update, delete and
 * getType, while insert returns null for them.
 */
package com.cynenia.phone.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves the "calls" table. Every write that changes rows notifies
 * CyneniaCallLog.Calls.CONTENT_URI. Every cursor from query watches that same URI, so any change
 * refreshes all of them.
 */
public class CyneniaCallLogProvider extends ContentProvider {
    /**
     * Authority the matcher patterns are registered under; a URI with any other authority matches
     * nothing.
     */
    public static final String AUTHORITY = "com.cynenia.phone.calls";

    /**
     * Match codes returned by sURIMatcher. An unmatched URI yields UriMatcher.NO_MATCH (-1), which
     * no case in this class handles.
     */
    private static final int CALLS = 1;
    private static final int CALLS_ID = 2;
    private static final int CALLS_FROM_NUMBER = 3;
    private static final int CALLS_MISSED = 4;
    private static final int CALLS_MISSED_NUMBER = 5;
    private static final int CALLS_NOT_MISSED_NUMBER = 6;
    private static final int CALLS_INCOMING_NUMBER = 7;
    private static final int CALLS_OUTGOING_NUMBER = 8;

    /**
     * Maps each path pattern to a code: # matches one all-digit segment and * any one segment, so
     * calls/missed goes to CALLS_MISSED while calls/missed/5551234 goes to CALLS_MISSED_NUMBER.
     */
    private static final UriMatcher sURIMatcher;

    static {
        sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sURIMatcher.addURI(AUTHORITY, "calls", CALLS);
        sURIMatcher.addURI(AUTHORITY, "calls/#", CALLS_ID);
        sURIMatcher.addURI(AUTHORITY, "calls/from_number/*", CALLS_FROM_NUMBER);
        sURIMatcher.addURI(AUTHORITY, "calls/missed", CALLS_MISSED);
        sURIMatcher.addURI(AUTHORITY, "calls/missed/*", CALLS_MISSED_NUMBER);
        sURIMatcher.addURI(AUTHORITY, "calls/not_missed/*", CALLS_NOT_MISSED_NUMBER);
        sURIMatcher.addURI(AUTHORITY, "calls/incoming/*", CALLS_INCOMING_NUMBER);
        sURIMatcher.addURI(AUTHORITY, "calls/outgoing/*", CALLS_OUTGOING_NUMBER);
    }

    /**
     * Identity map of the 19 calls columns. Set on the builder with a null projection, it makes
     * the query select exactly these columns instead of *. When a projection is also given, each
     * requested name must be a key here (or contain " AS "), or the builder rejects it with
     * IllegalArgumentException.
     */
    public static final HashMap<String, String> DEFAULT_PROJECTION_MAP;

    static {
        DEFAULT_PROJECTION_MAP = new HashMap<String, String>();
        DEFAULT_PROJECTION_MAP.put("_id", "_id");
        DEFAULT_PROJECTION_MAP.put("call_id", "call_id");
        DEFAULT_PROJECTION_MAP.put("start_time", "start_time");
        DEFAULT_PROJECTION_MAP.put("type", "type");
        DEFAULT_PROJECTION_MAP.put("subtype", "subtype");
        DEFAULT_PROJECTION_MAP.put("direction", "direction");
        DEFAULT_PROJECTION_MAP.put("billed_minutes", "billed_minutes");
        DEFAULT_PROJECTION_MAP.put("ani_number", "ani_number");
        DEFAULT_PROJECTION_MAP.put("dest_number", "dest_number");
        DEFAULT_PROJECTION_MAP.put("public_number", "public_number");
        DEFAULT_PROJECTION_MAP.put("file_name", "file_name");
        DEFAULT_PROJECTION_MAP.put("flag", "flag");
        DEFAULT_PROJECTION_MAP.put("label", "label");
        DEFAULT_PROJECTION_MAP.put("notes", "notes");
        DEFAULT_PROJECTION_MAP.put("is_new", "is_new");

        DEFAULT_PROJECTION_MAP.put("cached_category", "cached_category");
        DEFAULT_PROJECTION_MAP.put("cached_remote_number", "cached_remote_number");
        DEFAULT_PROJECTION_MAP.put("cached_display_name", "cached_display_name");
        DEFAULT_PROJECTION_MAP.put("cached_number_type", "cached_number_type");
    }

    /**
     * Third argument of PHONE_NUMBERS_EQUAL for CALLS_FROM_NUMBER queries; onCreate sets it false
     * and nothing in this class changes it, so those lookups pass 0 (non-strict).
     */
    private boolean mUseStrictPhoneNumberComparison;
    private CallsDbHelper mDbHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        mDbHelper = getDatabaseHelper(context);
        mUseStrictPhoneNumberComparison = false;
        return true;
    }

    /**
     * Called once from onCreate; a subclass can override it to supply another CallsDbHelper.
     */
    protected CallsDbHelper getDatabaseHelper(final Context context) {
        return CallsDbHelper.getInstance(context);
    }

    /**
     * Runs all operations inside one database transaction. Each operation calls back into this
     * provider's insert, update or delete with the results gathered so far. If any throws,
     * setTransactionSuccessful is skipped and endTransaction in the finally block rolls the
     * transaction back.
     */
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

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Each case sets the table and WHERE for its URI shape. The caller's selection is later
        // ANDed with that WHERE by the builder, and selectionArgs bind only placeholders in
        // selection.
        int match = sURIMatcher.match(uri);

        switch (match) {
            case CALLS_OUTGOING_NUMBER:
                qb.setTables("calls");

                // With no projection, the map makes the builder select the mapped columns rather
                // than *. A caller-given projection is used as-is because the map is left unset.
                if (projection == null) {
                    qb.setProjectionMap(DEFAULT_PROJECTION_MAP);
                }

                // Path segments are decoded, so for .../calls/outgoing/555-1234 the segments are
                // calls, outgoing, 555-1234 and index 2 is the number.
                final String outgoingNumber = uri.getPathSegments().get(2);

                // For that number the finished WHERE reads
                // (PHONE_NUMBERS_EQUAL(cached_remote_number, '555-1234', 0)) AND (cached_category
                // = 1). appendWhereEscapeString quotes the value and doubles any single quote, so
                // the number cannot end the literal.
                qb.appendWhere(String.format(Locale.US,
                                                    "(PHONE_NUMBERS_EQUAL(%s, ",
                                                    "cached_remote_number"));
                qb.appendWhereEscapeString(outgoingNumber);
                qb.appendWhere(String.format(Locale.US,
                                                    ", 0)) AND (%s = %d)",
                                                    "cached_category",
                                                    1));

                break;

            // Same filter as the outgoing case, but requiring cached_category 0.
            case CALLS_INCOMING_NUMBER:
                qb.setTables("calls");

                if (projection == null) {
                    qb.setProjectionMap(DEFAULT_PROJECTION_MAP);
                }

                final String incomingNumber = uri.getPathSegments().get(2);

                qb.appendWhere(String.format(Locale.US,
                                                    "(PHONE_NUMBERS_EQUAL(%s, ",
                                                    "cached_remote_number"));
                qb.appendWhereEscapeString(incomingNumber);
                qb.appendWhere(String.format(Locale.US,
                                                    ", 0)) AND (%s = %d)",
                                                    "cached_category",
                                                    0));

                break;

            // Same filter again, requiring cached_category 2.
            case CALLS_MISSED_NUMBER:
                qb.setTables("calls");

                if (projection == null) {
                    qb.setProjectionMap(DEFAULT_PROJECTION_MAP);
                }

                final String missedNumber = uri.getPathSegments().get(2);

                qb.appendWhere(String.format(Locale.US,
                                                    "(PHONE_NUMBERS_EQUAL(%s, ",
                                                    "cached_remote_number"));
                qb.appendWhereEscapeString(missedNumber);
                qb.appendWhere(String.format(Locale.US,
                                                    ", 0)) AND (%s = %d)",
                                                    "cached_category",
                                                    2));

                break;

            // No number filter: every row whose cached_category is 2, written as
            // calls.cached_category = 2.
            case CALLS_MISSED:
                qb.setTables("calls");

                if (projection == null) {
                    qb.setProjectionMap(DEFAULT_PROJECTION_MAP);
                }

                qb.appendWhere(String.format(Locale.US,
                                                    "%s.%s = %d",
                                                    "calls",
                                                    "cached_category",
                                                    2));

                break;

            // Whole table, limited only by the caller's selection.
            case CALLS:
                qb.setTables("calls");

                if (projection == null) {
                    qb.setProjectionMap(DEFAULT_PROJECTION_MAP);
                }

                break;

            // Unlike the other cases, the projection map is set even when a projection is passed,
            // so every requested column must be one of the mapped names.
            case CALLS_ID:
                qb.setTables("calls");
                qb.setProjectionMap(DEFAULT_PROJECTION_MAP);
                qb.appendWhere(String.format(Locale.US,
                                                    "%s.%s=",
                                                    "calls",
                                                    "call_id"));
                // Appended without quoting. The calls/# pattern admits only digit segments, so
                // calls/42 yields calls.call_id=42; the comparison is with call_id, not _id.
                qb.appendWhere(uri.getPathSegments().get(1));

                break;

            // Matches the number against cached_remote_number with no category filter.
            case CALLS_FROM_NUMBER:
                qb.setTables("calls");

                if (projection == null) {
                    qb.setProjectionMap(DEFAULT_PROJECTION_MAP);
                }

                final String number = uri.getPathSegments().get(2);

                qb.appendWhere(String.format(Locale.US,
                                                    "PHONE_NUMBERS_EQUAL(%s, ",
                                                    "cached_remote_number"));

                qb.appendWhereEscapeString(number);
                // Closes the PHONE_NUMBERS_EQUAL call with the strictness flag. The builder wraps
                // the whole appended WHERE in parentheses before ANDing the caller's selection, so
                // no extra parentheses are needed here.
                qb.appendWhere(mUseStrictPhoneNumberComparison ? ", 1)" : ", 0)");
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Passes null groupBy, having and limit; a null sortOrder leaves the row order to SQLite.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);

        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), CyneniaCallLog.Calls.CONTENT_URI);
        }

        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Only the whole-table, by-id and from-number shapes have a MIME type. The missed,
        // incoming and outgoing URIs throw here even though query serves them.
        int match = sURIMatcher.match(uri);

        switch (match) {
            case CALLS:
                return "vnd.android.cursor.dir/calls";
            case CALLS_ID:
                return "vnd.android.cursor.item/calls";
            case CALLS_FROM_NUMBER:
                return "vnd.android.cursor.dir/calls";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Only CALLS is handled. Any other URI leaves rowId at 0, so the method returns null and
     * notifies nothing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int matchedUriId = sURIMatcher.match(uri);
        long rowId = 0;
        Uri insertedUri = null;

        switch (matchedUriId) {
            case  CALLS:
                // CONFLICT_IGNORE skips a row that violates a constraint instead of raising; only
                // a positive row id counts as an insert below.
                rowId = db.insertWithOnConflict("calls", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                break;
        }

        if (rowId > 0) {
            notifyChange();
            // The new row's SQLite row id is appended to the caller's URI, e.g. .../calls with id
            // 17 gives .../calls/17.
            insertedUri = ContentUris.withAppendedId(uri, rowId);
        }

        return insertedUri;
    }

    /**
     * Only CALLS and CALLS_ID can be updated; other shapes throw. Observers are notified only when
     * at least one row changed.
     */
    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = 0;
        int matchedUriId = sURIMatcher.match(url);

        String where2 = null;
        switch (matchedUriId) {
            case CALLS:
                where2 = where;
                break;
            case CALLS_ID:
                // Restricts by call_id, ANDed with the caller's where. whereArgs bind only
                // placeholders in the caller's part.
                where2 = concatenateWhere(where, "call_id=" + url.getPathSegments().get(1));
                break;
            default:
                throw new UnsupportedOperationException("Cannot update URL: " + url);
        }

        // A null where2 (CALLS with no where) updates every row in the table.
        count = db.update("calls", values, where2, whereArgs);

        if (count > 0){
            notifyChange();
        }

        return count;
    }

    /**
     * Joins two WHERE fragments with AND, parenthesizing each so an OR inside either stays
     * contained: ("a=1 OR b=2", "call_id=5") gives "(a=1 OR b=2) AND (call_id=5)". An empty or
     * null side returns the other unchanged, so two empty inputs return b.
     */
    static public String concatenateWhere(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        if (TextUtils.isEmpty(b)) {
            return a;
        }

        return "(" + a + ") AND (" + b + ")";
    }

    /**
     * Unmatched URIs throw. Observers are notified only when rows were actually deleted.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int matchedUriId = sURIMatcher.match(uri);
        int count = 0;

        switch (matchedUriId) {
            case CALLS:
                // A null where deletes every row of the table.
                count = db.delete("calls", where, whereArgs);
                break;
            case CALLS_ID:
                final String id = uri.getPathSegments().get(1);
                // The id is bound as an argument and compared with call_id.
                count = db.delete("calls", "call_id=?", new String[] { id });
                break;
            case CALLS_FROM_NUMBER:
                final String number = uri.getPathSegments().get(2);
                // Deletes by exact text equality on cached_remote_number, not by
                // PHONE_NUMBERS_EQUAL as query does, so differently formatted forms of the same
                // number are kept.
                count = db.delete("calls", "cached_remote_number=?", new String[] { number });
                break;
            default:
                throw new UnsupportedOperationException("Cannot delete that URL: " + uri);
        }

        if (count > 0) {
            notifyChange();
        }

        return count;
    }

    /**
     * Passes a null observer, so no observer is excluded, and false for syncToNetwork, so no sync
     * is requested.
     */
    protected void notifyChange() {
        getContext()
                .getContentResolver()
                    .notifyChange(CyneniaCallLog.Calls.CONTENT_URI, null, false);
    }

}
