/*
 * Shared constants for XMPP messaging: a timeout for sending saved messages, send-status values
 * built from bit masks, direction and read-status codes, a system sender id, the client runtime
 * license, and a debug property key with its default value.
 */
package com.obririo.voip.xmpp;

public class XmppConst {
    /** Timeout for sending saved messages, in milliseconds. */
    public static final long SEND_SAVED_MESSAGES_TIMEOUT = 3000L; // 3 seconds

    public static final int SEND_STATUS_UNSPECIFIED = -1;
    public static final int SEND_STATUS_EMPTY = 0;
    public static final int SEND_MASK_MESSAGE_SENT = 1;
    public static final int SEND_MASK_DATA_UPLOADED = 2;
    /**
     * Equals 1 | 2 = 3, meaning both steps are done. A status can be tested against each mask; for
     * example, 3 & SEND_MASK_DATA_UPLOADED is nonzero.
     */
    public static final int SEND_STATUS_SENT = SEND_MASK_MESSAGE_SENT | SEND_MASK_DATA_UPLOADED;

    public static final int MESSAGE_DIRECTION_INCOMING = 0;
    public static final int MESSAGE_DIRECTION_OUTGOING = 1;

    public static final int READ_STATUS_UNREAD = 0;
    public static final int READ_STATUS_READ = 1;
    public static final int READ_STATUS_UNREAD_MESSAGE = 2;
    public static final int READ_STATUS_READ_MESSAGE = 3;

    public static final String SYSTEM_MESSAGE_FIRETALK_ID = "firetalk";

    /** Runtime license of the XMPP component */
    public static final String JABBER_RUNTIME_LICENSE = "YOUR_RUNTIME_LICENSE";

    public static final String DEBUG_PROP_XMPP_ENABLE_SSL = "com.cynenia.DEBUG_PROP_XMPP_ENABLE_SSL";
    public static final boolean DEBUG_PROP_XMPP_ENABLE_SSL_DEFAULT_VALUE = true;

}
