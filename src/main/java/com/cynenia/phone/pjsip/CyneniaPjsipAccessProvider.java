/*
 * Connects the pjsip layer to the app: it starts pjsip with settings from the account data
 * provider, registers the SIP account once connecting completes, and forwards call and audio
 * callbacks to the events handler. Registration callbacks keep the current account id and a
 * SipState that is broadcast to listeners. The constructor subscribes this object to data changes
 * and installs it as the accessor in AppAccessories. The usual order is startPjsip, then
 * processSipConnectCompleted, then a registration callback that either sets Ready or resets the id
 * to -1.
 */
package com.cynenia.phone.pjsip;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.obririo.voip.account.SipAccountData;
import com.obririo.voip.account.SipAccountDataProvider;
import com.obririo.voip.pjsip.AppAccessories;
import com.obririo.voip.pjsip.IAppAccessor;
import com.obririo.voip.pjsip.PjsipAbstractAccessProvider;
import com.obririo.voip.utils.Network;
import com.obririo.voip.utils.logging.PtLog;
import com.obririo.voip.utils.network.Connectivity;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.CyneniaApp;
import com.cynenia.phone.app.account.CyneniaSipAccountData;
import com.cynenia.phone.app.account.CyneniaSipDataProvider;
import com.cynenia.phone.utils.CyneniaAppInfo;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CyneniaPjsipAccessProvider extends PjsipAbstractAccessProvider implements IAppAccessor, SipAccountDataProvider.IDataChangeListener {
    /**
     * Joins the from and to numbers with a comma, so "100" and "200" give "100,200".
     */
    private static final String OUTGOING_PSTN_HEADER_TEMPLATE = "%s,%s";

    public static final String TAG = CyneniaPjsipAccessProvider.class.getSimpleName();
    private final Context mContext;
    private final CyneniaSipDataProvider mSipDataProvider;
    private final ISipEventsHandler mCallHandler;

    /**
     * Set from processSipAccountRegistered and reset to -1 on unregistration or a registration
     * error; it stays 0 until the first registration callback.
     */
    private int mCurrentSipAccountId;

    /**
     * Guarded by synchronizing on the set itself; being a HashSet, adding the same listener twice
     * keeps one entry.
     */
    private final Set<ISipStateListener> mListeners = new HashSet<>();
    /**
     * Changed only through changeState, so every transition is logged and announced once.
     */
    private SipState mCurrentState = SipState.NotInitialized;

    CyneniaPjsipAccessProvider(Context context, CyneniaSipDataProvider sipDataProvider, ISipEventsHandler callHandler) {
        super(context);

        mContext = context;
        mCallHandler = callHandler;
        mSipDataProvider = sipDataProvider;

        // From here on, account data changes arrive in onSipAccountDataChanged and move the state
        // to RestartNeeded.
        mSipDataProvider.addDataChangeListener(this);

        // Installs this provider as the app-wide accessor.
        AppAccessories.getInstance().setAccessor(this);
    }

    public void addListener(ISipStateListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeListener(ISipStateListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Listeners run on the caller's thread while the set is locked. A listener must not add or
     * remove listeners from inside its callback, because the HashSet iterator would fail.
     */
    public void notifySipStateChanged(SipState newState) {
        synchronized (mListeners) {
            for (ISipStateListener listener : mListeners) {
                listener.onSipStateChanged(newState);
            }
        }
    }

    /**
     * True only between a successful registration and the next state change.
     */
    public boolean isReady() {
        return mCurrentState == SipState.Ready;
    }

    public int getCurrentSipAccountId() {
        return mCurrentSipAccountId;
    }

    @Override
    public void onSipAccountUpdateFailed(Throwable reason) {
        // !NOTE Loading of the data was failed, do nothing
    }

    @Override
    public void onSipAccountDataLoaded(SipAccountData data) {
    }

    /**
     * Any state other than Ready lets the next startPjsip call start pjsip again, and
     * RestartNeeded counts as one.
     */
    @Override
    public void onSipAccountDataChanged(SipAccountData newData) {
        // !NOTE Restart sip
        changeState(SipState.RestartNeeded);
    }

    /**
     * Skipped only while Ready; in NotInitialized, RestartNeeded or AccountNotRegistered it starts
     * with the current GCM registration id.
     */
    public void startPjsip() {
        if (needStartSip()) {
            startPjsip(GCMRegistrar.getRegistrationId(mContext));
        }
    }

    private void startPjsip(String c2dmRegistrationId) {
        CyneniaSipAccountData sipData = mSipDataProvider.getData();

        // The network type decides the packet time, and mobile networks use the 3G value.
        Connectivity.NetworkType networkType = Softphone.getCyneniaConnectivity().getNetworkType();

        pjsipStart(
                CyneniaAppInfo.getInstance().getUserAgentStr(),
                networkType.isMobile() ? sipData.getPtime3G() : sipData.getPtime(),
                sipData.getStunServer(),
                sipData.getRtpPortRangeStart(),
                sipData.getRtpPortRangeEnd(),
                c2dmRegistrationId);
    }

    @Override
    public void restartSipConnect(String c2dmRegistrationId) {
        // The state drops first, so listeners see the account as unregistered before the service
        // is forced on and pjsip restarts.
        changeState(SipState.AccountNotRegistered);

        startServiceForce();

        startPjsip(c2dmRegistrationId);
    }

    @Override
    public void processSipConnectCompleted(String c2dmRegistrationId) {
        CyneniaSipAccountData sipData = mSipDataProvider.getData();

        // A fresh free local port is picked on each registration.
        int localPort = Network.findFreePort();

        registerSipAccount(
                sipData.getHost().getTransport().getCode(),
                localPort,
                sipData.getAccountUri(),
                sipData.getHost().getUri(),
                sipData.getUsername(),
                sipData.getPassword(),
                "",
                sipData.getExpires(),
                -1,
                c2dmRegistrationId);
    }

    public void stopPjsip() {
        pjsipStop();
    }

    /**
     * Uses the account id from the last registration and sends "fromNumber,toNumber" as the PSTN
     * header value.
     */
    public void startOutgoingCall(@NotNull String fromNumber, @NotNull String toNumber) {
        CyneniaSipAccountData sipData = mSipDataProvider.getData();

        startOutgoingCall(
                mCurrentSipAccountId,
                sipData.getAccountUri(toNumber),
                sipData.getCallerIdName(),
                sipData.getCallerIdNumber(),
                sipData.getCallerCountryIsoCode(),
                composeOutgoingXPstnHeaderValue(fromNumber, toNumber),
                toNumber
        );
    }

    @Override
    public void processSipAccountRegistered(int accountId) {
        // Storing the id before changing state lets listeners that react to Ready read a valid
        // account id.
        mCurrentSipAccountId = accountId;

        changeState(SipState.Ready);
    }

    @Override
    public void processSipAccountUnregistered(int accountId) {
        mCurrentSipAccountId = -1;

        changeState(SipState.AccountNotRegistered);
    }

    @Override
    public void processSipAccountRegistrationError(int accountId, String code) {
        PtLog.errorf(TAG, "Sip account registration error: '%s'", code);
        mCurrentSipAccountId = -1;

        changeState(SipState.AccountNotRegistered);
    }

    @Override
    public void processSipAccountRegistrationCompleted(int accountId) {
    }

    @Override
    public void processIncomingCall(int callId, int accountId, String fromHeader, String fromNumber, String toHeader, String toNumber, String extraUserHeader, String extraCountryHeader) {
        mCallHandler.onIncomingCall(callId, accountId, fromHeader, fromNumber, toHeader, toNumber, extraUserHeader, extraCountryHeader);
    }

    @Override
    public void processOutgoingCall(int callId, int accountId, String fromHeader, String fromNumber, String toHeader, String toNumber) {
        mCallHandler.onOutgoingCallSipCallback(callId, accountId, fromHeader, fromNumber, toHeader, toNumber);
    }

    @Override
    public void processCallInitiationCompleted(int callId, String number) {
        mCallHandler.onOutgoingCallInitiationCompleted(callId, number);
    }

    @Override
    public void processFastCallInitiationCompleted(int callId, int emulateCallId) {
        mCallHandler.onFastCallInitiationCompleted(callId, emulateCallId);
    }

    @Override
    public void processCallConnecting(int callId) {
        mCallHandler.onCallConnecting(callId);
    }

    @Override
    public void processCallConfirmed(int callId) {
        mCallHandler.onCallConfirmed(callId);
    }

    @Override
    public void processCallDisconnected(int callId) {
        mCallHandler.onCallDisconnected(callId);
    }

    @Override
    public void processRingingStart(int callId) {
        mCallHandler.processRingingStart(callId);
    }

    @Override
    public void processRingingStop(int callId) {
        mCallHandler.processRingingStop(callId);
    }

    @Override
    public void processCallDetails(int callId, String details) {
        mCallHandler.processCallDetails(callId, details);
    }

    @Override
    public boolean processSetupAudio(int clockRate) {
        return mCallHandler.processSetupAudio();
    }

    @Override
    public void processTearDownAudio() {
        mCallHandler.processTearDownAudio();
    }

    @Override
    public boolean processSetMicSource() {
        return mCallHandler.processSetMicSource();
    }

    /**
     * Never asks pjsip to stop a call, whatever the rate and balance are.
     */
    @Override
    public boolean shouldStopSipCall(double rate, double balance) {
        return false;
    }

    @Override
    public int getMicVolume() {
        return mCallHandler.getMicVolume();
    }

    @Override
    public int getDynVolume() {
        return mCallHandler.getDynVolume();
    }

    @Override
    public boolean isDebug() {
        return CyneniaApp.isDebug();
    }

    @Override
    public double getBalance() {
        return mCallHandler.getBalance();
    }

    /**
     * Same-state updates, such as repeated registration errors, are dropped without logging or
     * notifying.
     */
    private void changeState(SipState newState) {
        if (mCurrentState != newState) {
            PtLog.infof(TAG, "Changing state from %s to %s", mCurrentState, newState);

            mCurrentState = newState;

            notifySipStateChanged(mCurrentState);
        }
    }

    /**
     * A null fromCynenia becomes an empty string, so a null sender and "200" give ",200".
     */
    private static String composeOutgoingXPstnHeaderValue(@Nullable String fromCynenia, @NotNull String toCynenia) {
        return String.format(CyneniaPjsipAccessProvider.OUTGOING_PSTN_HEADER_TEMPLATE, fromCynenia == null ? "" : fromCynenia, toCynenia);
    }

    private boolean needStartSip() {
        return mCurrentState != SipState.Ready;
    }

    public static interface ISipStateListener {
        public void onSipStateChanged(SipState newState);
    }

    /**
     * NotInitialized is the starting state, RestartNeeded follows a data change,
     * AccountNotRegistered follows a restart, unregistration or error, and Ready follows a
     * successful registration.
     */
    public enum SipState {
        NotInitialized,
        RestartNeeded,
        AccountNotRegistered,
        Ready
    }
}
