/*
 * Package-private callbacks from the SIP layer about calls and audio. They cover audio and mic
 * setup and teardown, results of outgoing and fast call starts, call progress keyed by call id
 * (connecting, confirmed, disconnected, ringing start and stop), incoming-call details and call
 * details, plus queries for balance and mic and speaker volume levels.
 */
package com.cynenia.phone.pjsip;

interface ISipEventsHandler {
    boolean processSetMicSource();
    boolean processSetupAudio();
    void processTearDownAudio();

    void onOutgoingCallInitiationCompleted(int callId, String errorMessage);
    void onFastCallInitiationCompleted(int callId, int status);

    void onCallConnecting(int callId);
    void onCallConfirmed(int callId);
    void onCallDisconnected(int callId);

    void onIncomingCall(
            int accountId,
            int callId,
            String remotePhoneNumber,
            String sipUsername,
            String xPstnHdr,
            String sipRemotePhone,
            String userAgent,
            String credits
    );

    void processCallDetails(int callId, String details);

    double getBalance();

    int getMicVolume();

    int getDynVolume();

    void processRingingStart(int callId);

    void processRingingStop(int callId);

    void onOutgoingCallSipCallback(int callState, int status, String errorText, String fromEmail, String toEmail, String referToEmail);
}
