/*
 * Stands in for the native library pjsipjni (not to be had) behind com.obririo.voip.pjsip.PjsipFacade:
 * a Robolectric shadow of the facade's natives. Shadowing the class also makes its
 * System.loadLibrary a no-op. Each native goes to SipPhone, which does the SIP signalling with
 * JAIN-SIP and calls the facade back.
 */
package com.cynenia.host;

import com.obririo.voip.pjsip.CallStatistics;
import com.obririo.voip.pjsip.PjsipFacade;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PjsipFacade.class, isInAndroidSdk = false)
public class ShadowPjsipFacade {
    private static SipPhone phone;

    private static synchronized SipPhone phone() {
        if (phone == null) phone = new SipPhone(PjsipFacade.getInstance());
        return phone;
    }

    /** Ends the phone's SIP stack without callbacks, as the end of the app's process would. */
    public static synchronized void reset() {
        if (phone != null) phone.shutdown();
        phone = null;
    }

    @Implementation
    protected static boolean pjsipStart(String userAgent, int defaultCodecPacketLengthMillis, String stunServer,
                                        int rtpPortRangeStart, int rtpPortRangeEnd) {
        return phone().start(userAgent, defaultCodecPacketLengthMillis, stunServer, rtpPortRangeStart, rtpPortRangeEnd);
    }

    @Implementation
    protected static void pjsipStop() {
        phone().stop();
    }

    @Implementation
    protected static int pjsipRegisterSipAccount(String transport, int listeningPort, String accountUri, String sipUri,
                                                 String username, String password, String proxy, int keepAliveInterval,
                                                 int registrationTimeout, String c2dmRegistrationId) {
        return phone().register(transport, listeningPort, accountUri, sipUri, username, password, proxy,
                keepAliveInterval, registrationTimeout, c2dmRegistrationId);
    }

    @Implementation
    protected static boolean pjsipSetSipAccountRegistration(int accountId, int registered, String c2dmRegistrationId) {
        return phone().setRegistration(accountId, registered == 1, c2dmRegistrationId);
    }

    @Implementation
    protected static int pjsipCall(int accountId, String callTarget, String sipHeader, String callerIdName,
                                   String callerIdNumber, String callerIdCountry, String xPstnHeader) {
        return phone().call(accountId, callTarget, sipHeader, callerIdName, callerIdNumber, callerIdCountry, xPstnHeader);
    }

    @Implementation
    protected static int pjsipMakeFastCall(String externalCallId, String callerIdName, String callerIdNumber,
                                           String callerIdCountry, String xPstnHeader, String targetUri, String username,
                                           String password, int defaultCodecPacketLengthMillis, String stunServer,
                                           int rtpPortRangeStart, int rtpPortRangeEnd) {
        // Every argument is ignored and -1 is returned, so a fast call never starts here.
        return phone().makeFastCall();
    }

    @Implementation
    protected static void pjsipAcceptCall(int callId) {
        phone().answer(callId);
    }

    @Implementation
    protected static void pjsipHangupCall(int callId) {
        phone().hangup(callId);
    }

    @Implementation
    protected static void pjsipMute(int callId) {
        phone().mute(callId, true);
    }

    @Implementation
    protected static void pjsipUnmute(int callId) {
        phone().mute(callId, false);
    }

    @Implementation
    protected static void pjsipHold(int callId) {
        phone().hold(callId, true);
    }

    @Implementation
    protected static void pjsipUnhold(int callId) {
        phone().hold(callId, false);
    }

    @Implementation
    protected static void pjsipSendDtmf(int id, char character, int[] methodsOrder) {
        phone().dtmf(id, character, methodsOrder);
    }

    /** Codec choice and echo cancellation concern media, which the stand-in has not. */
    @Implementation
    protected static void pjsipSetCodecOrder(int[] orderedCodecs) {
    }

    @Implementation
    protected static void pjsipSetEchoCancellationParams(int mode, int tailMillis) {
    }

    @Implementation
    protected static void pjsipGetCallStatistics(int callId, CallStatistics statistics) {
        // Only durationMillis is filled, and the statistics' other fields keep whatever the caller
        // put in. pjsip itself reports stream statistics such as packets and jitter.
        statistics.durationMillis = phone().duration(callId);
    }

    @Implementation
    protected static boolean pjsipSendMessage(int accountId, long messageId, String to, String content) {
        return phone().message(accountId, messageId, to, content);
    }
}
