package com.cynenia.phone.contacts;

/**
 * Failed to communicate with the backend server.
 **/
public class CommunicationFailureException extends RuntimeException {

    /**
     * Unchecked, so the cause can pass up through callers that don't declare it.
     */
    public CommunicationFailureException(Throwable throwable) {
        super(throwable);
    }
}
