/*
 * Stores and queries chat messages and their per-recipient threads through a content provider,
 * using the ContentResolver of the injected Context. Messages live under MESSAGES_CONTENT_URI and
 * threads under THREADS_CONTENT_URI. Each message row holds its thread id, and each thread row
 * keeps a summary of its newest message (date, text, direction, local cynenia) plus a read status.
 * createMessage finds or creates the thread by remote number, rewrites that summary, then inserts
 * the message; updateThreads rebuilds summaries from stored messages after other changes. Instance
 * methods use mContext, so injection must have run before any call.
 */
package com.cynenia.phone.xmpp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.utils.Utils;
import com.cynenia.phone.data.ContactDetails;
import com.cynenia.phone.data.ContactsDbUtils;

import java.util.Collection;
import java.util.Locale;

import static com.cynenia.phone.data.MessagingContentProvider.MESSAGES_CONTENT_URI;
import static com.cynenia.phone.data.MessagingContentProvider.THREADS_CONTENT_URI;

@Singleton
public class MessagingDbAdapter {
    private static final String[] MESSAGE_TEXT_PROJECTION = new String[]{
            Message.TEXT
    };
    private static final String[] LOCAL_CYNENIA_PROJECTION = new String[]{
            Message.LOCAL_CYNENIA
    };
    private static final String[] MESSAGE_IDS_PROJECTION = new String[]{
            Message.ID
    };
    public static final String[] PROJECTION_FOR_HASH = new String[]{Message.ID};
    /**
     * Matches rows with a given hash and a given external id; getMessageIdsForHash always passes
     * -1 as the external id.
     */
    private static final String WHERE = String.format(Locale.US, "%s=? AND %s=?", Message.HASH, Message.MESSAGE_MASTER_ID);
    /**
     * Selects rows whose send status differs from the first argument and whose direction equals
     * the second; fetchUndelivered passes 1 for both.
     */
    private static final String UNDELIVERED_WHERE_CLAUSE = String.format(Locale.US, "%s != ? AND %s == ?", Message.SEND_STATUS, Message.DIRECTION);
    private static final String UNREAD_WHERE_CLAUSE = String.format(Locale.US, "%s == ?", Message.READ_STATUS);
    /**
     * The column order is relied on by updateThreads, which reads indexes 0 to 4 in exactly this
     * order.
     */
    private static final String[] PROJECTION = new String[]{
            Message.LOCAL_CYNENIA,
            Message.TEXT,
            Message.LOCAL_TIMESTAMP,
            Message.READ_STATUS,
            Message.DIRECTION
    };
    public static final String BY_TIMESTAMP_SORT_ORDER = Message.LOCAL_TIMESTAMP + " DESC";
    /**
     * Field-injected, so it is null until injection completes; every instance method dereferences
     * it.
     */
    @Inject
    private Context mContext;

    /**
     * Maps each argument to its Message column with no checks, so callers must pass values in this
     * exact parameter order; hash goes to the hash column and externalId to external_id.
     */
    public static ContentValues fillUpMessageColumns(long threadId, String localCynenia, String remoteNumber,
                                                     int readStaus, int sendStatus, int direction, int type, String text, long timestamp, int hash, long externalId) {
        ContentValues cv = new ContentValues();
        cv.put(Message.THREAD_ID, threadId);
        cv.put(Message.LOCAL_CYNENIA, localCynenia);
        cv.put(Message.REMOTE_PHONE_NUMBER, remoteNumber);
        cv.put(Message.READ_STATUS, readStaus);
        cv.put(Message.SEND_STATUS, sendStatus);
        cv.put(Message.DIRECTION, direction);
        cv.put(Message.TYPE, type);
        cv.put(Message.TEXT, text);
        cv.put(Message.LOCAL_TIMESTAMP, timestamp);
        cv.put(Message.HASH, hash);
        cv.put(Message.MESSAGE_MASTER_ID, externalId);

        return cv;
    }

