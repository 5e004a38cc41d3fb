package com.cynenia.phone;

import android.app.Activity;
import android.content.Context;
import android.provider.ContactsContract;
import android.util.Base64;
import android.widget.Toast;

/**
 * Holds app-wide constants plus helpers that turn contact item codes into strings. All members are
 * static, so nothing here needs an instance.
 */
public class Const {

    ///
    /// Strings
    ///

    public static String CRASH_LOG_EMAIL="debug@company.example";
    
    public interface Misc {

        /**
         * The NO_ACCOUNT_LINK_URL is the link to the web page to be displayed
         * to the new users who log in to Softphone client but don't have an account
         */
        String NO_ACCOUNT_LINK_URL = "http://www.company.example";

        String FORGOT_PASSWORD_LINK_URL = "http://www.company.example/app/passwordreset";
    }

    // Softphone application logging tag
    public static final String APPLICATION_LOGGING_TAG = "PTS/Cynenia";

    ///
    /// Logging tags
    ///

    // Softphone sip logging tag
    public static final String SIP_LOGGING_TAG = "PTS/SIP";

    ///
    /// Debug switch codes
    ///

    // Switch codes for DEBUG mode of Softphone
    public static final String DEBUG_MODE_SWITCH_CODE_1 = "*27274*";
    /**
     * The second of two debug mode switch codes. Both are compared as strings, so the leading and
     * trailing '*' are part of the value.
     */
    public static final String DEBUG_MODE_SWITCH_CODE_2 = "*24247*";

    public interface History {
        public static final String RA_ALL = "ALL";

        public static final String RA_VOICE = "VOICE";

        public static final String RA_FAX = "FAX";

        public static final String RA_SMS = "SMS";
    }

    public interface CallDirections {
        public static final String INBOUND = "INBOUND";

        public static final String OUTBOUND = "OUTBOUND";

    }

    public interface SharedPrefNames {
        //@formatter:off
        String XMPP_CONFIG_DATA_STORAGE = "com.cynenia.XMPP_DATA_STORAGE";
        String XMPP_OVERALL_PREFS = "com.cynenia.XMPP_OVERALL_STORAGE";
        String SIP_DATA_STORAGE = "com.cynenia.SIP_DATA_STORAGE";
        String MESSAGE_NOTIFICATION_PREFS = "com.cynenia.MESSAGE_NOTIFICATION_PREFS";
        String REMOTE_SERVICE_PREFS = "com.cynenia.phone.REMOTE_SERVICE";
        String DATA_DOWNLOADER_PREFS = "com.cynenia.DATA_DOWNLOADER_STORAGE";
        String BALANCE_MANAGER_PREFS = "com.cynenia.phone.BALANCE_MANAGER";

        String CONTACTS_SYNC_PERSISTENT = "com.cynenia.contacts.SYNC_PERSISTENT";
        String HISTORY_SYNC_PERSISTENT = "com.cynenia.history.SYNC_PERSISTENT";
        //@formatter:on
    }

    /**
     * Loader ids must not clash with other ids in the same LoaderManager, or initLoader hands back
     * the existing loader instead of creating a new one.
     */
    public interface LoaderIds {
        int MESSAGE_LIST_LOADER_ID = 160;

        int MESSAGE_THREAD_LIST_LOADER_ID = 161;
    }

    public interface Messaging {
        public static final int MESSAGE_TYPE_TEXT = 0;
        public static final String CYNENIA_TARGET_RECIPIENT = "sms";

