/*
 * Exposes a native SIP library, loaded as "pjsipjni", through one shared instance whose
 * synchronized methods pass call, account, codec and media commands to static native functions.
 * start stores the app accessor taken from AppAccessories, and the callback methods near the end
 * relay native events to that accessor. start must therefore run before any callback that reads
 * app. onCallDetails reads balance and rate from the details text and asks the accessor whether to
 * hang up before it passes the details on. The callback methods are not synchronized, unlike the
 * command methods.
 */
package com.obririo.voip.pjsip;

import com.obririo.voip.utils.Utils;
import com.obririo.voip.utils.logging.PtLog;

import java.util.Map;

public class PjsipFacade {

	private static final String RATE_STR = "rate";
	private static final String BALANCE_STR = "balance";
	/******************************************************************
	 * Singleton stuff.
	 ******************************************************************/
	private static final String TAG=PjsipFacade.class.getSimpleName();
	/**
	 * Built during class initialization, which also runs the static block below. The first
	 * getInstance call therefore both builds the instance and loads the native library.
	 */
	private static final PjsipFacade instance = new PjsipFacade();
	public static PjsipFacade getInstance() {
		return instance;
	}

	/******************************************************************
	 * Native stuff.
	 ******************************************************************/
	static {
		// If the library cannot be found, this throws UnsatisfiedLinkError and class
		// initialization fails, so no facade method can be used.
		System.loadLibrary("pjsipjni");
	}

	/**
	 * Each native entry point is static and holds no Java-side state. Their results go back to
	 * callers without any translation.
	 */
	private static native boolean pjsipStart(String userAgent, int defaultCodecPacketLengthMillis, String stunServer, int rtpPortRangeStart, int rtpPortRangeEnd);
	private static native void pjsipStop();

	private static native int pjsipRegisterSipAccount(String transport, int listeningPort, String accountUri, String sipUri, String username, String password, String proxy, int keepAliveInterval, int registrationTimeout, String c2dmRegistrationId);
	private static native boolean pjsipSetSipAccountRegistration(int accountId, int registered, String c2dmRegistrationId);

	private static native int pjsipCall(int accountId, String callTarget, String sipHeader, String callerIdName, String callerIdNumber, String callerIdCountry, String xPstnHeader);
	private static native int pjsipMakeFastCall(String externalCallId, String callerIdName, String callerIdNumber, String callerIdCountry, String xPstnHeader,
		String targetUri, String username, String password, int defaultCodecPacketLengthMillis, String stunServer, int rtpPortRangeStart, int rtpPortRangeEnd);
	private static native void pjsipAcceptCall(int callId);
	private static native void pjsipHangupCall(int callId);
	private static native void pjsipMute(int callId);
	private static native void pjsipUnmute(int callId);
	private static native void pjsipUnhold(int callId);
	private static native void pjsipHold(int callId);
	private static native void pjsipSendDtmf(int id, char character, int[] methodsOrder);
	private static native void pjsipSetCodecOrder(int[] oderedCodecs);
	private static native void pjsipSetEchoCancellationParams(int mode, int tailMillis);
	/**
	 * Writes into the statistics object passed to it. getCallStatistics depends on this because it
	 * returns that same object.
	 */
	private static native void pjsipGetCallStatistics(int callId, CallStatistics statistics);

	private static native boolean pjsipSendMessage(int accountId, long messageId, String to, String content);

	/******************************************************************
	 * Members.
	 ******************************************************************/
	private IAppAccessor app;
	/**
	 * Return code that onSetupAudio and onSetMicSource give back on success. Failure is reported
	 * as -1.
	 */
	private static int PJ_SUCCESS = 0;

	/******************************************************************
	 * Methods.
	 ******************************************************************/
	public synchronized boolean start(String userAgent, int defaultCodecPacketLengthMillis, String stunServer, int rtpPortRangeStart, int rtpPortRangeEnd) {
		// The only place app is assigned. Callbacks that reach app before start has run will throw
		// NullPointerException; isDebug is the only reader that checks for null.
		app = AppAccessories.getInstance().getAccessor();
		// Arguments go through unchanged, and the boolean result comes straight from the native
		// start.
		return pjsipStart(userAgent, defaultCodecPacketLengthMillis,
			stunServer, rtpPortRangeStart, rtpPortRangeEnd);
	}

	public synchronized void stop() {
		PtLog.info(TAG,"Stopping sip");
		pjsipStop();
	}

	public synchronized
	int registerSipAccount(String transport, int listeningPort,
						   String accountUri, String sipUri, String username,
						   String password, String proxy,
						   int keepAliveInterval, int registrationTimeout,
						   String c2dmRegistrationId) {
		// Passes on the int the native side returns, with no check or mapping.
		return pjsipRegisterSipAccount(transport, listeningPort, accountUri,
				sipUri, username, password, proxy, keepAliveInterval,
				registrationTimeout, c2dmRegistrationId);
	}

