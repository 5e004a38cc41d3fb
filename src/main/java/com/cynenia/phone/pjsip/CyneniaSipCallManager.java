/*
 * Coordinates SIP telephony for the app: it turns commands from the UI (start, accept, reject,
 * hang up, mute, hold, DTMF) and callbacks from the pjsip layer (incoming call, confirmation,
 * disconnect, call details, SIP state) into triggers on a stateless4j state machine. Entry actions
 * on that machine own the single active SipCall, drive ringing and notifications through
 * SipCallNotifier, start and stop the shared call Timer, and tell registered listeners about each
 * transition. Public entry points take the reentrant lock, and entry actions often fire follow-up
 * triggers, so one call can walk through several states. Main-looper handlers act as watchdogs,
 * restarting pjsip when an outgoing call or a hangup gets no answer, or when SIP stays down or
 * asks to restart.
 */
package com.cynenia.phone.pjsip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.transitions.Transition;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.StateMachineException;
import com.obririo.voip.pjsip.CallDetails;
import com.obririo.voip.pjsip.PjsipUtils;
import com.obririo.voip.utils.Timer;
import com.obririo.voip.utils.Utils;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.R;
import com.cynenia.phone.CyneniaApplicationSettings;
import com.cynenia.phone.app.BalanceManager;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.app.account.CyneniaSipDataProvider;
import com.cynenia.phone.history.CyneniaCallHistorySync;
import com.cynenia.phone.ui.CallScreenActivity;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Public methods and watchdog runnables take the reentrant lock, and firing is also synchronized
 * on mStateMachine; both can be re-entered by the same thread, which the nested fires from entry
 * actions depend on.
 */
