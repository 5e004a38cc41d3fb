/*
 * Package-private callbacks for SIP connection results: connect completion, per-account
 * registration and unregistration, registration errors, and restart requests with a reason.
 */
package com.cynenia.phone.pjsip;

interface ISipConnectionStateHandler {
    void onSipConnectCompleted(String info);

    void onSipAccountRegistrationError(int accountId, String errorStr);

    void onSipAccountRegistered(int accountId);

    void onSipAccountUnregistered(int accountId);

    void onRestartSipRequested(String reason);
}
