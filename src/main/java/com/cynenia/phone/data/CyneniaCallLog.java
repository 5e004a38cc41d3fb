/*
 * Reads and updates call-log rows through a content provider under the com.cynenia.phone.calls
 * authority, and names the integer codes stored in its type, direction, category and subtype
 * columns. Calls holds the URIs, column names and prebuilt selections. Each of its static helpers
 * runs a query, update or delete against CONTENT_URI with a Context's ContentResolver. Values are
 * passed as selection arguments, not placed in the SQL text, so codes such as DbCallSubtype.MISSED
 * are first turned into decimal strings.
 */
package com.cynenia.phone.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.obririo.voip.utils.Utils;

import java.util.Locale;

public class CyneniaCallLog {

    public static final String AUTHORITY = "com.cynenia.phone.calls";
    /**
     * Because this field is not final, each UNKNOWN member below is not a compile-time constant.
     * It copies the value (255) when its interface is initialized, and it cannot serve as a switch
     * case label.
     */
    public static int UNKNOWN_VALUE = 0xFF;

    public interface DbCallType {
        int VOICE = 0;
        int FAX = 1;
        int UNKNOWN = UNKNOWN_VALUE;

    }

    public interface DbCallDirection {
        int INBOUND = 0;
        int OUTBOUND = 1;
        int UNKNOWN = UNKNOWN_VALUE;
    }

    /**
     * Category codes differ from subtype codes for the same idea. A missed call is 2 here but 0 in
     * DbCallSubtype, and voicemail is 3 here but 1 there, so values from one set must not be
     * compared with the other.
     */
    public interface DbCallCategory {
        /** Call log type for incoming calls. */
        int INCOMING = 0;
        /** Call log type for outgoing calls. */
        int OUTGOING = 1;
        /** Call log type for missed calls. */
        int MISSED = 2;
        int VM = 3;
        int UNKNOWN = UNKNOWN_VALUE;
    }

    /**
     * The unseen-call selections below compare the subtype column against MISSED and VM from this
     * set, not from DbCallCategory.
     */
    public interface DbCallSubtype {
        int MISSED = 0;
        int VM = 1;
        int ANSWERED = 2;
        int CANCELED = 3;
        int BLOCKED  = 4;
        int IN_PROGRESS = 5;

        int UNKNOWN = UNKNOWN_VALUE;
    }

    /**
     * Contains the recent calls.
     */
    public static class Calls  {

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calls");

        public static final Uri FROM_NUMBER_URI = Uri.parse("content://" + AUTHORITY + "/calls/from_number");

        public static final Uri MISSED_CALLS_URI = Uri.parse("content://" + AUTHORITY + "/calls/missed");

        public static final Uri NOT_MISSED_CALLS_URI = Uri.parse("content://" + AUTHORITY + "/calls/not_missed");

        public static final Uri INCOMING_CALLS_URI = Uri.parse("content://" + AUTHORITY + "/calls/incoming");

        public static final Uri OUTGOING_CALLS_URI = Uri.parse("content://" + AUTHORITY + "/calls/outgoing");

        /**
         * Sorts by newest server call id first; the qualified Calls.SERVER_CALL_ID lets this
         * initializer use a constant declared further down.
         */
        public static final String DEFAULT_SORT_ORDER = String.format(Locale.US, "%s DESC", Calls.SERVER_CALL_ID);

        /**
         * Matches the local _id column, so getVoiceMailFileName and markVmAsListened take the row
         * id, not the server call id.
         */
        private static final String GET_VM_QUERY = String.format("%s=?", Calls._ID);

        private static final String HAS_RECORD_QUERY = String.format("%s=?", Calls.SERVER_CALL_ID);

        /** MIME type for the list of call logs. */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/calls";
        /** MIME type for individual call logs. */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/calls";

        public static final String SERVER_CALL_ID = "call_id";

        public static final String _ID = "_id";

        public static final String _COUNT = "_count";

        public static final String CACHED_DISPLAY_NAME = "cached_display_name";

        public static final String CACHED_REMOTE_NUMBER = "cached_remote_number";

        /**
         * The time the call occurred, in milliseconds since the epoch.
         */
        public static final String START_TIME = "start_time";

        public static final String CALL_TYPE = "type";

        public static final String CALL_DIRECTION = "direction";

        public static final String CALL_SUBTYPE = "subtype";

        public static final String ANI_NUMBER = "ani_number";

        public static final String DEST_NUMBER = "dest_number";

        public static final String PUBLIC_NUMBER = "public_number";

        public static final String CACHED_NUMBER_TYPE = "cached_number_type";

        /**
         * notes taken by the user for this call
         */
        public static final String NOTES = "notes";

        public static final String FILE_NAME = "file_name";
        public static final String BILLED_MINUTES = "billed_minutes";
        public static final String FLAG = "flag";
        public static final String IS_NEW = "is_new";
        public static final String LABEL = "label";
        public static final String CACHED_CATEGORY = "cached_category";

        /**
         * Expands to "_id IN (SELECT _id FROM calls WHERE cached_remote_number=?)", which picks
         * the same rows as a direct match on cached_remote_number.
         */
        private static final String WHERE_CLAUSE_1 = String.format(Locale.US, "%s IN (SELECT %s " +
                "FROM %s WHERE %s=?)", _ID, _ID, DbStruct.Tables.CALLS, CACHED_REMOTE_NUMBER);