@Singleton
public class CyneniaSipCallManager implements ISipCallManager,
		ISipEventsHandler, CyneniaPjsipAccessProvider.ISipStateListener {
	// State machine logic
	public enum State {
		SipNotRunning,

		SipStopping,

		/**
		 * Superstate of Standby and every call state; no transition targets it directly, but
		 * onStopPjsip and onRestartPjsip permitted here apply to every substate that does not
		 * configure those triggers itself, and isInState(SipRunning) is true in any of them.
		 */
		SipRunning,

		/**
		 * The only state in which canStartNewCall can return true, so both outgoing and incoming
		 * calls need it.
		 */
		Standby,

		HasIncomingCall,

		HasOutgoingCall,

		HasDeferredCall,

		CallInitialized,

		CallInProgress,

		/**
		 * Entered when the local side hangs up; the hangup watchdog restarts pjsip if no
		 * disconnect arrives in time.
		 */
		CallHangup,

		/**
		 * Entered on disconnect or on a failed outgoing setup; its entry action moves on at once
		 * to Standby or, when stopping, fires onStopPjsip.
		 */
		DeinitCall,
	}

	public enum Trigger {
		onSipReady, // + message

		onSipStopped,

		onIncomingCall, // + callData

		onOutgoingCall, // + callData

		onDeferredCall,

		onCallInitSuccess,

		onCallInitFail, // + message

		onCallAccepted,

		onCallHangup,

		onCallDisconnected,

		onStopPjsip, // + message

		onRestartPjsip, // + message
	}

	/**
	 * Keys of the Bundle built in onIncomingCall and read back in START_INCOMING_CALL_ACTION;
	 * onCallDisconnected also stores the call id under the first key.
	 */
	private static final String BUNDLE_DATA_CALL_ID = "call_id";
	private static final String BUNDLE_DATA_CALL_REMOTE_URI = "remote_uri";
	private static final String BUNDLE_DATA_CALL_X_PSTN = "x_pstn";

	/**
	 * Keys of the Bundle built in startOutgoingCall and read in START_OUTGOING_CALL_ACTION.
	 */
	private static final String BUNDLE_DATA_TO_CYNENIA = "to_cynenia";
	private static final String BUNDLE_DATA_FROM_CYNENIA = "from_cynenia";

	// Logging
	private static final String TAG = CyneniaSipCallManager.class
			.getSimpleName();

	// State machine
	private final StateMachine<State, Trigger> mStateMachine;

	// Call everything user need to see off and display
	private SipCall mActiveCall; // The permanent (foreground) call

	/**
	 * Created in the constructor with this manager as its event handler; init() also registers
	 * this manager for SIP state changes.
	 */
	private CyneniaPjsipAccessProvider mPjsip;

	/**
	 * Shares mTimer with this manager, so the notification can use the same clock that
	 * CALL_IN_PROGRESS_ACTION starts.
	 */
	private SipCallNotifier mSipCallNotifier;

	// Account manager
	@Inject
	private CyneniaAccountManager mAccountManager;

	// Call history fetcher
	@Inject
	private CyneniaCallHistorySync mHistorySync;

	@Inject
	private CyneniaApplicationSettings mSettings;

	@Inject
	private BalanceManager mBalanceManager;

	@Inject
	private AudioManager mAudioManager;

	// Listeners list
	private final Set<ICallManagerStateListener> mListeners = new HashSet<ICallManagerStateListener>();

	// Listeners list
	private final Set<HoldStateListener> mHoldStateListeners = new HashSet<HoldStateListener>();

	// Timer
	private final Timer mTimer;

	// Android framework vars
	private final Context mContext;

	// "Ignored" call id
	private int mIgnoredCallId = -1;

	// Call manager state update lock
	private final Lock lock = new ReentrantLock();

	// "Stopping" flag
	private boolean mIsStopping;

	/**
	 * Called with the active call after holdActiveCall has updated its hold flag.
	 */
	public interface HoldStateListener {
		void onActiveCallHoldStateChanged(@NonNull SipCall call);
	}
	
	/**
	 * The params array carries the String payload for standby, stop and restart transitions (null
	 * when fired through fireTrigger) and is empty for call transitions.
	 */
	public interface ICallManagerStateListener {
		void onCallManagerStateChanged(
				Transition<CyneniaSipCallManager.State, CyneniaSipCallManager.Trigger> transition,
				Object... params);
	}

	@Override
	public SipCall getActiveCall() {
		return mActiveCall;
	}

	@Override
	public double getBalance() {
		return mBalanceManager.getBalance();
	}

	/**
	 * Maps the stopped and stopping states to their own strings and Standby plus all call states
	 * to the running string; any other state, SipRunning included, gives the unknown string.
	 */
	public String stateToString(CyneniaSipCallManager.State state) {
		String ret;
		switch (state) {
		case SipNotRunning:
			ret = mContext.getString(R.string.stopped);
			break;
		case SipStopping:
			ret = mContext.getString(R.string.stopping);
			break;
		case Standby:
		case HasIncomingCall:
		case HasOutgoingCall:
		case HasDeferredCall:
		case CallInitialized:
		case CallInProgress:
		case CallHangup:
		case DeinitCall:
			ret = mContext.getString(R.string.running);
			break;
		default:
			ret = mContext.getString(R.string.unknown);

		}
		return ret;

	}

	@Inject
	private CyneniaSipCallManager(Context applicationContext,
			CyneniaSipDataProvider sipDataProvider) {
		mContext = applicationContext;
		mPjsip = new CyneniaPjsipAccessProvider(mContext, sipDataProvider, this);
		// The machine starts in SipNotRunning and only leaves it when pjsip reports Ready through
		// onSipStateChanged.
		mStateMachine = new StateMachine<State, Trigger>(
				State.SipNotRunning, getStateMachineConfiguration());
		mTimer = new Timer();
		mSipCallNotifier = new SipCallNotifier(mContext, mTimer);
		mIsStopping = false;
	}
	
	@Override
	public void init() {
		// pjsip is initialized before this manager subscribes to its state changes.
		mPjsip.init();
		mPjsip.addListener(this);
	}
	
	@Override
	public void deinit() {
		// Stops the service before deinitializing the access provider.
		mPjsip.stopService();
		mPjsip.deinit();
	}

	@Override
	public void reset() {
		// Takes no lock; the stopping flag set here also makes canStartNewCall refuse calls until
		// startPjsip clears it.
		setIsStopping(true);
		if (mStateMachine.isInState(State.SipRunning)) {
			fireTrigger(Trigger.onStopPjsip);
		}
	}

	/**
	 * Listeners run on the thread that fired the transition, while the set's monitor and usually
	 * the manager lock are held.
	 */
	private void notifyStateChanged(
			Transition<CyneniaSipCallManager.State, CyneniaSipCallManager.Trigger> transition,
			Object... params) {
		synchronized (mListeners) {
			for (ICallManagerStateListener listener : mListeners) {
				listener.onCallManagerStateChanged(transition, params);
			}
		}
	}

	@Override
	public void addHoldStateListener(@NonNull HoldStateListener listener) {
		synchronized (mHoldStateListeners) {
			mHoldStateListeners.add(listener);
		}
	}

	private void notifyHoldStateChagend(@NonNull SipCall call) {
		synchronized (mHoldStateListeners) {
			for (HoldStateListener listener : mHoldStateListeners) {
				listener.onActiveCallHoldStateChanged(call);
			}
		}
	}

	@Override
	public void removeHoldStateListener(@NonNull HoldStateListener listener) {
		synchronized (mHoldStateListeners) {
			mHoldStateListeners.remove(listener);
		}
	}

	@Override
	public void addSipStateListener(@NotNull ICallManagerStateListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	@Override
	public void removeSipStateListener(
			@NotNull ICallManagerStateListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	@NotNull
	@Override
	public Timer getCallTimer() {
		return mTimer;
	}

	public State getCurrentState() {
		return mStateMachine.getState();
	}

	@Override
	public void onSipStateChanged(CyneniaPjsipAccessProvider.SipState newState) {
		// Translates pjsip layer state into triggers; states not listed here are ignored.
		lock.lock();
		try {
			switch (newState) {
			case Ready:
				// Moves SipNotRunning to Standby, which clears the active call and notifies
				// listeners.
				fireTrigger(Trigger.onSipReady);
				break;
			case AccountNotRegistered:
				// The call reference is dropped before the restart, so a later disconnect callback
				// finds no active call and is skipped.
				mActiveCall = null;
				if (mStateMachine.isInState(State.SipRunning)) {
					fireTrigger(Trigger.onRestartPjsip);
				}
				break;
			case RestartNeeded:
				// A restart is done at once only when idle; during a call it is deferred by 60
				// seconds and mAutoRestarter fires it only if the machine is in Standby by then.
				if (mStateMachine.isInState(State.Standby)) {
					fireTrigger(Trigger.onRestartPjsip);
				} else {
					scheduleSipAutoRestart();
				}
				break;
			default:
				break;
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void startPjsip() {
		lock.lock();
		try {
			PtLog.info(TAG, "Starting pjsip...");
			// Clearing the flag first lets new calls through again once the machine reaches
			// Standby.
			setIsStopping(false);
			if (mStateMachine.getState() == State.SipNotRunning) {
				// Pending kickstart and deferred restart are cancelled so they cannot run against
				// the pjsip start made here.
				releaseSipAutoStart();
				releaseSipAutoRestart();

				mPjsip.startPjsip();
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void stopPjsip() {
		lock.lock();
		try {
			PtLog.info(TAG, "Stopping pjsip...");
			// The flag is also read by CALL_DISCONNECTED_ACTION, which fires onStopPjsip instead
			// of returning to Standby when a call ends during a stop.
			setIsStopping(true);
			if (mStateMachine.isInState(State.SipNotRunning)) {
				// To allow call machine reset correctly
				setIsStopping(false);
			} else if (mStateMachine.isInState(State.SipRunning)) {
				fireTrigger(Trigger.onStopPjsip);
			}
		} finally {
			lock.unlock();
		}

	}

	@Override
	public void restartPjsip() {
		lock.lock();
		try {
			// When stopped this is a plain start; when running, onRestartPjsip goes through
			// SipStopping, whose entry action schedules the auto-start; in SipStopping nothing
			// happens.
			if (mStateMachine.isInState(State.SipNotRunning)) {
				startPjsip();
			} else if (mStateMachine.isInState(State.SipRunning)) {
				fireTrigger(Trigger.onRestartPjsip);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void startOutgoingCall(@Nullable String fromNumber,
			@NotNull String toNumber, long targetContactId)
			throws StartCallRejectedException {
		lock.lock();
		try {
			// A refused call still nudges pjsip to reconnect when it is not running, then reports
			// why through the thrown exception.
			if (!canStartNewCall()) {
				tryToRestartIfPossible();
				throw getReasonForStartCallRejection();
			}

			// Sip is ready and there is no active call, fire a trigger
			Bundle b = new Bundle();
			// The number is normalized before it is stored in the payload and on the SipCall, so
			// both carry the same form.
			toNumber = Utils.normalizePhoneNumber(toNumber);
			b.putString(BUNDLE_DATA_FROM_CYNENIA, fromNumber);
			b.putString(BUNDLE_DATA_TO_CYNENIA, toNumber);

			// mActiveCall is set before the trigger so the call screen and the entry action
			// already see the outgoing call.
			mActiveCall = SipCall.createOutgoingCall(mAccountManager, toNumber,
					targetContactId);
			CallScreenActivity.startCallScreenActivity(mContext);
			// Enters HasOutgoingCall; its entry action asks pjsip to dial and arms the 10-second
			// start watchdog.
			fireTriggerWithBundle(Trigger.onOutgoingCall, b);

		} finally {
			lock.unlock();
		}
	}

	@Override
	public void acceptActiveCall() {
		lock.lock();
		try {
			if (mActiveCall == null) {
				PtLog.warn(TAG, "Failed to accept active call: active call is null");
				return;
			}
			// Only asks pjsip to answer; the state changes later, when onCallConfirmed fires
			// onCallAccepted.
			mPjsip.acceptIncomingCall(mActiveCall.getCallId());
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void rejectActiveCall() {
		lock.lock();
		try {
			if (mActiveCall == null) {
				PtLog.warn(TAG, "Failed to reject active call: active call is null");
				return;
			}
			// Fires without checking the state, unlike hangupActiveCall, and moves to CallHangup
			// before pjsip is told to hang up.
			fireTrigger(Trigger.onCallHangup);
			mPjsip.hangupCall(mActiveCall.getCallId());
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void hangupActiveCall() {
		lock.lock();
		try {
			if (mActiveCall == null) {
				PtLog.warn(TAG, "Failed to hangup active call: active call is null");
				return;
			}

			State state = mStateMachine.getState();
			// Only an initialized or running call can be hung up; from CallInitialized or
			// CallInProgress onCallHangup leads to CallHangup.
			if (!(state == State.CallInitialized || state == State.CallInProgress)) {
				PtLog.warn(TAG, 
						"Attempt to hang up call that is not in appropriate state: " + state);
			} else {
				// The trigger comes first so the hangup watchdog is armed and the state is
				// CallHangup before pjsip receives the hangup.
				fireTrigger(Trigger.onCallHangup);
				mPjsip.hangupCall(mActiveCall.getCallId());
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean muteActiveCall(boolean mute) {
		lock.lock();
		try {
			if (mActiveCall == null) {
				PtLog.warn(TAG, "Failed to mute/unmute active call: active call is null");
				return false;
			}
			// pjsip is muted or unmuted first and the call's flag follows; false means only that
			// no active call exists.
			if (mute) {
				mPjsip.muteCall(mActiveCall.getCallId());
				mActiveCall.setIsMuted(true);
			} else {
				mPjsip.unmuteCall(mActiveCall.getCallId());
				mActiveCall.setIsMuted(false);
			}
		} finally {
			lock.unlock();
		}
		return true;
	}

	@Override
	public boolean holdActiveCall(boolean hold) {
		lock.lock();
		try {
			if (mActiveCall == null) {
				PtLog.warn(TAG, "Failed to hold/unhold active call: active call is null");
				return false;
			}

			// Hold state is pushed to pjsip, recorded on the call, then announced to hold
			// listeners; returns true whenever a call exists.
			mPjsip.setHoldCallState(mActiveCall.getCallId(), hold);
			mActiveCall.setIsOnHold(hold);
			notifyHoldStateChagend(mActiveCall);

			return true;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void sendDtmf(char digit) {
		lock.lock();
		try {
			if (mActiveCall == null) {
				PtLog.warn(TAG, "Failed to dtmf to active call: active call is null");
				return;
			}
			// The account's SIP data supplies the order of DTMF sending methods that pjsip tries
			// for this digit.
			int[] dtmfMethodsOrder = mAccountManager.getSipDataProvider()
					.getData().getDtmfMethodsOrder();
			mPjsip.sendDtmf(mActiveCall.getCallId(), digit, dtmfMethodsOrder);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void onIncomingCall(int callId, int accId, String remoteUri,
			String remoteContact, String localUri, String localContact,
			String x_email, String x_pstn) {
		lock.lock();
		try {
			if (!canStartNewCall()) {
				// The id is remembered so the disconnect that this hangup produces is dropped by
				// onCallDisconnected instead of ending the current call.
				mIgnoredCallId = callId;
				mPjsip.hangupCall(callId);
				return;
			}
			Bundle b = new Bundle();
			b.putInt(BUNDLE_DATA_CALL_ID, callId);
			b.putString(BUNDLE_DATA_CALL_REMOTE_URI, remoteUri);
			b.putString(BUNDLE_DATA_CALL_X_PSTN, x_pstn);
			fireTriggerWithBundle(Trigger.onIncomingCall, b);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void onOutgoingCallInitiationCompleted(int callId,
			String toCynenia) {
		lock.lock();
		try {
			// A call id of -1 marks a failed setup: onCallInitFail leads to DeinitCall and then
			// Standby; any other id moves HasOutgoingCall to CallInitialized.
			if (callId == -1) {
				PtLog.warn(TAG, mContext.getString(R.string.failed_to_init_call));
				fireTriggerWithBundle(Trigger.onCallInitFail, new Bundle());
			} else {
				fireTrigger(Trigger.onCallInitSuccess);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void onFastCallInitiationCompleted(int rcallId, int callId) {
	}

	@Override
	public void onOutgoingCallSipCallback(int callId, int accId,
			String remoteUri, String remoteContact, String localUri,
			String localContact) {
		lock.lock();
		try {
			// Any SIP callback for the outgoing call cancels the start watchdog, even when the
			// active call has already been cleared.
			releaseStartCallCheck();
			if (mActiveCall == null) {
				return;
			}
			mActiveCall.setCallId(callId);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void onCallConnecting(int callId) {
	}

	@Override
	public void onCallConfirmed(int callId) {
		lock.lock();
		try {
			// A mismatched id is only logged; the active call is still treated as confirmed.
			if (callId != mActiveCall.getCallId()) {
				logErroneousCallId(callId);
			}
			// Just ignore; user cannot accept already hung up call
			if (mStateMachine.isInState(State.CallHangup)) {
				return;
			}
			fireTrigger(Trigger.onCallAccepted);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void onCallDisconnected(int callId) {
		lock.lock();
		try {
			// Just ignore, we already acknowledged that we have to ignore this
			// call, or a stop has already dropped it
			if (callId == mIgnoredCallId || mActiveCall == null) {
				return;
			}
			// The disconnect is applied to the active call even when the ids differ; the mismatch
			// is only logged.
			if (callId != mActiveCall.getCallId()) {
				logErroneousCallId(callId);
			}
			Bundle b = new Bundle();
			b.putInt(BUNDLE_DATA_CALL_ID, callId);
			fireTriggerWithBundle(Trigger.onCallDisconnected, b);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void processCallDetails(int callId, String data) {
		lock.lock();
		try {
			// Parsed details replace those on the active call, and a balance is applied only when
			// the details carry one (not NaN).
			CallDetails callDetails = PjsipUtils.parseCallDetails(data);
			if (callId != mActiveCall.getCallId()) {
				logErroneousCallId(callId);
			}
			mActiveCall.setCallDetails(callDetails);
			if (!Double.isNaN(callDetails.balance)) {
				mBalanceManager.setBalance(callDetails.balance,
						callDetails.currency);
			}
			// The balance check runs after the update, so a call is hung up as soon as the new
			// balance cannot cover the rate; hangupActiveCall re-enters the held lock.
			if (!canProceedActiveCall()) {
				mActiveCall.setIsInsufficientCredits();
				hangupActiveCall();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Has no effect here; ringing is started and stopped by the state machine's entry actions.
	 */
	@Override
	public void processRingingStart(int callId) {
	}

	@Override
	public void processRingingStop(int callId) {
	}

	/**
	 * Reports success without doing any audio setup of its own.
	 */
	@Override
	public boolean processSetupAudio() {
		return true;
	}

	@Override
	public void processTearDownAudio() {

	}

	@Override
	public boolean processSetMicSource() {
		return true;
	}

	@Override
	public int getMicVolume() {
		return mSettings.getMicVolume();
	}

	@Override
	public int getDynVolume() {
		return mSettings.getDynVolume();
	}

	@Override
	public boolean canProceedActiveCall() {
		if (mActiveCall != null) {
			double foreseenChargeOff = mActiveCall.getCallRate();
			// Free calls always proceed; otherwise, with balance 0.50 and rate 0.30, 0.50 - 0.30 =
			// 0.20 >= 0 proceeds, while balance 0.20 gives -0.10 and fails; no active call returns
			// false.
			return mActiveCall.isFree()
					|| mBalanceManager.getBalance() - foreseenChargeOff >= 0;
		}
		return false;
	}

	@Override
	public boolean canStartNewCall() {
		// Requires Standby and no stop in progress.
		return mStateMachine.getState() == State.Standby && !mIsStopping;
	}

	private void tryToRestartIfPossible() {
		// Only acts when SIP is fully stopped and passes the current GCM registration id to the
		// reconnect.
		if (mStateMachine.getState() == State.SipNotRunning) {
			mPjsip.restartSipConnect(GCMRegistrar
					.getRegistrationId(mContext));
		}
	}

	// =====================================================================
	// private methods

	private void logErroneousCallId(int callId) {
		String message = String.format(
				"Argument callId: %d\n, stored call: %s", callId, mActiveCall);
		// The new exception is only a carrier for the current stack trace, so the log shows which
		// callback saw the wrong id.
		PtLog.error(TAG, message, new RuntimeException());
	}

	/**
	 * Stopping takes precedence over state; the SipNotRunning and other-state cases give distinct
	 * messages, and Standby with no stop yields the generic message.
	 */
	private StartCallRejectedException getReasonForStartCallRejection() {
		final StartCallRejectedException src;
		if (mIsStopping) {
			src = new StartCallRejectedException("Pjsip service is stopped");
		} else {
			State state = mStateMachine.getState();
			if (state != State.Standby) {
				if (state == State.SipNotRunning) {
					src = new StartCallRejectedException(
							"Pjsip service is not available");
				} else {
					src = new StartCallRejectedException(
							"Pjsip service has another call in progress");
				}
			} else {
				src = new StartCallRejectedException("Unknown reason");
			}
		}
		return src;
	}

	/**
	 * Fires with a null String payload, so actions registered for String-typed triggers receive
	 * null.
	 */
	private void fireTrigger(@NotNull final Trigger trigger)
			throws StateMachineException {
		fireTriggerWithMessage(trigger, null);
	}

	private void fireTriggerWithMessage(@NotNull final Trigger trigger,
			final String message) throws StateMachineException {
		synchronized (mStateMachine) {
			try {
				PtLog.infof(TAG, "Firing trigger '%s'", trigger);
				// A forbidden trigger is only logged here; the fire below still runs and any
				// exception it throws is rethrown as StateMachineException.
				if (!mStateMachine.canFire(trigger)) {
					PtLog.errorf(TAG, "%s trigger is not permitted in state %s",
							trigger, mStateMachine.getState());
				}
				// The trigger is wrapped with a String parameter type so entry actions registered
				// through createTriggerWithStringParam get the message.
				mStateMachine.fire(new TriggerWithParameters1<String, State, Trigger>(
						trigger, String.class), message);
			} catch (Exception e) {
				// StateMachineException is unchecked, so failures from nested entry-action fires
				// propagate through the public methods.
				throw new StateMachineException(e);
			}
		}
	}

	/**
	 * Same logging and wrapping as fireTriggerWithMessage, but the payload is a Bundle for actions
	 * registered through createTriggerWithBundleParam.
	 */
	private void fireTriggerWithBundle(@NotNull final Trigger trigger,
			@NotNull final Bundle callData) {
		synchronized (mStateMachine) {
			try {
				PtLog.infof(TAG, "Firing trigger '%s'", trigger);
				if (!mStateMachine.canFire(trigger)) {
					PtLog.errorf(TAG, "%s trigger is not permitted in state %s",
							trigger, mStateMachine.getState());
				}
				mStateMachine.fire(new TriggerWithParameters1<Bundle, State, Trigger>(
						trigger, Bundle.class), callData);
			} catch (Exception e) {
				throw new StateMachineException(e);
			}
		}
	}

	private void setIsStopping(boolean isStopping) {
		mIsStopping = isStopping;
	}

	// ===============================================
	// State machine logic
	// ===============================================
	private StateMachineConfig<State, Trigger> getStateMachineConfiguration() {
		// Builds the call flow: SipNotRunning to Standby on ready, Standby to an outgoing or
		// incoming call, then CallInitialized, CallInProgress, CallHangup and DeinitCall, which
		// returns to Standby on onSipReady; DeinitCall maps onStopPjsip to Standby instead of
		// inheriting SipStopping.
		StateMachineConfig<State, Trigger> cfg = new StateMachineConfig<State, Trigger>();
		cfg.configure(State.SipNotRunning).permit(Trigger.onSipReady,
				State.Standby);

		// Both ways into SipStopping run an action that stops the service and then fires
		// onSipStopped, so the machine never rests in this state.
		cfg.configure(State.SipStopping).permit(Trigger.onSipStopped,
				State.SipNotRunning).onEntryFrom(
				createTriggerWithStringParam(Trigger.onStopPjsip),
				STOP_PJSIP_ACTION, String.class).onEntryFrom(
				createTriggerWithStringParam(Trigger.onRestartPjsip),
				RESTART_PJSIP_ACTION, String.class);
		// Inherited by Standby and the call states, so a stop or restart ends a call in any of
		// them except DeinitCall.
		cfg.configure(State.SipRunning).permit(Trigger.onRestartPjsip,
				State.SipStopping).permit(Trigger.onStopPjsip, State.SipStopping);

		// Entry from onSipReady resets the active call; this covers the first start and every
		// return from DeinitCall.
		cfg.configure(State.Standby).substateOf(State.SipRunning)
				.permit(Trigger.onOutgoingCall, State.HasOutgoingCall)
				.permit(Trigger.onIncomingCall, State.HasIncomingCall)
				.onEntryFrom(
						createTriggerWithStringParam(Trigger.onSipReady),
						MANAGER_STAND_BY_ACTION, String.class);

		// A failed setup or an early disconnect both go to DeinitCall; success goes to
		// CallInitialized.
		cfg.configure(State.HasOutgoingCall)
				.substateOf(State.SipRunning)
				.permit(Trigger.onCallInitSuccess, State.CallInitialized)
				.permit(Trigger.onCallInitFail, State.DeinitCall)
				.permit(Trigger.onCallDisconnected, State.DeinitCall)
				.onEntryFrom(
						createTriggerWithBundleParam(Trigger.onOutgoingCall),
						START_OUTGOING_CALL_ACTION, Bundle.class);

		// No init-fail path exists here because the entry action itself fires onCallInitSuccess
		// right after ringing starts.
		cfg.configure(State.HasIncomingCall)
				.substateOf(State.SipRunning)
				.permit(Trigger.onCallInitSuccess, State.CallInitialized)
				.permit(Trigger.onCallDisconnected, State.DeinitCall)
				.onEntryFrom(
						createTriggerWithBundleParam(Trigger.onIncomingCall),
						START_INCOMING_CALL_ACTION, Bundle.class);

		// Reached from both incoming and outgoing calls; a remote disconnect skips CallHangup and
		// goes straight to DeinitCall.
		cfg.configure(State.CallInitialized)
				.substateOf(State.SipRunning)
				.permit(Trigger.onCallDisconnected, State.DeinitCall)
				.permit(Trigger.onCallHangup, State.CallHangup)
				.permit(Trigger.onCallAccepted, State.CallInProgress)
				.onEntryFrom(
						createTriggerWithBundleParam(Trigger.onCallInitSuccess),
						CALL_INITIALIZATION_COMPLETED_ACTION, Bundle.class);

		cfg.configure(State.CallInProgress).substateOf(State.SipRunning)
				.permit(Trigger.onCallDisconnected, State.DeinitCall)
				.permit(Trigger.onCallHangup, State.CallHangup)
				.onEntryFrom(
						createTriggerWithBundleParam(Trigger.onCallAccepted),
						CALL_IN_PROGRESS_ACTION, Bundle.class);

		// Only a disconnect leaves this state; if none comes, the hangup watchdog fires
		// onRestartPjsip.
		cfg.configure(State.CallHangup).substateOf(State.SipRunning)
				.permit(Trigger.onCallDisconnected, State.DeinitCall)
				.onEntryFrom(
						createTriggerWithBundleParam(Trigger.onCallHangup),
						AWAITING_CALL_DISCONNECT_ACTION, Bundle.class);

		// TODO Deinit sip vars and states in proper order, such that call
		// manager
		// is ready to accept new call
		cfg.configure(State.DeinitCall)
				.substateOf(State.SipRunning)
				.onEntryFrom(
						createTriggerWithBundleParam(Trigger.onCallDisconnected),
						CALL_DISCONNECTED_ACTION, Bundle.class)
				.onEntryFrom(
						createTriggerWithBundleParam(Trigger.onCallInitFail),
						CALL_DISCONNECTED_ACTION, Bundle.class)
				.permit(Trigger.onSipReady, State.Standby)
				.permit(Trigger.onStopPjsip, State.Standby)
		;

		return cfg;
	}

	// ===============================================
	// Actions
	// ===============================================

	private final Action2<String, Transition<State, Trigger>> MANAGER_STAND_BY_ACTION = new Action2<String, Transition<State, Trigger>>() {

		// Hides any notification and stops ringing left from the previous call before listeners
		// learn that the manager is idle.
		@Override
		public void doIt(String payload, Transition<State, Trigger> transition) {
			// Post condition: clear active call
			mSipCallNotifier.hideCallNotification();
			mSipCallNotifier.stopRinging();
			mActiveCall = null;
			notifyStateChanged(transition, payload);
		}
	};

	private final Action2<Bundle, Transition<State, Trigger>> START_INCOMING_CALL_ACTION = new Action2<Bundle, Transition<State, Trigger>>() {

		@Override
		public void doIt(Bundle callData,
				Transition<State, Trigger> transition) {

			// Reads back the values stored by onIncomingCall; a missing id reads as 0 from the
			// Bundle.
			int callId = callData.getInt(BUNDLE_DATA_CALL_ID);
			String remoteUri = callData.getString(BUNDLE_DATA_CALL_REMOTE_URI);
			String x_pstn = callData.getString(BUNDLE_DATA_CALL_X_PSTN);
			mActiveCall = SipCall.createIncomingCall(mAccountManager, callId,
					remoteUri, x_pstn);
			// The speaker is forced off at the start of both incoming and outgoing calls.
			mAudioManager.setSpeakerphoneOn(false);
			mSipCallNotifier.startRinging();
			notifyStateChanged(transition);

			//Start call screen
			CallScreenActivity.startCallScreenActivity(mContext);
			// Fired from inside the entry action, so the same incoming event carries the machine
			// on to CallInitialized.
			fireTrigger(Trigger.onCallInitSuccess);
		}
	};

	private final Action2<Bundle, Transition<State, Trigger>> START_OUTGOING_CALL_ACTION = new Action2<Bundle, Transition<State, Trigger>>() {

		@Override
		public void doIt(Bundle payload,
				Transition<State, Trigger> transition) {
			String fromCynenia = payload.getString(BUNDLE_DATA_FROM_CYNENIA);
			String toCynenia = payload.getString(BUNDLE_DATA_TO_CYNENIA);
			mAudioManager.setSpeakerphoneOn(false);
			// pjsip is asked to dial here; its result returns through
			// onOutgoingCallInitiationCompleted and onOutgoingCallSipCallback.
			mPjsip.startOutgoingCall(fromCynenia, toCynenia);
			// Armed after dialing; onOutgoingCallSipCallback cancels it, otherwise it restarts
			// pjsip 10 seconds later if still in HasOutgoingCall.
			scheduleStartCallCheck();
			notifyStateChanged(transition);
		}
	};

	private final Action2<Bundle, Transition<State, Trigger>> CALL_IN_PROGRESS_ACTION = new Action2<Bundle, Transition<State, Trigger>>() {

		@Override
		public void doIt(Bundle payload,
				Transition<State, Trigger> transition) {
			mActiveCall.setInProgress();

			// The call timer starts only once the call is accepted, so setup and ringing time are
			// not counted.
			mTimer.start();
			mSipCallNotifier.showConversationNotification();
			mSipCallNotifier.stopRinging();
			notifyStateChanged(transition);
		}
	};

	private final Action2<Bundle, Transition<State, Trigger>> CALL_INITIALIZATION_COMPLETED_ACTION = new Action2<Bundle, Transition<State, Trigger>>() {

		@Override
		public void doIt(Bundle payload,
				Transition<State, Trigger> transition) {
			// Shows the call notification for the now-initialized call, whether incoming or
			// outgoing.
			mActiveCall.setInitiated();
			mSipCallNotifier.showCallNotification(mActiveCall);
			notifyStateChanged(transition);
		}
	};

	private final Action2<Bundle, Transition<State, Trigger>> AWAITING_CALL_DISCONNECT_ACTION = new Action2<Bundle, Transition<State, Trigger>>() {

		@Override
		public void doIt(Bundle payload,
				Transition<State, Trigger> transition) {
			// The watchdog is cancelled only by CALL_DISCONNECTED_ACTION.
			mActiveCall.setDisconnecting();
			scheduleHangupCallCheck();
			notifyStateChanged(transition);
		}
	};

	private final Action2<Bundle, Transition<State, Trigger>> CALL_DISCONNECTED_ACTION = new Action2<Bundle, Transition<State, Trigger>>() {

		@Override
		public void doIt(final Bundle payload,
				final Transition<State, Trigger> transition) {
			// Cancelled first so a late watchdog cannot restart pjsip after the disconnect has
			// been handled.
			releaseHangupCallCheck();
			// The active call may already be null, for example after an AccountNotRegistered
			// event, so cleanup and history refresh happen only when one exists.
			if (mActiveCall != null) {
				mActiveCall.setDisconnected();
				mTimer.stop();
				mSipCallNotifier.hideCallNotification();
				mSipCallNotifier.stopRinging();
				mHistorySync.launchHistoryUpdate();
			}
			notifyStateChanged(transition);

			// Stop pjsip or continue idle-ing

			if (mIsStopping) {
				// The stopping flag chooses the follow-up trigger; onSipReady returns to Standby,
				// which clears mActiveCall.
				fireTrigger(Trigger.onStopPjsip);
			} else {
				fireTrigger(Trigger.onSipReady);				
			}
		}
	};

	private final Action2<String, Transition<State, Trigger>> STOP_PJSIP_ACTION = new Action2<String, Transition<State, Trigger>>() {

		@Override
		public void doIt(String payload,
				Transition<State, Trigger> transition) {
			// Drops the call and its notification and ringing before stopping the service, so
			// nothing call-related survives a stop.
			mActiveCall = null;
			mSipCallNotifier.hideCallNotification();
			mSipCallNotifier.stopRinging();
			mPjsip.stopService();
			notifyStateChanged(transition, payload);
			// Completes SipStopping to SipNotRunning inside the entry action.
			fireTrigger(Trigger.onSipStopped);
		}
	};

	private final Action2<String, Transition<State, Trigger>> RESTART_PJSIP_ACTION = new Action2<String, Transition<State, Trigger>>() {

		@Override
		public void doIt(String payload,
				Transition<State, Trigger> transition) {
			mActiveCall = null;
			mSipCallNotifier.hideCallNotification();
			mSipCallNotifier.stopRinging();
			mPjsip.stopService();
			notifyStateChanged(transition, payload);
			// Same as a stop, except the 5-second kickstart is scheduled so pjsip reconnects on
			// its own if nothing else restarts it.
			scheduleSipAutoStart();
			fireTrigger(Trigger.onSipStopped);
		}
	};

	// ==================================================================
	// Timers and timeouts

	// No response on outgoing call during 10 seconds = "Check pjsip"
	private static final int SIP_CALL_RESPONSE_DELAY_MILLIS = 10000;
	/**
	 * All watchdog handlers post to the main looper and take the manager lock when they run, so
	 * they never interleave with a locked public method.
	 */
	private Handler mStartCallCheckHandler = new Handler(
			Looper.getMainLooper());
	private Runnable mStartCallChecker = new Runnable() {
		@Override
		public void run() {
			lock.lock();
			try {
				// The state check makes a late run harmless once setup has progressed.
				if (mStateMachine.getState() == State.HasOutgoingCall) {
					PtLog.warn(
									TAG,
									"No start call response from sip has been received, reset call machine");
					fireTrigger(Trigger.onRestartPjsip);
				}
			} finally {
				lock.unlock();
			}
		}
	};

	/**
	 * Posting the same Runnable again adds a second pending run; removeCallbacks cancels all of
	 * them.
	 */
	private void scheduleStartCallCheck() {
		mStartCallCheckHandler.postDelayed(mStartCallChecker,
				SIP_CALL_RESPONSE_DELAY_MILLIS);
	}

	private void releaseStartCallCheck() {
		mStartCallCheckHandler.removeCallbacks(mStartCallChecker);
	}

	// No response from sip on hang up
	private static final int SIP_HANGUP_RESPONSE_DELAY_MILLIS = 10000;

	private Handler mHangupCallCheckHandler = new Handler(
			Looper.getMainLooper());
	/**
	 * Restarts pjsip only if the machine is still waiting in CallHangup 10 seconds after the local
	 * hangup.
	 */
	private Runnable mHangupCallChecker = new Runnable() {
		@Override
		public void run() {
			lock.lock();
			try {
				if (mStateMachine.getState() == State.CallHangup) {
					PtLog.warn(TAG,
							"No hangup response from sip has been received, restart sip");
					fireTrigger(Trigger.onRestartPjsip);
				}
			} finally {
				lock.unlock();
			}
		}
	};

	private void scheduleHangupCallCheck() {
		mHangupCallCheckHandler.postDelayed(mHangupCallChecker,
				SIP_HANGUP_RESPONSE_DELAY_MILLIS);
	}

	private void releaseHangupCallCheck() {
		mHangupCallCheckHandler.removeCallbacks(mHangupCallChecker);
	}

	// "Kickstart" application if it seems to do nothing
	private static final int SIP_AUTO_START_DELAY_MILLIS = 5000;
	private Handler mAutoStartHandler = new Handler(Looper.getMainLooper());
	/**
	 * Scheduled by RESTART_PJSIP_ACTION and cancelled by startPjsip; it reconnects only if SIP is
	 * still fully stopped after 5 seconds.
	 */
	private Runnable mAutoStarter = new Runnable() {
		@Override
		public void run() {
			lock.lock();
			try {
				if (mStateMachine.getState() == State.SipNotRunning) {
					PtLog.warn(TAG, "Sip is not running, trying to restart...");
					mPjsip.restartSipConnect(GCMRegistrar
							.getRegistrationId(mContext));
				}
			} finally {
				lock.unlock();
			}
		}
	};

	private void scheduleSipAutoStart() {
		mAutoStartHandler.postDelayed(mAutoStarter,
				SIP_AUTO_START_DELAY_MILLIS);
	}

	private void releaseSipAutoStart() {
		mAutoStartHandler.removeCallbacks(mAutoStarter);
	}

	/**
	 * Delay for a restart that SIP requested while the machine was not idle.
	 */
	private static final int SIP_AUTO_RESTART_DELAY_MILLIS = 60000;
	private Handler mAutoRestartHandler = new Handler(Looper.getMainLooper());
	private Runnable mAutoRestarter = new Runnable() {
		@Override
		public void run() {
			lock.lock();
			try {
				// If a call is still active when this runs, the deferred restart is dropped, not
				// rescheduled.
				if (mStateMachine.isInState(State.Standby)) {
					fireTrigger(Trigger.onRestartPjsip);
				}
			} finally {
				lock.unlock();
			}
		}
	};

	private void scheduleSipAutoRestart() {
		mAutoRestartHandler.postDelayed(mAutoRestarter,
				SIP_AUTO_RESTART_DELAY_MILLIS);
	}

	private void releaseSipAutoRestart() {
		mAutoRestartHandler.removeCallbacks(mAutoRestarter);
	}

    /**
     * Builds the String-parameter trigger key used to register entry actions; a failure is logged
     * and rethrown unchecked.
     */
    private static TriggerWithParameters1<String, State, Trigger> createTriggerWithStringParam(Trigger base) {
        try {
            return new TriggerWithParameters1<String, State, Trigger>(base, String.class);
        } catch (Exception e) {
            PtLog.wtf(TAG, e);
            throw new StateMachineException(e);
        }
    }

    /**
     * Builds the Bundle-parameter trigger key used to register the call entry actions; a failure
     * is logged and rethrown unchecked.
     */
    private static TriggerWithParameters1<Bundle, State, Trigger> createTriggerWithBundleParam(Trigger base) {
        try {
            return new TriggerWithParameters1<Bundle, State, Trigger>(base, Bundle.class);
        } catch (Exception e) {
            PtLog.error(TAG, e);
            throw new StateMachineException(e);
        }
    }
}
