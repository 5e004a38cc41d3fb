/*
 * Holds plain string constants grouped by nested interfaces: a preferences name and URL keys, mock
 * URL keys, server and client result codes, and login action names. It also has one helper that
 * checks an exception's result code.
 */
package com.obririo.voip.remote;

public class RemoteServiceConst {
    public static final String REMOTE_SERVICE_PREFS = "mock_urls_preferences";
    public static final String WS_URL = "ws_url";

    public interface MockUrls {
        static final String PREF_MOCK_LOGIN_URL = "mock_login_url";
        static final String PREF_MOCK_LINES_URL = "mock_sip_lines_url";
        static final String PREF_MOCK_GET_BALANCE_URL = "mock_get_balance_url";
        static final String PREF_MOCK_GET_STORE_PRODUCTS = "mock_get_store_products_url";
        static final String PREF_MOCK_VALIDATE_REG_URL = "mock_validate_reg_url";
        static final String PREF_MOCK_CALLBACK_REG_URL = "mock_callback_reg_url";
        static final String PREF_MOCK_REGISTER_EMAIL_URL = "mock_register_email_url";
        static final String PREF_MOCK_REGISTER_PHONE_URL = "mock_register_phone_url";
        static final String PREF_MOCK_REQUEST_LOCAL_ACCESS_DIALING = "mock_request_local_access_dialing";
        static final String PREF_MOCK_MATCH_CONTACTS_URL = "mock_match_contacts_url";
        static final String PREF_MOCK_SET_APPLICATION_PREFERENCE = "mock_set_application_preference";
        static final String PREF_MOCK_FETCH_MISSED_CALLS = "mock_fetch_missed_calls";
        static final String PREF_MOCK_GET_INVITATION_TEXT = "mock_get_invitation_text";
        static final String PREF_MOCK_GET_PURCHASE_ALLOWED = "mock_get_purchase_allowed";
        static final String PREF_MOCK_VALIDATE_PURCHASE = "mock_validate_purchase";
        static final String PREF_MOCK_POST_LOG = "mock_post_log";
    }

    public interface ServerResponseCodes {
        static final String SUCCESS                   = "SUCCESS";
        static final String FAILED                    = "FAILED";
        static final String UNAUTHORIZED              = "UNAUTHORIZED";
        static final String INVALID_TOKEN             = "INVALID_TOKEN";
        static final String INCORRECT_CREDENTIALS     = "INCORRECT_CREDENTIALS";
    }

    /**
     * Through inheritance, ResponseCodes also exposes every ServerResponseCodes constant, for
     * example ResponseCodes.INCORRECT_CREDENTIALS. The two UNKNOWN_*_FAILURE values differ from
     * their constant names ("UNRECOGNIZED_..."), so results must be compared by value.
     */
    public interface ResponseCodes extends ServerResponseCodes {
        static final String UNKNOWN_EXCEPTION         = "UNKNOWN_EXCEPTION";
        static final String UNKNOWN_SERVER_FAILURE = "UNRECOGNIZED_SERVER_FAILURE";
        static final String UNKNOWN_COMMUNICATION_FAILURE = "UNRECOGNIZED_COMMUNICATION_FAILURE";
    }

    public interface LoginActions {
        static final String SIP_CONFIG_CHANGED = "sip_config_changed";
        static final String MESSAGING_CONFIG_CHANGED = "messaging_config_changed";
        static final String FULL_CONTACT_MATCH = "full_contact_match";
        /**
         * The "yes" value is the string "1", so it must be compared as a string and not as a
         * number.
         */
        static final String YES_VALUE = "1";
    }

    /**
     * Calling equals on the constant means a null result code returns false instead of throwing.
     */
    public static boolean isIncorrectCredentialsException(RemoteServiceException e) {
        if (ResponseCodes.INCORRECT_CREDENTIALS.equals(e.getResultCode())) {
            return true;
        } else {
            return false;
        }
    }
}
