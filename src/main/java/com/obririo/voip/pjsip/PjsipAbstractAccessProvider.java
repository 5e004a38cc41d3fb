package com.obririo.voip.pjsip;

import android.content.Context;
import android.content.Intent;

import com.obririo.voip.utils.EmptyService;
import com.obririo.voip.utils.logging.PtLog;

/**
 * The app's access to pjsip: it keeps the service that hosts SIP running, calls PjsipFacade and
 * hands each result to PjsipInvocationCallback, which reports it to the app's IAppAccessor. Facade
 * calls run on the caller's thread; native callbacks arrive on pjsip's own threads.
 * PjsipFacade is first touched when pjsip starts (its class loads the native library).
 */
public abstract class PjsipAbstractAccessProvider {
	private static final String TAG = PjsipAbstractAccessProvider.class.getSimpleName();

	private final Context mContext;
	/**
	 * Created on first use: it reads the accessor, which the subclass sets after this constructor.
	 */
	private PjsipInvocationCallback mCallback;
	private boolean mIsServiceStarted;
	private boolean mIsPjsipStarted;

	protected PjsipAbstractAccessProvider(Context context) {
		mContext = context;
	}

	public void init() {
		startService();
	}

	public void deinit() {
		mCallback = null;
	}

	private void startService() {
		if (!mIsServiceStarted)
			startServiceForce();
	}

	/**
	 * Starts the service even if it is believed to be running.
	 */
	public void startServiceForce() {
		mContext.startService(new Intent(mContext, EmptyService.class));
		mIsServiceStarted = true;
	}

	/**
	 * Stops pjsip, if started, and the service.
	 */
	public void stopService() {
		if (mIsPjsipStarted)
			pjsipStop();
		mContext.stopService(new Intent(mContext, EmptyService.class));
		mIsServiceStarted = false;
	}

	private PjsipInvocationCallback getCallback() {
		if (mCallback == null)
			mCallback = new PjsipInvocationCallback();
		return mCallback;
	}

	protected void pjsipStart(String userAgent, int defaultCodecPacketLengthMillis, String stunServer,
							  int rtpPortRangeStart, int rtpPortRangeEnd, String c2dmRegistrationId) {
		startService();
		boolean result = PjsipFacade.getInstance().start(userAgent, defaultCodecPacketLengthMillis,
				stunServer, rtpPortRangeStart, rtpPortRangeEnd);
		mIsPjsipStarted = result;
		getCallback().onPjsipStart(result, new Object[]{c2dmRegistrationId});
	}

	protected void pjsipStop() {
		PtLog.info(TAG, "Stopping pjsip");
		mIsPjsipStarted = false;
		PjsipFacade.getInstance().stop();
	}

	protected void registerSipAccount(String transport, int listeningPort, String accountUri, String sipUri,
									  String username, String password, String proxy, int keepAliveInterval,
									  int registrationTimeout, String c2dmRegistrationId) {
		int accountId = PjsipFacade.getInstance().registerSipAccount(transport, listeningPort, accountUri,
				sipUri, username, password, proxy, keepAliveInterval, registrationTimeout, c2dmRegistrationId);
		getCallback().onRegisterSipAccount(accountId, new Object[]{c2dmRegistrationId});
	}

	protected void startOutgoingCall(int accountId, String callTarget, String callerIdName, String callerIdNumber,
									 String callerIdCountry, String xPstnHeader, String targetNumber) {
		int callId = PjsipFacade.getInstance().startOutgoingCall(accountId, callTarget, callerIdName,
				callerIdNumber, callerIdCountry, xPstnHeader);
		getCallback().onCallInitiationCompleted(callId, new Object[]{targetNumber});
	}

	public void acceptIncomingCall(int callId) {
		PjsipFacade.getInstance().acceptIncomingCall(callId);
	}

	public void hangupCall(int callId) {
		PjsipFacade.getInstance().hangupCall(callId);
	}

	public void muteCall(int callId) {
		PjsipFacade.getInstance().muteCall(callId);
	}

	public void unmuteCall(int callId) {
		PjsipFacade.getInstance().unmuteCall(callId);
	}

	public void setHoldCallState(int callId, boolean hold) {
		PjsipFacade.getInstance().setHoldCallState(callId, hold);
	}

	public void sendDtmf(int callId, char digit, int[] methodsOrder) {
		PjsipFacade.getInstance().sendDtmf(callId, digit, methodsOrder);
	}
}
