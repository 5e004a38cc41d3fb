/*
 * Maps account manager state changes onto a three-valued connection icon state and pushes each
 * change to registered TopBarWidgets. The widget set is guarded by a reentrant lock, and widgets
 * are notified while it is held. The state starts as NotConnected, and widgets hear only real
 * changes, not repeats of the current state.
 */
package com.cynenia.phone.ui;

import com.google.inject.Singleton;
import com.obririo.voip.Initializable;
import com.cynenia.phone.app.account.CyneniaAccountManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@Singleton
public class TopBarStateChangeNotifier 
implements 
Initializable, 
CyneniaAccountManager.IAccountStateChangeListener {

	public enum StatusIconState {
		NotConnected, 
		Connecting, 
		Connected
	}

	/**
	 * Guarded by lock for register, unregister and notify.
	 */
	private Set<TopBarWidget> mNotifiableWidgets = new HashSet<TopBarWidget>();
	/**
	 * Read without the lock by getCurrentState.
	 */
	private StatusIconState mIconState = StatusIconState.NotConnected;
	private Lock lock = new ReentrantLock();


	public StatusIconState getCurrentState() {
		return mIconState;
	}

	public void registerNotifiableWidget(TopBarWidget widget) {
		lock.lock();
		try {
			mNotifiableWidgets.add(widget);
		}finally {
			lock.unlock();
		}
	}

	public void unregisterNotifiableWidget(TopBarWidget widget) {
		lock.lock();
		try{
			mNotifiableWidgets.remove(widget);
		}finally {
			lock.unlock();
		}
	}

	public void notifyWidget(StatusIconState newState) {
		lock.lock();
		try {
			// Callbacks run on the thread that reported the account change, with the lock held.
			for (TopBarWidget widget : mNotifiableWidgets) {
				widget.notifyStatusIconStateChange(newState);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void init() {
		// Nothing to initialize
	}

	@Override
	public void deinit() {
		// Nothing to de-initialize
	}

	@Override
	public void onAccountStateChanged(CyneniaAccountManager.State fromState,
			CyneniaAccountManager.State toState, String message) {
		// Login, status and config loading show Connecting; Ready and RestrictedMode show
		// Connected; the rest show NotConnected.
		switch (toState) {
		case LoggingIn:
		case GettingAccountStatus:
		case LoadingConfigData: {
			if (mIconState != StatusIconState.Connecting) {
				mIconState = StatusIconState.Connecting;
				notifyWidget(mIconState);
			}
			break;
		}

		case RestrictedMode:
		case Ready: {
			if (mIconState != StatusIconState.Connected) {
				mIconState = StatusIconState.Connected;
				notifyWidget(mIconState);
			}
			break;
		}

		case NoAccount:
		case NotVerified:
		case AccountVerificationFailed:
		case CreatingAccount:
		case Disconnected: {
			if (mIconState != StatusIconState.NotConnected) {
				mIconState = StatusIconState.NotConnected;
				notifyWidget(mIconState);
			}
			break;
		}

		}

	}

}
