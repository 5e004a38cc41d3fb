package com.cynenia.phone.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynenia.phone.history.CyneniaSmsHistorySync;

import roboguice.RoboGuice;

/**
 * Owns the schema of messaging_db. SQLiteOpenHelper opens or creates it lazily on the first
 * getReadableDatabase or getWritableDatabase call.
 */
public class MessagingDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME      = DbStruct.MESSAGING_DB_NAME;
    private static final int DATABASE_VERSION   = DbStruct.MESSAGING_DB_VERSION;
    private Context mContext;

    /**
     * The context is kept only for the injector lookup in onUpgrade.
     */
    public MessagingDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // thread_id has no foreign key to threads._id, so deleting a thread does not delete its
        // messages. local_cynenia and remote_number must be supplied on every insert.
        db.execSQL("create table messages ("
                        + "_id          INTEGER PRIMARY KEY,"
                        + "external_id  INTEGER DEFAULT 0,"
                        + "thread_id    INTEGER,"
                        + "local_cynenia TEXT NOT NULL,"
                        + "remote_number TEXT NOT NULL,"
                        + "read_status  INTEGER,"
                        + "send_status  INTEGER,"
                        + "direction    INTEGER,"
                        + "type         INTEGER,"
                        + "text         TEXT,"
                        + "local_timestamp INTEGER DEFAULT 0,"
                        + "sender_timestamp INTEGER DEFAULT 0,"
                        + "content_uri  TEXT,"
                        + "content_desc TEXT,"
                        + "content_thumbnail BLOB,"
                        + "content_local_path TEXT,"
                        + "geo_loc_data TEXT,"
                        + "flags        INTEGER,"
                        + "hash         INTEGER DEFAULT 0"
                + ");");

            // A thread inserted with only a name and number starts with message_count 0,
            // read_status 1 and last_date 0.
            db.execSQL("CREATE TABLE threads ("
                       + "_id          INTEGER PRIMARY KEY,"
                       + "display_name TEXT,"
                       + "remote_number TEXT,"
                       + "message_count INTEGER DEFAULT 0,"
                       + "read_status  INTEGER DEFAULT 1,"
                       + "last_date    INTEGER DEFAULT 0,"
                       + "last_direction INTEGER,"
                       + "last_text    TEXT,"
                       + "last_local_cynenia TEXT"
                       + ");");
    }

    // On any version change the messages and threads tables are dropped and recreated empty
    // (no migration is performed) and the SMS history sync state is reset so it can be fetched again.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // This runs inside the upgrade transaction SQLiteOpenHelper opens. If the injector lookup
        // or the reset throws, the tables below are not dropped and the open fails.
        CyneniaSmsHistorySync smsSync = RoboGuice.getInjector(mContext).getInstance(CyneniaSmsHistorySync.class);
        smsSync.resetPersistent();
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS threads");
        // Create tables again
        onCreate(db);
    }

}