	@SuppressWarnings("SameReturnValue")
	public synchronized boolean setSipAccountRegistration(int accountId,
														  boolean registered, String c2dmRegistrationId) {
		// The native function takes an int flag, so true becomes 1 and false becomes 0.
		return pjsipSetSipAccountRegistration(accountId,
				registered ? 1 : 0, c2dmRegistrationId);
	}

	public synchronized
	int startOutgoingCall(int accountId, String callTarget, String callerIdName,
						  String callerIdNumber, String callerIdCountry,
						  String xPstnHeader)
	{
		// The debug guard skips formatting the start message when debug is off or app is not yet
		// set. The callId line below is logged either way.
		if (isDebug())
			PtLog.debugf(TAG,"Start call, accountId=%d, callTarget=%s",
					accountId,callTarget);

		// Passes an empty string for the SIP header argument and forwards the caller-ID and PSTN
		// values as given.
		int callId = pjsipCall(accountId, callTarget, "", callerIdName,
							   callerIdNumber, callerIdCountry, xPstnHeader);

		PtLog.debugf(TAG,"callId=%d", callId);
		return callId;
	}

	public synchronized
	int makeFastCall(String externalCallId, String callerIdName,
					 String callerIdNumber, String callerIdCountry,
					 String xPstnHeader, String targetUri, String username,
					 String password, int defaultCodecPacketLengthMillis,
					 String stunServer, int rtpPortRangeStart,
					 int rtpPortRangeEnd)
	{
		// Takes its own target URI, credentials, codec packet length, STUN server and RTP port
		// range, the same media settings pjsipStart takes, instead of an account id.
		return pjsipMakeFastCall(externalCallId, callerIdName, callerIdNumber,
				callerIdCountry, xPstnHeader, targetUri, username, password,
				defaultCodecPacketLengthMillis, stunServer, rtpPortRangeStart,
				rtpPortRangeEnd);
	}

	public synchronized void muteCall(int callId) {
		pjsipMute(callId);
	}

	public synchronized void unmuteCall(int callId) {
		pjsipUnmute(callId);
	}

	public synchronized void sendKeepAlivePacket(int account_id) {

	}

	public synchronized void adjustTxLevel(float ns) {

	}

	public synchronized void adjustRxLevel(float ns) {

	}

	public synchronized void sendDtmf(int callId, char character,
									  int[] methodsOrder) {
		pjsipSendDtmf(callId, character, methodsOrder);
	}

	public synchronized void setCodecOrder(int[] oderedCodecs) {
		pjsipSetCodecOrder(oderedCodecs);
	}

	public synchronized void setEchoCancellationParams(int mode,
													   int tailMillis) {
		pjsipSetEchoCancellationParams(mode, tailMillis);
	}

	public synchronized void hangupCall(int callId) {
		pjsipHangupCall(callId);
	}

	public synchronized void acceptIncomingCall(int callId) {
		pjsipAcceptCall(callId);
	}

	/**
	 * hold=true calls pjsipHold and false calls pjsipUnhold, so one method covers both directions.
	 */
	public synchronized void setHoldCallState(int callId, boolean hold) {
		if (hold)
			pjsipHold(callId);
		else
			pjsipUnhold(callId);
	}

	public synchronized CallStatistics getCallStatistics(int callId) {
		// A new object is made for each request, so results from different calls never share
		// state.
		CallStatistics statistics = new CallStatistics();
		pjsipGetCallStatistics(callId, statistics);
		return statistics;
	}

	/******************************************************************
	 * JNI Callback methods.
	 ******************************************************************/
	@SuppressWarnings("unused")
	public void onIncomingCall(int callId, int accountId, String remoteUri,
							   String localUri, String remoteContact,
							   String localContact, String xEmail, String xPstn)
	{
		PtLog.debugf(TAG,"onIncomingCall: '%d', '%d', '%s', '%s', '%s', '%s'," +
				" '%s', '%s'", accountId, callId,
				remoteUri, remoteContact, localUri, localContact, xEmail, xPstn);
		// Relays all caller fields to the accessor set in start.
		app.processIncomingCall(callId, accountId, remoteUri, remoteContact,
				localUri, localContact, xEmail, xPstn);
	}

	@SuppressWarnings("unused")
	public void onOutgoingCall(int callId, int accountId, String remoteUri, String remoteContact, String localUri, String localContact) {
		PtLog.debugf(TAG,"onOutgoingCall: '%d', '%d', '%s', '%s', '%s', '%s'",
				accountId, callId, remoteUri, remoteContact, localUri, localContact);
		app.processOutgoingCall(callId, accountId, remoteUri, remoteContact, localUri, localContact);
	}

