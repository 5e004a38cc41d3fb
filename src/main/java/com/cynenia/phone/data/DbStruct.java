/*
 * Names the three SQLite databases with their schema versions, plus the table and column names
 * used for calls, contacts and messaging. Interface members are implicitly public, static and
 * final, so each name here is a compile-time constant copied into the code that uses it. Column
 * values must match the CREATE TABLE statements: MessagingDatabaseHelper builds its messages and
 * threads tables with these same names.
 */
package com.cynenia.phone.data;

public interface DbStruct {

    //  Calls Table Constants
    String CALLS_DB_NAME = "calls_db";
    int CALLS_DB_VERSION = 5;

    //  Contacts Table Constants
    String CONTACTS_DB_NAME = "contacts_db";
    int CONTACTS_DB_VERSION = 2;

    //  Messaging Table Constants
    String MESSAGING_DB_NAME = "messaging_db";
    /**
     * MessagingDatabaseHelper passes this to SQLiteOpenHelper. Raising it makes the next open drop
     * the messages and threads tables, recreate them empty, and reset the SMS history sync state.
     */
    int MESSAGING_DB_VERSION = 2;


    /**
     * MESSAGES and MESSAGE_THREADS also form the URI paths of MessagingContentProvider, with
     * "_ext" added for its join views, so renaming a table changes those URIs too.
     */
    interface Tables {
        String CALLS = "calls";
        String CALL_DETAILS = "call_details";
        String CONTACTS = "contacts";
        String CONTACT_ITEMS = "contact_items";
        String MESSAGE_THREADS = "threads";
        String MESSAGES = "messages";
    }

    // Contacts table columns
    public interface ContactColumns {
        /**
         * A contact's key uses the common "_id" name, while ContactItemColumns.CONTACT_ID names an
         * item's link back to it.
         */
        String CONTACT_ID = "_id";
        String CONTACT_DISPLAY_NAME = "display_name";
        String CONTACT_FIRST_NAME = "first_name";
        String CONTACT_LAST_NAME = "last_name";
        String CONTACT_PHOTO_ID = "photo_id";
        String IS_FAVORITE_USER = "is_favorite_user";
        String IS_CALLABLE_USER = "is_callable_user";
        String DATA_HASH = "data_hash";
        String CACHED_CURRENCY = "cached_currency";
        String CACHED_COUNTRY = "cached_country";
        String CACHED_MIN_RATE = "cached_min_rate";
    }

    // Contact items columns
    public interface ContactItemColumns {
        String ITEM_ID = "_id";
        String CONTACT_ID = "contact_id";
        String ITEM_VALUE = "value";
        String ITEM_NORMALIZED_VALUE = "search_value";
        String IS_CALLABLE = "is_callable";
        String CURRENCY = "currency";
        String CALL_RATE = "call_rate";
        String COUNTRY = "country";
        String ITEM_TYPE = "type";
        String CURRENCY_PSTN = "currency_pstn";
        String CALL_RATE_PSTN = "call_rate_pstn";
        String COUNTRY_PSTN = "country_pstn";
        String ITEM_MIME_TYPE = "mimetype";
    }


    /**
     * These names repeat those in CyneniaCallLog.Calls and must stay equal. RelatedTablesUpdater
     * selects by CACHED_REMOTE_NUMBER from here but writes values named in Calls.
     */
    interface CallHistoryColumns {
        String _ID = "_id";

        String _COUNT = "_count";

        /**
         * This is the same column that CyneniaCallLog.Calls names SERVER_CALL_ID, under a
         * different constant name.
         */
        String CALL_ID = "call_id";

        String CACHED_DISPLAY_NAME = "cached_display_name";

        String CACHED_REMOTE_NUMBER = "cached_remote_number";

        /**
         * The time the call occurred, in milliseconds since the epoch.
         */
        String START_TIME = "start_time";

        String CALL_TYPE = "type";

        String CALL_DIRECTION = "direction";

        String CALL_SUBTYPE = "subtype";

        String ANI_NUMBER = "ani_number";

        String DEST_NUMBER = "dest_number";

        String PUBLIC_NUMBER = "public_number";

        String CACHED_NUMBER_TYPE = "cached_number_type";

        /**
         * notes taken by the user for this call
         */
        String NOTES = "notes";

        String FILE_NAME = "file_name";
        String BILLED_MINUTES = "billed_minutes";
        String FLAG = "flag";
        String IS_NEW = "is_new";
        String LABEL = "label";
        String CACHED_CATEGORY = "cached_category";
    }

    interface MessageThreadColumns {

        String ID = "_id";

        /**
         * Same column name as MessageColumns.REMOTE_PHONE_NUMBER, so in the provider's
         * threads-messages join it must be qualified with its table.
         */
        String REMOTE_PHONE_NUMBER = "remote_number";

        String LAST_MESSAGE_LOCAL_CYNENIA = "last_local_cynenia";

        String DISPLAY_NAME = "display_name";

        String LAST_MESSAGE_TIMESTAMP = "last_date";

        String LAST_MESSAGE_TEXT = "last_text";

        /**
         * read_status also appears in both tables; the threads table defaults it to 1.
         */
        String READ_STATUS = "read_status";

        /**
         * The column is "message_count", which the threads table defaults to 0.
         */
        String UNREAD_MESSAGES_COUNT = "message_count";

        String LAST_MESSAGE_DIRECTION = "last_direction";
    }

    interface MessageColumns {
        /**
         * "_id" is shared with MessageThreadColumns.ID, so a join projection naming it must say
         * which table it comes from.
         */
        String ID = "_id";

        String EXTERNAL_MESSAGE_ID = "external_id";
        
        String THREAD_ID = "thread_id";

        String LOCAL_CYNENIA = "local_cynenia";

        String REMOTE_PHONE_NUMBER = "remote_number";

        String READ_STATUS = "read_status";

        String SEND_STATUS = "send_status";

        String DIRECTION = "direction";

        String TYPE = "type";

        String TEXT = "text";

        String LOCAL_TIMESTAMP = "local_timestamp";

        String SENDER_TIMESTAMP = "sender_timestamp";

        String CONTENT_EXTERNAL_URI = "content_uri";

        String CONTENT_DESC = "content_desc";

        String CONTENT_THUMBNAIL = "content_thumbnail";

        String CONTENT_LOCAL_PATH = "content_local_path";

        String GEO_LOC_DATA = "geo_loc_data";

        String FLAGS = "flags";

        String HASH = "hash";
    }
}
