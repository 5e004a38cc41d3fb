package com.obririo.voip.pjsip;

/**
 * What the pjsip layer needs from the host app: the results of facade calls (through
 * PjsipInvocationCallback), the native callbacks (through PjsipFacade), audio levels and the
 * balance. Supplied through AppAccessories.setAccessor.
 */
public interface IAppAccessor {
	public void restartSipConnect(String c2dmRegistrationId);
	public void processSipConnectCompleted(String c2dmRegistrationId);
	public void processSipAccountRegistrationCompleted(int accountId);
	public void processSipAccountRegistered(int accountId);
	public void processSipAccountUnregistered(int accountId);
	public void processSipAccountRegistrationError(int accountId, String error);
	public void processIncomingCall(int callId, int accountId, String remoteUri, String remoteContact,
									String localUri, String localContact, String xEmail, String xPstn);
	public void processOutgoingCall(int callId, int accountId, String remoteUri, String remoteContact,
									String localUri, String localContact);
	/**
	 * callId is -1 when the call could not be started.
	 */
	public void processCallInitiationCompleted(int callId, String targetNumber);
	public void processFastCallInitiationCompleted(int sipCallId, int emulatedCallId);
	public void processCallConnecting(int callId);
	public void processCallConfirmed(int callId);
	public void processCallDisconnected(int callId);
	public void processRingingStart(int callId);
	public void processRingingStop(int callId);
	public void processCallDetails(int callId, String details);
	public boolean processSetupAudio(int clockRate);
	public void processTearDownAudio();
	public boolean processSetMicSource();
	public boolean shouldStopSipCall(double rate, double balance);
	public int getMicVolume();
	public int getDynVolume();
	public boolean isDebug();
	public double getBalance();
}