        /**
         * Returns the destination number of the row with the highest call_id. It returns an empty
         * string when the cursor is null or empty, and the cursor is closed in every case.
         */
        public static String getLastCallNumber(Context context){
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            try {
                // LIMIT 1 is appended to the sort order text, so only one row is requested.
                cursor = cr.query(CyneniaCallLog.Calls.CONTENT_URI, new String[] {DEST_NUMBER},
                        null, null, DEFAULT_SORT_ORDER+" LIMIT 1");
                if (cursor == null || !cursor.moveToFirst()) {
                    return "";
                }
                return cursor.getString(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Looks up a row by its local _id and returns its file name column, or an empty string
         * when no row matches.
         */
        public static String getVoiceMailFileName(Context context, long dbCallId) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = cr.query(CyneniaCallLog.Calls.CONTENT_URI, new String[]{FILE_NAME}, GET_VM_QUERY,
                        new String[]{Long.toString(dbCallId)}, DEFAULT_SORT_ORDER);
                if (cursor == null || !cursor.moveToFirst()) {
                    return "";
                }
                return cursor.getString(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * True when at least one row carries the given server call id, passed as its decimal
         * string.
         */
        public static boolean hasCallRecord(Context context, long serverCallId) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = cr.query(CyneniaCallLog.Calls.CONTENT_URI, new String[] {_ID},
                        HAS_RECORD_QUERY, new String[] {Long.toString(serverCallId)},
                        DEFAULT_SORT_ORDER);
                return cursor.getCount() != 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Rows are chosen through WHERE_CLAUSE_1, which compares the cached_remote_number column.
         * RelatedTablesUpdater also matches on cached_remote_number.
         */
        public static void updateCachedValues(Context context, String remoteNumber, String newName, int newType) {

            ContentValues cv = new ContentValues(2);
            cv.put(Calls.CACHED_DISPLAY_NAME, newName);
            cv.put(Calls.CACHED_NUMBER_TYPE, Integer.valueOf(newType));
            ContentResolver cr = context.getContentResolver();
            cr.update(Calls.CONTENT_URI, cv, WHERE_CLAUSE_1, new String[]{remoteNumber});
        }

        // Missed calls and voicemails both count as unseen calls
        private static final String UNSEEN_CALLS_WHERE_CLAUSE = String.format(Locale.US,
                "((%s=? OR %s=?) AND %s=?)",
                CALL_SUBTYPE, CALL_SUBTYPE, IS_NEW);

        private static final String MISSED_UNSEEN_CALLS_WHERE_CLAUSE = String.format(Locale.US,
                "%s=? AND %s=?",
                CALL_SUBTYPE, IS_NEW);

        private static final String VM_BY_CALL_ID_WHERE_CLAUSE = String.format(Locale.US,
                "%s=?",
                _ID);

        /**
         * Counts rows that are new and either missed or voicemail, using the size of a cursor of
         * ids. With a filter, the public number must end with the given text. For "1234" the
         * selection gains "AND public_number like ?" with argument "%1234", so "5551234" matches
         * but "12345" does not. A % or _ inside the filter acts as a LIKE wildcard. A null filter
         * counts across all public numbers.
         */
        public static int getUnseenCallsCount(Context context, String filterByPublicNumber) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            String selection = UNSEEN_CALLS_WHERE_CLAUSE;
            // The arguments line up with the three placeholders: "0" for MISSED, "1" for VM, and
            // "1" for is_new.
            String[] selectionArgs = new String[] {Integer.toString(DbCallSubtype.MISSED),
                    Integer.toString(DbCallSubtype.VM), "1"};
            // The whole argument array is rebuilt, because an array cannot grow; its fourth entry
            // binds the added like placeholder.
            if (filterByPublicNumber != null) {
                selection += " AND " + PUBLIC_NUMBER + " like ?";
                selectionArgs = new String[] {Integer.toString(DbCallSubtype.MISSED),
                        Integer.toString(DbCallSubtype.VM), "1", "%" + filterByPublicNumber};
            }

            try {
                cursor = cr.query(CyneniaCallLog.Calls.CONTENT_URI, new String[] {_ID},
                        selection,
                        selectionArgs,
                        DEFAULT_SORT_ORDER);
                return cursor.getCount();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Clears the new flag only on missed calls that are still new; voicemails keep theirs
         * until markVmAsListened is called for each one.
         */
        public static void markMissedCallsAsSeen(Context context) {
            ContentResolver cr = context.getContentResolver();

            ContentValues cv = new ContentValues(1);
            cv.put(IS_NEW, Boolean.valueOf(false));

            cr.update(Calls.CONTENT_URI, cv, MISSED_UNSEEN_CALLS_WHERE_CLAUSE,
                    new String[]{Integer.toString(DbCallSubtype.MISSED), "1"});
        }

        /**
         * Clears the new flag on one row chosen by its local _id. The subtype is not checked, so
         * any row id is accepted.
         */
        public static void markVmAsListened(Context context, long dbCallId) {
            ContentResolver cr = context.getContentResolver();

            ContentValues cv = new ContentValues(1);
            cv.put(IS_NEW, Boolean.valueOf(false));

            cr.update(Calls.CONTENT_URI, cv, VM_BY_CALL_ID_WHERE_CLAUSE,
                    new String[] {Long.toString(dbCallId)});
        }

        /**
         * A null selection with null arguments deletes every row under CONTENT_URI.
         */
        public static void wipeAll(Context context) {
            ContentResolver cr = context.getContentResolver();
            cr.delete(CONTENT_URI, null, null);
        }

        // Dumps all call log rows
        public static void printContents(Context context) {
            ContentResolver cr = context.getContentResolver();
            // A null projection requests every column, so the dump shows whole rows.
            Cursor cursor = cr.query(CONTENT_URI, null, null, null, null);

            Utils.printCursorContents(cursor);

            cursor.close();
        }
	};
}