        /**
         * Send status values are -1 (undefined), 0 (not sent) and 1 (sent).
         */
        public static final int STATUS_SENT = 1;
        public static final int STATUS_NOT_SENT = 0;
        public static final int STATUS_UNDEFINED = -1;
        public static final String DATA_URL_PREFIX = "https://files.messaging.example/";
        public static final String DATA_AUTHORIZATION_HEADER_NAME = "Authorization";
        /**
         * Built once, when the class is initialized. It is "Basic " followed by the Base64 of
         * "id:secret", so "a:b" becomes "Basic YTpi". NO_WRAP keeps the value on one line, because
         * a trailing newline would break the header.
         */
        public static final String DATA_AUTHORIZATION_HEADER_VALUE =
                "Basic " +
                        Base64.encodeToString(("YOUR_CLIENT_ID" + ":" + "YOUR_CLIENT_SECRET").getBytes(), Base64.NO_WRAP);
    }

    public interface LoginActions {
        //@formatter:off
        String SIP_CONFIG_CHANGED = "sip_config_changed";
        String XMPP_CONFIG_CHANGED = "messaging_config_changed";
        String LOCAL_ACCESS_DID = "local_access_did";
        //@formatter:on
    }

    /**
     * Keep this in step with ContactItemMimeTypesStr and with the switch in
     * getContactItemMimeTypeStr when adding a kind.
     */
    public interface ContactItemMimeTypesInt {
        // Unknown resource type
        public static final int UNKNOWN = -1;

        // The phone number item of a contact entry
        public static final int PHONE = 1;
    }

    public interface ContactItemMimeTypesStr {
        // Unknown resource type
        public static final String UNKNOWN = "UNKNOWN";

        // The phone number item of a contact entry
        public static final String PHONE = "TELEPHONE";
    }

    /**
     * <pre>
     * 		Converts from an integer representing MIME type (e.g. 5) to
     * 		a string signature corresponding to one of the @see ContactItemMimeTypes
     * 		constants
     * 	  </pre>
     *
     * @param mimeTypeInt The internal integer code of the MIME type
     * @return String signature of a MIME type - @see ContactItemMimeTypesStr
     */
    public static String getContactItemMimeTypeStr(int mimeTypeInt) {
        String mimeTypeStr;

        // Every code other than PHONE, including UNKNOWN (-1), maps to "UNKNOWN", so the result is
        // never null.
        switch (mimeTypeInt) {
            case ContactItemMimeTypesInt.PHONE:
                mimeTypeStr = ContactItemMimeTypesStr.PHONE;
                break;
            default:
                mimeTypeStr = ContactItemMimeTypesStr.UNKNOWN;
        }

        return mimeTypeStr;
    }

    /**
     * <pre>
     * 		Returns a readable (and locale-dependent) String literal
     * 		describing the type of information associated with
     * 		the specified MIME type. Only phone numbers information is
     * 		currently supported
     * 	  </pre>
     *
     * @param mContext    The hosting activity, whose resource bundle to use
     * @param itemType    The numeric signature of the information type related to
     *                    the MIME type, e.g. if the MIME type is PHONE, the itemType param
     *                    specifies whether this is a home, work or other phone
     * @param itemMimeType The numeric signature of the MIME type of the resource,
     *                    e.g. one of the ContactItemMimeTypesInt values
     * @return String description of the resource type or empty string if not
     * known
     */
    public static String getItemTypeStr(Context mContext, int itemType,
                                        int itemMimeType) {
        // An empty string is returned for every mime type except PHONE.
        String result = "";

        switch (itemMimeType) {
            // getTypeLabel gives the localized label for standard phone types. For a custom type
            // it returns the passed label, here "". The cast is needed because it returns a
            // CharSequence.
            case ContactItemMimeTypesInt.PHONE:
                // Get phone label
                result = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(),
                        itemType, "");
                break;
            default:
                // Return the default value of ""
                break;
        }

        return result;
    }

    /**
     * Shows a long toast on the UI thread of the given activity,
     * unless it is null or finishing
     */
    public static void showToast(final Activity mContext, final String text) {
        // A null or finishing activity drops the toast silently instead of showing it on a window
        // that is going away.
        if (mContext == null || mContext.isFinishing()) {
            return;
        }

        // Posted to the UI thread so background threads can call this method. If the caller is
        // already on the UI thread, it runs at once.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
            }
        });
    }

}