    /**
     * The timestamp is the local clock at insert time, not a time carried by the message, and the
     * hash is msg.hashCode(). readStatus is used for the message and, when the thread is new, for
     * the thread too. The thread summary is updated before the insert. The new row id is parsed
     * from the returned Uri, so a Uri ending in /42 yields 42.
     */
    public long createMessage(XmppMessage msg, int readStatus, int sendStatus, int direction) {
        long threadId = getOrCreateThread(msg.getRemotePhoneNumber(), readStatus);
        long currentTime = System.currentTimeMillis();
        ContentValues cv = fillUpMessageColumns(threadId, msg.getLocalCynenia(), msg.getRemotePhoneNumber(),
                readStatus, sendStatus, direction, msg.getType(), msg.getText(), currentTime, msg.hashCode(), msg.getExternalMessageId());

        updateThreadData(threadId, msg.getLocalCynenia(), msg.getText(), currentTime, readStatus, direction);

        Uri insertResult = mContext.getContentResolver().insert(MESSAGES_CONTENT_URI, cv);
        return Long.parseLong(insertResult.getLastPathSegment());
    }


    /**
     * Returns the text of the message with this _id, or null when no row matches or the query
     * returns no cursor.
     */
    public String getMessageText(long messageId) {
        final Cursor c = mContext.getContentResolver().query(MESSAGES_CONTENT_URI, MESSAGE_TEXT_PROJECTION, Message.ID + "=?", new String[]{String.valueOf(messageId)}, null);
        String messageText = null;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    messageText = c.getString(0);
                }
            } finally {
                c.close();
            }
        }

        return messageText;
    }

    /**
     * True when at least one message has this external id. A null cursor gives false. Only the
     * text column is fetched because only the row count is used.
     */
    public boolean containsMessage(long messageMasterId) {
        final Cursor c = mContext.getContentResolver().query(MESSAGES_CONTENT_URI, MESSAGE_TEXT_PROJECTION, Message.MESSAGE_MASTER_ID + "=?", new String[]{String.valueOf(messageMasterId)}, null);
        boolean contains = false;
        if (c != null) {
            try {
                contains = c.getCount() > 0;
            } finally {
                c.close();
            }
        }

        return contains;
    }

    /**
     * Same check as containsMessage, but against the hash column.
     */
    public boolean isKnownHash(final int hash) {
        final Cursor c = mContext.getContentResolver().query(MESSAGES_CONTENT_URI, MESSAGE_TEXT_PROJECTION, Message.HASH + "=?", new String[]{String.valueOf(hash)}, null);
        boolean contains = false;
        if (c != null) {
            try {
                contains = c.getCount() > 0;
            } finally {
                c.close();
            }
        }

        return contains;
    }

    /**
     * Collects ids of messages with this hash and external id -1, newest first. It returns an
     * empty array when the cursor is null. The array is sized from getCount and filled in cursor
     * order.
     */
    public long[] getMessageIdsForHash(final int hash) {
        final Cursor c = mContext.getContentResolver().query(MESSAGES_CONTENT_URI, PROJECTION_FOR_HASH, WHERE,
                new String[]{String.valueOf(hash),String.valueOf(-1)}, BY_TIMESTAMP_SORT_ORDER);

        long[] result;
        if (c == null) {
            result = new long[0];
        } else {
            try {
                result = new long[c.getCount()];
                int cnt = 0;
                while(c.moveToNext()) {
                    result[cnt] = c.getLong(0);
                    cnt++;
                }
            } finally {
                c.close();
            }
        }
        return result;
    }

    /**
     * Sets send_status to 1, which removes the message from fetchUndelivered's result. Returns
     * true only if a row was changed.
     */
    public boolean markMessageAsSent(long messageId) {
        ContentValues cv = new ContentValues();
        cv.put(Message.SEND_STATUS, 1);

        return updateMessage(messageId, cv);
    }

    /**
     * Updates by _id and reports whether at least one row was affected.
     */
    private boolean updateMessage(long messageId, ContentValues cv) {
        int rows = mContext.getContentResolver().update(MESSAGES_CONTENT_URI, cv, Message.ID + "=?", new String[]{String.valueOf(messageId)});
        return rows > 0;
    }

    /**
     * Removes only the message row. The thread's cached summary is left as it was until
     * updateThreads runs for that thread.
     */
    public boolean deleteMessage(long messageId) {
        final int rv = mContext.getContentResolver().delete(MESSAGES_CONTENT_URI, Message.ID + "=?", new String[]{String.valueOf(messageId)});
        return rv > 0;
    }

    /**
     * If a thread already exists for the number, its id is returned as is and readStatus is
     * ignored. Otherwise a thread row is inserted with the number, readStatus and, when the
     * contacts lookup finds a match, the contact's display name.
     */
    public long getOrCreateThread(String recipientNumber, int readStatus) {
        long threadId = findThreadIdByRecipientNumber(recipientNumber);
        if (threadId == -1) {
            ContactDetails contactDetails =
                    ContactsDbUtils.findContactDetailsByPhoneNumber(mContext.getContentResolver(), recipientNumber);
            ContentValues cv = new ContentValues();
            cv.put("remote_number", recipientNumber);
            cv.put("read_status", readStatus);

            if (contactDetails != null) {
                cv.put("display_name", contactDetails.displayName);
            }

            Uri insertResult = mContext.getContentResolver().insert(THREADS_CONTENT_URI, cv);
            threadId = Long.parseLong(insertResult.getLastPathSegment());
        }
        return threadId;
    }

    /**
     * Returns the _id of the first thread whose remote_number equals the argument, or -1 when
     * there is none. The cursor is used without a null check.
     */
    public long findThreadIdByRecipientNumber(String recipientNumber) {
        Cursor cursor = mContext.getContentResolver().query(THREADS_CONTENT_URI, new String[]{
                "_id"

        }, "remote_number=?", new String[]{recipientNumber}, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
            return -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * A threadId of -1 returns null without a query. display_name can also be null when no contact
     * matched at thread creation.
     */
    public String getDisplayNameByThreadId(long threadId) {
        String displayName = null;
        if (threadId != -1) {
            Cursor cursor = mContext.getContentResolver().query(THREADS_CONTENT_URI, new String[]{
                    "display_name"

            }, "_id=?", new String[]{String.valueOf(threadId)}, "last_date");
            try {
                if (cursor.moveToFirst()) {
                    displayName = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return displayName;
    }

    /**
     * The limit is appended to the sort order, so a limit of 1 gives "local_timestamp DESC LIMIT
     * 1". Zero or a negative limit returns every message in the thread, newest first. The caller
     * must close the returned cursor.
     */
    public Cursor getThreadMessages(long threadId, String[] projection, int limit) {
        String sortOrder = Message.LOCAL_TIMESTAMP + " DESC";
        if (limit > 0) {
            sortOrder = sortOrder + " LIMIT " + limit;
        }
        return mContext.getContentResolver().query(MESSAGES_CONTENT_URI,
                projection,
                Message.THREAD_ID + "=?",
                new String[]{String.valueOf(threadId)},
                sortOrder);
    }

    /**
     * Uses a count(*) projection and returns the count, or -1 if the provider returns no row.
     */
    public int getThreadLength(long threadId) {
        final Cursor countCursor = mContext.getContentResolver().query(MESSAGES_CONTENT_URI,
                new String[]{
                        "count(*) AS count"
                },
                Message.THREAD_ID + "=?",
                new String[]{String.valueOf(threadId)},
                null);
        try {
            if (countCursor.moveToFirst()) {
                return countCursor.getInt(0);
            }
            return -1;
        } finally {
            countCursor.close();
        }
    }

    /**
     * Reads only the newest message, through limit 1. An empty thread gives null.
     */
    public String getLastThreadCynenia(long threadId) {
        final Cursor c = getThreadMessages(threadId, LOCAL_CYNENIA_PROJECTION, 1);
        try {
            return !c.moveToFirst() ? null : c.getString(0);
        } finally {
            c.close();
        }
    }

    /**
     * Resolves the thread by number first. Null is returned when no thread exists.
     */
    public String getLastThreadCynenia(String remotePhoneNumber) {
        final long threadId = findThreadIdByRecipientNumber(remotePhoneNumber);
        return threadId == -1 ? null : getLastThreadCynenia(threadId);
    }

    /**
     * Rows whose send status is not 1 and whose direction is 1, oldest first. The caller must
     * close the cursor.
     */
    public Cursor fetchUndelivered() {
        return mContext.getContentResolver().query(MESSAGES_CONTENT_URI, Message.MESSAGES_PROJECTION, UNDELIVERED_WHERE_CLAUSE,
                new String[]{Integer.toString(1), Integer.toString(1)}, Message.LOCAL_TIMESTAMP);
    }

    /**
     * Messages are deleted before the thread row. The result reflects only whether the thread row
     * was removed.
     */
    public boolean deleteThread(long threadId) {
        ContentResolver contentResolver = mContext.getContentResolver();
        contentResolver.delete(MESSAGES_CONTENT_URI, Message.THREAD_ID + "=?", new String[]{String.valueOf(threadId)});
        int rv = contentResolver.delete(THREADS_CONTENT_URI, "_id=?", new String[]{String.valueOf(threadId)});

        return rv > 0;
    }

    /**
     * Issues one update per message id rather than a single bulk update, and ignores each result.
     * Then it sets the thread's read_status to 1 and returns whether that thread update hit a row.
     */
    public boolean markThreadMessagesAsRead(long threadId) {
        Cursor cursor = getThreadMessages(threadId, MESSAGE_IDS_PROJECTION, -1);
        try {
            while (cursor.moveToNext()) {
                final long messageId = cursor.getLong(0);
                ContentValues cv = new ContentValues();
                cv.put(Message.READ_STATUS, 1);
                updateMessage(messageId, cv);
            }
        } finally {
            cursor.close();
        }

        ContentValues cv = new ContentValues();
        cv.put("read_status", 1);
        return updateThread(threadId, cv);
    }

    /**
     * Filters on read status 2. With a local cynenia given, the LIKE pattern has a leading % only,
     * so "123" matches stored values ending in "123", such as "555123". Any % or _ inside the
     * argument also acts as a wildcard. A null argument skips the filter. The caller must close
     * the cursor.
     */
    public Cursor getUnreadMessages(String forLocalCynenia) {
        String where = UNREAD_WHERE_CLAUSE;
        String[] whereArgs = new String[]{Integer.toString(2)};
        if(forLocalCynenia != null) {
            where += " AND " + Message.LOCAL_CYNENIA + " like ?";
            whereArgs = new String[]{Integer.toString(2), "%" + forLocalCynenia};
        }
        return mContext.getContentResolver().query(
                MESSAGES_CONTENT_URI,
                Message.MESSAGES_PROJECTION,
                where,
                whereArgs,
                Message.LOCAL_TIMESTAMP);
    }

    /**
     * Counts the rows by loading the full unread cursor, then closes it.
     */
    public int getUnreadMessagesCount(String forLocalCynenia) {
        final Cursor c = getUnreadMessages(forLocalCynenia);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Removes every message, then every thread, with no selection.
     */
    public void wipeAll() {
        ContentResolver cr = mContext.getContentResolver();
        cr.delete(MESSAGES_CONTENT_URI, null, null);
        cr.delete(THREADS_CONTENT_URI, null, null);
    }

    /**
     * Dumps all thread rows, ordered by last_date, through the utility printer.
     */
    public void printThreads() {
        Cursor c = mContext.getContentResolver().query(THREADS_CONTENT_URI, null, null, null, "last_date");
        Utils.printCursorContents(c);
        c.close();
    }

    public void printMessages() {
        Cursor c = mContext.getContentResolver().query(MESSAGES_CONTENT_URI, null, null, null, null);
        Utils.printCursorContents(c);
        c.close();
    }

    /**
     * For each thread id, fetches the newest message with PROJECTION and rewrites the thread
     * summary from it. A thread with no messages is skipped and keeps its old summary. The cursor
     * is closed before updateThreadData runs, so it is not held open during the thread update.
     */
    public void updateThreads(Collection<Long> affected) {
        for(long threadId : affected) {
            final Cursor c = getThreadMessages(threadId, PROJECTION, 1);
            if(c != null && c.moveToFirst()) {
                String messageText, localCynenia;
                long timestamp;
                int readStatus, direction;
                try {
                    localCynenia = c.getString(0);
                    messageText = c.getString(1);
                    timestamp = c.getLong(2);
                    readStatus = c.getInt(3);
                    direction = c.getInt(4);
                } finally {
                    c.close();
                }
                updateThreadData(threadId, localCynenia, messageText, timestamp, readStatus, direction);
            } else if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A negative readStatus leaves the thread's read_status unchanged. Zero or above overwrites
     * it.
     */
    private boolean updateThreadData(long threadId, String localCyneniaNumber, String lastMessageText, long timeStamp, int readStatus, int direction) {
        ContentValues cv = new ContentValues();
        cv.put("last_date", timeStamp);
        cv.put("last_local_cynenia", localCyneniaNumber);
        cv.put("last_direction", direction);
        cv.put("last_text", lastMessageText);
        if (readStatus >= 0) {
            cv.put("read_status", readStatus);
        }

        return updateThread(threadId, cv);
    }

    /**
     * Matches threads on Message.ID, which is BaseColumns._ID, the same "_id" column used for
     * message rows.
     */
    private boolean updateThread(long threadId, ContentValues cv) {
        int rows = mContext.getContentResolver().update(
                THREADS_CONTENT_URI,
                cv,
                Message.ID + "=?",
                new String[]{String.valueOf(threadId)});

        return rows > 0;
    }

    /**
     * Column names for message rows, for use in selections, projections and ContentValues keys.
     */
    public static final class Message {

        private Message() {}

        public static final String ID = BaseColumns._ID;
        public static final String THREAD_ID = "thread_id";
        // cynenia used locally in the app for this message
        public static final String LOCAL_CYNENIA = "local_cynenia";
        // remote phone number string
        public static final String REMOTE_PHONE_NUMBER = "remote_number";
        public static final String READ_STATUS = "read_status";
        public static final String SEND_STATUS = "send_status";
        public static final String DIRECTION = "direction";
        public static final String TYPE = "type";
        public static final String TEXT = "text";
        public static final String LOCAL_TIMESTAMP = "local_timestamp";
        public static final String HASH = "hash";
        public static final String MESSAGE_MASTER_ID = "external_id";

        /**
         * These indexes are positions in MESSAGES_PROJECTION, for example TEXT at 8. They are
         * valid only for cursors built with that projection, such as those from fetchUndelivered
         * and getUnreadMessages.
         */
        public static final int ID_COLUMN = 0;
        public static final int THREAD_ID_COLUMN = 1;
        public static final int LOCAL_CYNENIA_COLUMN = 2;
        public static final int REMOTE_PHONE_NUMBER_COLUMN = 3;
        public static final int SEND_STATUS_COLUMN = 5;
        public static final int TEXT_COLUMN = 8;
        public static final int LOCAL_TIMESTAMP_COLUMN = 9;

        public static final String[] MESSAGES_PROJECTION = {
                Message.ID,
                Message.THREAD_ID,
                Message.LOCAL_CYNENIA,
                Message.REMOTE_PHONE_NUMBER,
                Message.READ_STATUS,
                Message.SEND_STATUS,
                Message.DIRECTION,
                Message.TYPE,
                Message.TEXT,
                Message.LOCAL_TIMESTAMP
        };
    }
}