	@SuppressWarnings("unused")
	public void onCallConnecting(int callId) {
		app.processCallConnecting(callId);
	}

	@SuppressWarnings("unused")
	public void onCallConfirmed(int callId) {
		app.processCallConfirmed(callId);
	}

	@SuppressWarnings("unused")
	public void onCallDisconnected(int callId) {
		app.processCallDisconnected(callId);
	}

	@SuppressWarnings("unused")
	public void onCallDetails(int callId, String details) {
		// The details text is turned into a key/value map; only the "balance" and "rate" keys are
		// read here.
		Map<String, String> detailsMap = Utils.parseCallDetails(details);

		double balance;
		// balance rules: a parsable value is used, an unparsable one becomes NaN, and a missing
		// key falls back to app.getBalance().
		if (detailsMap.containsKey(BALANCE_STR)) {
			try {
				balance = Double.parseDouble(detailsMap.get(BALANCE_STR));
			} catch (NumberFormatException e) {
				PtLog.wtf(TAG, e);
				balance = Double.NaN;
			}
		} else
			balance = app.getBalance();

		double rate;
		// rate rules: a missing key gives 0, and an unparsable value gives NaN. For example,
		// details holding only rate=0.05 give rate 0.05, with balance taken from the accessor.
		if (detailsMap.containsKey(RATE_STR)) {
			try {
				rate = Double.parseDouble(detailsMap.get(RATE_STR));
			} catch (NumberFormatException e) {
				PtLog.wtf(TAG, e);
				rate = Double.NaN;
			}
		} else
			rate = 0;

		// The accessor decides from rate and balance. hangupCall takes the facade lock from this
		// unsynchronized callback.
		if (app.shouldStopSipCall(rate, balance))
			hangupCall(callId);

		// Runs even after a hangup, so the accessor still receives the details of a call it just
		// ended.
		app.processCallDetails(callId, details);
	}

	@SuppressWarnings("unused")
	public void onRingingStart(int callId) {
		app.processRingingStart(callId);
	}

	@SuppressWarnings("unused")
	public void onRingingStop(int callId) {
		app.processRingingStop(callId);
	}

	@SuppressWarnings("unused")
	public void onSipAccountRegistered(int accountId) {
		PtLog.debug(TAG,"onSipAccountRegistered");
		app.processSipAccountRegistered(accountId);
	}

	@SuppressWarnings("unused")
	public void onSipAccountUnregistered(int accountId) {
		PtLog.debug(TAG,"onSipAccountUnregistered");
		app.processSipAccountUnregistered(accountId);
	}

	@SuppressWarnings("unused")
	public void onSipAccountRegistrationError(int accountId, String error) {
		PtLog.debug(TAG,"onCyneniaAccountRegistrationError");
		app.processSipAccountRegistrationError(accountId, error);
	}

	@SuppressWarnings("unused")
	public int onSetupAudio(int clockrate) {
		PtLog.debug(TAG,"onSetupAudio "+clockrate);
		// Maps the accessor's boolean result to PJ_SUCCESS (0) or -1 for the native caller.
		return app.processSetupAudio(clockrate) ? PJ_SUCCESS : -1;
	}

	@SuppressWarnings("unused")
	public void onTearDownAudio() {
		PtLog.debug(TAG,"onTearDownAudio");
		app.processTearDownAudio();
	}

	@SuppressWarnings("unused")
	public int onSetMicSource() {
		PtLog.debug(TAG,"onSetMicSource");
		return app.processSetMicSource() ? PJ_SUCCESS : -1;
	}

	@SuppressWarnings("unused")
	public int getMicVolume() {
		return app.getMicVolume();
	}

	@SuppressWarnings("unused")
	public int getDynVolume() {
		return app.getDynVolume();
	}

	private boolean isDebug() {
		// Checks for null so logging before start works and returns false.
		return app!=null && app.isDebug();
	}

	@SuppressWarnings("unused")
	public void onMessageReceived(String from, String body) {
		PtLog.warnf(TAG,"unexpected call of onMessageReceived callback method " +
				"(from '%s', body '%s')", from, body);
	}

	@SuppressWarnings("unused")
	public void onMessageDelivered(long messageId, String to, String body) {
		PtLog.warnf(TAG,"unexpected call of onMessageDelivered callback method " +
				"(to '%s', body '%s')", to, body);
	}

	@SuppressWarnings("unused")
	public void onMessageDeliveryFailed(long messageId, String to, String body) {
		PtLog.warnf(TAG,"unexpected call of onMessageDeliveryFailed callback method " +
				"(to '%s', body '%s')", to, body);
	}

}
