package com.cynenia.phone.xmpp;

/**
 * Some constants of message item.
 */
public interface MessagingConst {


    /**
     * Message direction.
     */
    
    /** Incoming message. */
    public static final int MESSAGE_DIRECTION_INCOMING = 0;

    /** Outgoing message. */
    public static final int MESSAGE_DIRECTION_OUTGOING = 1;


    /**
     * Send status.
     */
    
    /** Unspecified send status. */
    public static final int SEND_STATUS_UNSPECIFIED = -1;

    /** Message is sent. */
    public static final int SEND_STATUS_SENT = 1;


    /**
     * Read status.
     */
    
    /** Read status of read messages. */
    public static final int READ_STATUS_READ = 1;

    /** Read status of unread messages. */
    public static final int READ_STATUS_UNREAD = 2;


    /**
     * Special value of master id.
     */

    /** Dummy message master id. */
    public static final int DUMMY_MESSAGE_MASTER_ID = -1;
    
	
}
