/*
 * Serves the messages and threads tables of MessagingDatabaseHelper's database through
 * ContentResolver URIs under com.cynenia.messages. A static UriMatcher turns each of four paths
 * into a code, and every operation switches on that code. Queries also accept two "_ext" paths
 * that read a join of threads with messages. Insert, update and delete accept only the plain table
 * paths and throw for anything else. Each write sends a change notification, and each query cursor
 * registers for one.
 */
package com.cynenia.phone.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Locale;

public class MessagingContentProvider extends ContentProvider {

    public static final String  AUTHORITY = "com.cynenia.messages";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri MESSAGES_CONTENT_URI = Uri.parse(CONTENT_URI.toString() + "/" + DbStruct.Tables.MESSAGES);
    public static final Uri MESSAGES_EXT_CONTENT_URI = Uri.parse(CONTENT_URI.toString() + "/"  + DbStruct.Tables.MESSAGES + "_ext");
    public static final Uri THREADS_CONTENT_URI = Uri.parse(CONTENT_URI.toString() + "/" + DbStruct.Tables.MESSAGE_THREADS);
    public static final Uri THREADS_EXT_CONTENT_URI = Uri.parse(CONTENT_URI.toString() + "/" + DbStruct.Tables.MESSAGE_THREADS + "_ext");

    /**
     * The codes only need to differ from each other and from UriMatcher.NO_MATCH (-1); their
     * values carry no other meaning.
     */
    private static final int MESSAGES = 0;
    private static final int THREADS = 0x14;
    private static final int MESSAGES_EXT = 0xA;
    private static final int THREADS_EXT = 0x1E;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, DbStruct.Tables.MESSAGES, MESSAGES);
        sURIMatcher.addURI(AUTHORITY, DbStruct.Tables.MESSAGES + "_ext", MESSAGES_EXT);
        sURIMatcher.addURI(AUTHORITY, DbStruct.Tables.MESSAGE_THREADS, THREADS);
        sURIMatcher.addURI(AUTHORITY, DbStruct.Tables.MESSAGE_THREADS + "_ext", THREADS_EXT);
    }

    /**
     * Builds "threads LEFT JOIN messages ON threads._id=messages.thread_id". This gives one row
     * per message, plus one row with null message columns for each thread that has no messages.
     * Both tables have _id, remote_number and read_status, so projections and selections must
     * qualify those names, or SQLite reports an ambiguous column.
     */
    private static final String MESSAGES_LEFT_JOIN_TABLE = String.format(Locale.US, "%s LEFT JOIN %s ON %s.%s=%s.%s",
            DbStruct.Tables.MESSAGE_THREADS, DbStruct.Tables.MESSAGES,
            DbStruct.Tables.MESSAGE_THREADS, DbStruct.MessageThreadColumns.ID,
            DbStruct.Tables.MESSAGES, DbStruct.MessageColumns.THREAD_ID);

    /**
     * Created in onCreate; SQLiteOpenHelper opens or creates the database file only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private MessagingDatabaseHelper dbHelper;

    public boolean onCreate(){
        dbHelper = new MessagingDatabaseHelper(getContext());
        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy){
        Cursor c = null;
        Context $ = getContext();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch(sURIMatcher.match(uri)){
            case MESSAGES:
                c = db.query(DbStruct.Tables.MESSAGES, projection, selection, selectionArgs, null, null, orderBy);
                c.setNotificationUri($.getContentResolver(), MESSAGES_CONTENT_URI);
                break;
            case THREADS:
                c = db.query(DbStruct.Tables.MESSAGE_THREADS, projection, selection, selectionArgs, null, null, orderBy);
                c.setNotificationUri($.getContentResolver(), THREADS_CONTENT_URI);
                break;
            case MESSAGES_EXT:
                c = db.query(MESSAGES_LEFT_JOIN_TABLE, projection, selection, selectionArgs, null, null, orderBy);
                c.setNotificationUri($.getContentResolver(), MESSAGES_CONTENT_URI);
                break;
            case THREADS_EXT:
                // Groups by threads._id, giving one row per thread; aggregates in the projection,
                // such as a count, summarise that thread's messages.
                c = db.query(MESSAGES_LEFT_JOIN_TABLE, projection, selection, selectionArgs, DbStruct.Tables.MESSAGE_THREADS + "." + DbStruct.MessageThreadColumns.ID, null, orderBy);
                // Registered on the messages URI, so this cursor hears changes notified under the
                // messages path but not those notified under the threads path.
                c.setNotificationUri($.getContentResolver(), MESSAGES_CONTENT_URI);
                break;
            default:
                throw new RuntimeException(String.format("Failed to query table: uri not matched '%s'", uri));
        }

        return c;
    }

    /**
     * No MIME type is reported for any URI.
     */
    public String getType(Uri uri){ return null; }

    public Uri insert(Uri uri, ContentValues contentvalues){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri uriToReturn = null;

        // Only the two plain table paths insert. An "_ext" path or an unknown URI leaves
        // uriToReturn null and reaches the throw below.
        switch(sURIMatcher.match(uri)){
            case MESSAGES:
                long id = db.insert(DbStruct.Tables.MESSAGES, null, contentvalues);
                // SQLiteDatabase.insert returns -1 on failure, so only a positive id yields a row
                // URI such as .../messages/42.
                if(id > 0){
                    uriToReturn = ContentUris.appendId(MESSAGES_CONTENT_URI.buildUpon(), id).build();
                }
                break;
            case THREADS:
                long thid = db.insert(DbStruct.Tables.MESSAGE_THREADS, null, contentvalues);
                if(thid > 0){
                    uriToReturn = ContentUris.appendId(THREADS_CONTENT_URI.buildUpon(), thid).build();
                }
                break;
        }

        // If the uri is still null, then the insertion failed. Throw a runtime exception.
        if(null == uriToReturn){
            throw new RuntimeException("Failed to insert row into " + uri);
        }

        Context context = getContext();
        // The new row URI is notified; cursors registered on the table URI also hear it, because
        // setNotificationUri observes descendant URIs.
        context.getContentResolver().notifyChange(uriToReturn, null);

        return uriToReturn;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted;
        Context $ = getContext();

        switch(sURIMatcher.match(uri)){
            case MESSAGES:
                // A null selection deletes every row of the table.
                rowsDeleted = db.delete(DbStruct.Tables.MESSAGES, selection, selectionArgs);
                break;
            case THREADS:
                rowsDeleted = db.delete(DbStruct.Tables.MESSAGE_THREADS, selection, selectionArgs);
                break;
            default:
                throw new RuntimeException(String.format("Failed to delete from table: uri not matched '%s'", uri));

        }

        // Observers are notified even when no rows were deleted.
        $.getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated;

        switch(sURIMatcher.match(uri)){
            case MESSAGES:
                rowsUpdated = db.update(DbStruct.Tables.MESSAGES, contentValues, selection, selectionArgs);
                break;
            case THREADS:
                rowsUpdated = db.update(DbStruct.Tables.MESSAGE_THREADS, contentValues, selection, selectionArgs);
                break;
            default:
                throw new RuntimeException(String.format("Failed to update table: uri not matched '%s'", uri));
        }

        // The given URI is notified whatever the count of changed rows, including zero.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsUpdated;
    }
}
