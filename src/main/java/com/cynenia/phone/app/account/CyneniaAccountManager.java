/*
 * Drives the account lifecycle through a stateless4j state machine: account creation, login, the
 * account status check, SIP config loading, running SIP and XMPP, disconnection with a delayed
 * reconnect, and logout. Public methods, server callbacks and network changes fire triggers. The
 * entry action of each target state notifies the registered listeners and starts the next piece of
 * work, often on a new thread whose result fires the following trigger. Every trigger goes through
 * fireTrigger, which holds the state machine's monitor, so transitions are serialized and entry
 * actions run while that lock is held. The stored account data is shared with the entry actions:
 * its logged-out flag, checked on entry to the logged-in states, turns a pending logout into
 * OnLogout as soon as one of those states is reached.
 */
package com.cynenia.phone.app.account;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.transitions.Transition;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.Initializable;
import com.obririo.voip.StateMachineException;
import com.obririo.voip.account.SipAccountDataProvider;
import com.obririo.voip.remote.IAsyncRemoteService;
import com.obririo.voip.remote.LoginAction;
import com.obririo.voip.remote.RemoteServiceConst;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.remote.results.EmptyResult;
import com.obririo.voip.remote.results.LoginResult;
import com.obririo.voip.utils.SequentialStepsProcessor2;
import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.Utils;
import com.obririo.voip.utils.logging.PtLog;
import com.obririo.voip.utils.network.Connectivity;
import com.obririo.voip.xmpp.IXmpp;
import com.cynenia.phone.CyneniaApplicationSettings;
import com.cynenia.phone.app.PermissionHelper;
import com.cynenia.phone.app.CyneniaLADCallManager;
import com.cynenia.phone.contacts.CyneniaContactsSync;
import com.cynenia.phone.history.CyneniaCallHistorySync;
import com.cynenia.phone.history.CyneniaSmsHistorySync;
import com.cynenia.phone.pjsip.ISipCallManager;
import com.cynenia.phone.remote.ICyneniaAsyncRemoteService;
import com.cynenia.phone.remote.ICyneniaSyncRemoteService;
import com.cynenia.phone.utils.CyneniaAppInfo;
import com.cynenia.phone.utils.CyneniaConnectivity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bound as a singleton, so there is one state machine and one contacts observer per injector.
 * Network changes arrive through onNetworkConnectivityChanged.
 */
@Singleton
public class CyneniaAccountManager implements Initializable, Connectivity.Listener {

    public static final String TAG = CyneniaAccountManager.class.getSimpleName();

    /**
     * Delay before the single reconnect attempt scheduled on entry to Disconnected: 20 × 60 × 1000
     * = 1,200,000 ms, which is 20 minutes. The runnable does not repost itself, so any later
     * attempt depends on a connectivity change or a new entry into Disconnected.
     */
    private static final int RECONNECT_PERIODICITY = 20 * 60 * 1000; // milliseconds

    /**
     * Every trigger is fired as a TriggerWithParameters1 carrying one String, which may be null or
     * empty. Entry actions pass that String to listeners as the message for the change.
     */
    private enum Trigger {
        OnCreateAccount,
        OnCreateAccountSuccess,
        OnCreateAccountFailed,
        OnLogin,
        OnLoginSuccess,
        OnLoginFailed,
        OnAccountInactive,
        OnAccountActive,
        OnLoadConfigDataSuccess,
        OnVerifyAccountStatus,
        OnConnectionFailure,
        OnConnectionAlive,
        OnResetClient,
        OnLogout,
        OnLoggedOut,
        OnIncorrectCredentials,
        OnReset
    }

    /**
     * No transition ever targets NotLoggedIn or LoggedIn; they are only superstates. So
     * isInState(LoggedIn) is true exactly in GettingAccountStatus, LoadingConfigData, Ready and
     * RestrictedMode. StopServices, Disconnected and LoggingOut belong to neither superstate.
     */
    public enum State {
        NotLoggedIn,
        NoAccount,
        CreatingAccount,
        NotVerified,
        AccountVerificationFailed,
        LoggingIn,
        LoggedIn,
        GettingAccountStatus,
        LoadingConfigData,
        StopServices,
        Ready,
        RestrictedMode, // account is not ready but some functions are available
        Disconnected, // no network connection to server but state will be recovered later
        LoggingOut;

        /*OnCreateAccount = NoAccount --> CreatingAccount
        OnCreateAccountFailed = CreatingAccount --> NoAccount
        OnCreateAccountSuccess = CreatingAccount --> NotVerified
        OnLogin = AccountVerificationFailed + NoAccount + NotVerified --> LoggingIn
        OnLoginFailed = LoggingIn --> AccountVerificationFailed
        OnLoginSuccess = LoggingIn --> GettingAccountStatus
        OnAccountActive = GettingAccountStatus --> LoadingConfigData
        OnAccountInactive = GettingAccountStatus --> RestrictedMode
        OnIncorrectCredentials = GettingAccountStatus --> AccountVerificationFailed
        OnLoadConfigDataSuccess = LoadingConfigData --> Ready
        OnVerifyAccountStatus = RestrictedMode + Ready + StopServices --> GettingAccountStatus
        OnConnectionFailure = LoggedIn --> Disconnected
        OnConnectionAlive = Disconnected --> GettingAccountStatus
        OnResetClient = Ready --> StopServices
        OnLogout = LoggedIn + Disconnected --> LoggingOut
        OnLoggedOut = LoggingOut --> NoAccount
        STATE --> OnReset --> NoAccount*/
    }

    /**
     * A HashSet, so a listener registered twice is still notified only once. Every access
     * synchronizes on the set itself.
     */
    private final Set<IAccountStateChangeListener> mListeners = new HashSet<IAccountStateChangeListener>();
    /**
     * Built once in the constructor. Its monitor is the lock that serializes every trigger and the
     * public operations that fire them.
     */
    private final StateMachine<State, Trigger> mStateMachine;

    /**
     * Tied to the main looper, so the delayed reconnect runs on the main thread.
     */
    private final Handler mReconnectHandler = new Handler(Looper.getMainLooper());
    /**
     * Exceptions are caught here because fireTrigger can throw StateMachineException, which would
     * otherwise escape onto the main looper.
     */
    private final Runnable mReconnectRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                tryToReconnect();
            } catch (Exception e) {
                PtLog.wtf(TAG, e);
            }
        }
    };

    /**
     * Entry action for states whose entry needs only a notification. The String is the data that
     * was passed with the trigger.
     */
    private final Action2<String, Transition<State, Trigger>> SIMPLE_STATE_CHANGE_NOTIFIER =
            new Action2<String, Transition<State, Trigger>>() {

                @Override
                public void doIt(String arg1, Transition<State, Trigger> transition) {
                    notifyStateChanged(transition, arg1);
                }
            };

    /**
     * Entry action for GettingAccountStatus, reached from login success, reconnect or an explicit
     * re-verify. If a logout was requested meanwhile, it moves on to LoggingOut. Otherwise it
     * starts the syncs and queries the status on a new thread. That thread's loadAccountStatus
     * waits on the state machine lock, which this action's caller still holds, so the query starts
     * only after this transition completes.
     */
    private final Action2<String, Transition<State, Trigger>> ON_VERIFY_ACCOUNT_STATUS_ACTION =
            new Action2<String, Transition<State, Trigger>>() {

                public void doIt(String param, Transition<State, Trigger> transition) {
                    notifyStateChanged(transition, param);
                    if (mAccountData.isLoggedOut())
                        fireTrigger(Trigger.OnLogout);
                    else {
                        // The syncs start before the status is known, so they run even when the
                        // account later turns out inactive or the credentials are rejected.
                        mContactsSync.verifyUser(mAccountData.getUsername());
                        mCallHistorySync.startService(mAccountData.getUsername());
                        mSmsHistorySync.startService(mAccountData.getUsername());

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadAccountStatus();
                            }
                        }).start();
                    }
                }
            };

    /**
     * Entry action for LoadingConfigData. Config loading runs on its own thread, and loadConfigs'
     * listener later fires OnLoadConfigDataSuccess or OnConnectionFailure.
     */
    private final Action2<String, Transition<State, Trigger>> GETTING_CONFIGS_ACTION =
            new Action2<String, Transition<State, Trigger>>() {

                @Override
                public void doIt(String param, Transition<State, Trigger> transition) {
                    notifyStateChanged(transition, param);
                    if (mAccountData.isLoggedOut())
                        fireTrigger(Trigger.OnLogout);
                    else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadConfigs(getUsername());
                            }
                        }).start();
                        
                    }
                }
            };

    /**
     * The active cynenia is chosen before listeners are notified, so they observe Ready with the
     * alias already set. SIP and XMPP are started only in this state.
     */
    private final Action2<String, Transition<State, Trigger>> ON_READY_ACTION =
            new Action2<String, Transition<State, Trigger>>() {

                public void doIt(String param, Transition<State, Trigger> transition) {

                    // The logged-out check comes first, so a pending logout leaves Ready without
                    // telling listeners about it and without starting SIP or XMPP.
                    if (mAccountData.isLoggedOut())
                        fireTrigger(Trigger.OnLogout);
                    else {
                        guessAndSpecifyActiveCynenia();
                        notifyStateChanged(transition, param);

                        // Contacts sync is unblocked only on entering Ready; RestrictedMode
                        // schedules a delta sync without this call.
                        mContactsSync.unblockSync();
                        mContactsSync.scheduleDeltaSync();
                        mSipCallManager.startPjsip();
                        mXmpp.startXmpp();
                    }
                }
            };

    /**
     * Entry action for RestrictedMode. Unlike Ready, it notifies listeners before the logged-out
     * check, and it only schedules a contacts delta sync, with no SIP or XMPP start.
     */
    private final Action2<String, Transition<State, Trigger>> ON_RESTRICTED_MODE_ACTION =
            new Action2<String, Transition<State, Trigger>>() {
                
                @Override
                public void doIt(String arg1, Transition<State, Trigger> transition) {
                    notifyStateChanged(transition, arg1);
                    
                    if (mAccountData.isLoggedOut())
                        fireTrigger(Trigger.OnLogout);
                    else {
                        mContactsSync.scheduleDeltaSync();
                    }
                }
            };
            
    /**
     * Entry action for StopServices, reached from Ready through restart(). It tears down SIP and
     * XMPP, then fires OnVerifyAccountStatus at once, so the machine passes straight through
     * StopServices and runs the status check and config load again.
     */
    private final Action2<String, Transition<State, Trigger>> ON_STOP_SERVICES_ACTION =
            new Action2<String, Transition<State, Trigger>>() {

                public void doIt(String param, Transition<State, Trigger> transition) {
                    mSipCallManager.reset();
                    mXmpp.stopXmpp();
                    notifyStateChanged(transition, param);
                    fireTrigger(Trigger.OnVerifyAccountStatus);
                }
            };

    /**
     * Entry action for LoggingOut. Local SIP, XMPP and local access DID state are dropped before
     * the server call. Each of the three callbacks fires OnLoggedOut, so a failed server logout
     * still ends in NoAccount. Listeners hear of LoggingOut only after the request has been
     * issued.
     */
    private final Action2<String, Transition<State, Trigger>> ON_LOGOUT_ACTION =
            new Action2<String, Transition<State, Trigger>>() {

                @Override
                public void doIt(String arg1, final Transition<State, Trigger> transition) {
                    
                    mSipCallManager.reset();
                    mXmpp.stopXmpp();
                    mLadCallManager.resetLocalAccessDid();
                    
                    mAsyncService.logout(new IAsyncRemoteService.IRemoteServiceCallback<EmptyResult>() {

                        @Override
                        public void onRequestCompleted(EmptyResult result) {
                            fireTrigger(Trigger.OnLoggedOut);
                        }

                        @Override
                        public void onRemoteServiceException(RemoteServiceException exception) {
                            PtLog.warn(TAG, exception);
                            fireTrigger(Trigger.OnLoggedOut);
                        }

                        @Override
                        public void onThrowable(Throwable t) {
                            PtLog.warn(TAG, t);
                            fireTrigger(Trigger.OnLoggedOut);
                        }
                    });

                    notifyStateChanged(transition, arg1);
                }
            };

    /**
     * Entry action for Disconnected. Any pending reconnect is removed before the new one is
     * posted, so this handler holds at most one delayed attempt.
     */
    private final Action2<String, Transition<State, Trigger>> ON_DISCONNECTED_ACTION =
            new Action2<String, Transition<State, Trigger>>() {

                @Override
                public void doIt(String param, Transition<State, Trigger> transition) {
                    mReconnectHandler.removeCallbacks(mReconnectRunnable);
                    mReconnectHandler.postDelayed(mReconnectRunnable, RECONNECT_PERIODICITY);
                    notifyStateChanged(transition, param);
                }
            };

    /**
     * Also passed to the constructor, which assigns it before building the state machine because
     * the initial state is computed from it.
     */
    @Inject
    private CyneniaAccountData mAccountData;

    @Inject
    private ICyneniaAsyncRemoteService mAsyncService;

    @Inject
    private ICyneniaSyncRemoteService mSyncService;

    @Inject
    private ISipCallManager mSipCallManager;

    @Inject
    private CyneniaLADCallManager mLadCallManager;

    @Inject
    private IXmpp mXmpp;

    @Inject
    private CyneniaConnectivity mConnectivity;

    @Inject
    private CyneniaContactsSync mContactsSync;

    @Inject
    private CyneniaSipDataProvider mSipDataProvider;

    @Inject
    private CyneniaXmppDataProvider mXmppDataProvider;

    @Inject
    private CyneniaApplicationSettings mAppSettings;

    @Inject
    private CyneniaCallHistorySync mCallHistorySync;

    @Inject
    private CyneniaSmsHistorySync mSmsHistorySync;

    @Inject
    private AccountStatusProvider mAccountStatusProvider;

    @Inject
    private PermissionHelper mPermissionHelper;

    @Inject
    private Context mContext;

    /**
     * Guice injects this private constructor. No entry action runs for the initial state, so
     * listeners get no notification for it.
     */
    @Inject
    private CyneniaAccountManager(Context context, CyneniaAccountData accountData) {
        mAccountData = accountData;

        // mAccountData must be assigned above this line, since isLoggedOut reads it. For example,
        // saved data with the logged-out flag clear gives NotVerified, from which only OnLogin and
        // OnReset are permitted. Empty data, or a set logged-out flag, gives NoAccount.
        State initialState = !mAccountData.isEmpty() && !isLoggedOut() ? State.NotVerified
				: State.NoAccount;
		mStateMachine = new StateMachine<State, Trigger>(initialState,
				getStateMachineConfiguration());

        // Watches every contact change, descendants of the contacts URI included, and delivers it
        // on the main looper.
        context.getContentResolver().registerContentObserver(
                                                             ContactsContract.Contacts.CONTENT_URI,
                                                             true,
                                                             new ContentObserver(new Handler(
                                                                     Looper.getMainLooper())) {

                                                                 @Override
                                                                 public void onChange(
                                                                         boolean selfChange) {
                                                                     // A forced delta sync happens only in one of
                                                                     // LoggedIn's substates; changes during login, logout
                                                                     // or Disconnected are ignored.
                                                                     if (isInState(State.LoggedIn))
                                                                         mContactsSync
                                                                                 .scheduleDeltaSyncForce();
                                                                 }
                                                             });
    }

    @Override
    public void init() {

    }
    
    @Override
    public void deinit() {

    }

    /**
     * The work moves to a new thread so the caller is not blocked on the state machine lock, which
     * loadAccountStatus may hold for a whole server call.
     */
    @Override
    public void onNetworkConnectivityChanged(final Connectivity.NetworkType networkType) {
        new Thread(new Runnable() {

            public void run() {
                synchronized (mStateMachine) {

                    // With a usable and allowed network, any pending delayed reconnect is dropped
                    // and a reconnect is tried now; tryToReconnect itself acts only from
                    // Disconnected. Otherwise only a LoggedIn substate drops to Disconnected, and
                    // entering Disconnected schedules the delayed reconnect.
                    if (networkType.isNetworkAvailable() && mConnectivity.isAllowedNetworkType()) {
                        mReconnectHandler.removeCallbacks(mReconnectRunnable);
                        tryToReconnect();
                    } else if (isInState(State.LoggedIn)) {
                        fireTrigger(Trigger.OnConnectionFailure);
                    }
                }
            }
        }).start();
    }

	/**
	 * Stored account data is cleared first, then the machine returns to NoAccount. The state check
	 * is needed because NoAccount is the only state with no OnReset permission.
	 */
	public void reset() {
		mAccountData.reset();
		if (!isInState(State.NoAccount)) {
			fireTrigger(Trigger.OnReset);
		}
	}

	public void addAccountStateChangeListener(IAccountStateChangeListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void removeAccountStateChangeListener(
			IAccountStateChangeListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	/**
	 * Calls each listener with the transition's source, its destination and the trigger's message.
	 * This runs inside entry actions, so listeners are called on whichever thread fired the
	 * trigger, with both the state machine lock and the listener-set lock held. An exception from
	 * one listener is logged and does not stop the rest.
	 */
	public void notifyStateChanged(Transition<State, Trigger> transition,
			String message) {
		synchronized (mListeners) {
			for (IAccountStateChangeListener listener : mListeners) {
				try {
					listener.onAccountStateChanged(transition.getSource(),
							transition.getDestination(), message);
				} catch (Exception e) {
                    PtLog.wtf(TAG, e);
				}
			}
		}
	}

	/**
	 * Delegates to the account data. These listeners are kept there, apart from the state
	 * listeners in mListeners.
	 */
	public void addAccountDataChangeListener(
			CyneniaAccountData.IAccountDataChangeListener listener) {
		mAccountData.addDataChangeListener(listener);
	}

	public void removeAccountDataChangeListener(
			CyneniaAccountData.IAccountDataChangeListener listener) {
		mAccountData.removeDataChangeListener(listener);
	}

	public String getUsername() {
		return mAccountData.getUsername();
	}

	public String getPassword() {
		return mAccountData.getPassword();
	}

	public String getLocalPhoneNumber() {
		return mAccountData.getLocalPhoneNumber();
	}

	public void setLocalPhoneNumber(String localPhoneNumber) {
		mAccountData.setLocalPhoneNumber(localPhoneNumber);
	}

	public boolean hasLocalPhoneNumber() {
		return Strings.hasContent(mAccountData.getLocalPhoneNumber());
	}

	public boolean isLoggedOut() {
		return mAccountData.isLoggedOut();
	}

    public boolean isRestrictedMode() {
        return isInState(State.RestrictedMode);
    }

    /**
     * True only in RestrictedMode while the loaded status is AwaitingPublicNumberAllocation. In
     * any other state the status is not consulted.
     */
    public boolean needAddVumbers() {
        return isRestrictedMode()
               && mAccountStatusProvider.getAccountStatus() == AccountStatusProvider.AccountStatus.AwaitingPublicNumberAllocation;
    }

    /**
     * True only in RestrictedMode with the status either awaiting or failing an app-store
     * subscription.
     */
    public boolean needToSubscribe() {
        AccountStatusProvider.AccountStatus status = mAccountStatusProvider.getAccountStatus();
        return isRestrictedMode()
                && (status == AccountStatusProvider.AccountStatus.AwaitingAppStoreSubscription || status == AccountStatusProvider.AccountStatus.FailedAppStoreSubscription);
    }

	public CyneniaSipDataProvider getSipDataProvider() {
		return mSipDataProvider;
	}

	/**
	 * The cast requires the provider's data to be a CyneniaSipAccountData.
	 */
	public Set<CyneniaInfo> getVumbers() {
        return ((CyneniaSipAccountData) mSipDataProvider.getData()).getVumbers();
    }

    /**
     * Same cast requirement as getVumbers: the SIP provider's data must be a
     * CyneniaSipAccountData.
     */
    public Set<CyneniaInfo> getSmsCapableVumbers() {
        return ((CyneniaSipAccountData) mSipDataProvider.getData()).getSmsCapableVumbers();
    }

	/**
	 * True only when the SIP data is Initialized and holds at least one cynenia.
	 */
	public boolean canSelectCynenia() {
        return mSipDataProvider.getCurrentState() == SipAccountDataProvider.State.Initialized ? ((CyneniaSipAccountData) mSipDataProvider
                .getData()).getVumbers().isEmpty() == false : false;
    }

	@Nullable
	public String getActiveCyneniaAlias() {
		return mAccountData.getActiveCyneniaAlias();
	}

	public void setActiveCynenia(String activeCynenia) {
		mAccountData.setActiveCyneniaAlias(activeCynenia);
	}

	public boolean hasActiveCynenia() {
		return mAccountData.hasActiveCynenia();
	}

	/**
	 * Matches by suffix, so "+15551234567" counts as a cynenia when some caller ID number is
	 * "5551234567". A null input is never a cynenia.
	 */
	public boolean isCynenia(@Nullable String suspectedNumber) {
	    if (suspectedNumber != null) {
	        for (CyneniaInfo vi : getVumbers()) {
	            String callerIdNumber = vi.getCallerIdNumber();
	            if (suspectedNumber.endsWith(callerIdNumber)) {
	                return true;
	            }
	        }
	    }
	    return false;
	}

	public State getCurrentState() {
		return mStateMachine.getState();
	}

	public boolean isInState(State state) {
		return mStateMachine.isInState(state);
	}

    /**
     * Resolves the active alias to its cynenia and returns that caller ID number. When the alias
     * is null or matches no cynenia, the SIP data's caller ID name is returned instead.
     */
    public String getActiveCallerNumber() {
        String activeCyneniaAlias = getActiveCyneniaAlias();
        CyneniaInfo selectedCynenia = mSipDataProvider.getData().getCyneniaForAlias(activeCyneniaAlias);
        return selectedCynenia != null ? selectedCynenia.getCallerIdNumber() : mSipDataProvider.getData()
                                                                                             .getCallerIdName();
    }

    /**
     * OnCreateAccount is permitted only from NoAccount and AccountVerificationFailed. From other
     * states the trigger is unhandled, and fireTrigger rethrows the failure as
     * StateMachineException before any request is sent. The result arrives asynchronously, so this
     * returns while still in CreatingAccount. Success leaves the machine in NotVerified without
     * logging in.
     */
    public void createAccount(final String username, final String password, String email, String countryCode, final String cynenia, final String localPhoneNumber) {
        synchronized (mStateMachine) {
            // do not create the same account
            if (!isInState(State.CreatingAccount)) {
                fireTrigger(Trigger.OnCreateAccount, null);

                // These client parameters come from the same generator that supplies login's
                // device info.
                String params = CyneniaAppInfo.getInstance().generateParamsString();

                mAsyncService.createAccount(username, password, email, countryCode, params,
                                            new IAsyncRemoteService.IRemoteServiceCallback<EmptyResult>() {

                                                @Override
                                                public void onRequestCompleted(EmptyResult result) {
                                                    // The transition runs before the credentials are
                                                    // saved, so listeners that observe NotVerified may
                                                    // still read the previous username.
                                                    fireTrigger(Trigger.OnCreateAccountSuccess, null);
                                                    // set credentials if success
                                                    mAccountData.setIsLoggedOut(false);
                                                    mAccountData.setCredentials(username, password);
                                                    // keep this phone which user entered during Create Account
                                                    // it should be later used as parameter for allocation call
                                                    mAccountData.setDeferredCynenia(cynenia);
                                                    setLocalPhoneNumber(localPhoneNumber);
                                                }

                                                @Override
                                                public void onRemoteServiceException(
                                                        RemoteServiceException exception) {
                                                    PtLog.error(TAG, exception);
                                                    // The server's result message becomes the data
                                                    // listeners receive on entering NoAccount.
                                                    fireTrigger(Trigger.OnCreateAccountFailed,
                                                                exception.getResultMessage());
                                                }

                                                @Override
                                                public void onThrowable(Throwable t) {
                                                    PtLog.error(TAG, t);
                                                    fireTrigger(Trigger.OnCreateAccountFailed,
                                                                t.getMessage());
                                                }
                                            });
            }
        }
    }

    /**
     * Logs in with the stored credentials unless the machine is already in a LoggedIn substate.
     * OnLogin is permitted only from NoAccount, NotVerified and AccountVerificationFailed. Calling
     * this from Disconnected, StopServices or LoggingOut makes fireTrigger throw.
     */
    public void loginWithSavedCredentials() {
		synchronized (mStateMachine) {

			if (!isInState(State.LoggedIn)) {

				// Missing permissions lead to logout() instead of a login attempt. If OnLogout is
				// not permitted in the current state, logout() only sets the logged-out flag.
				if (!mPermissionHelper.checkPermissions(mContext)) {
					Toast.makeText(mContext, "Permissions denied", Toast.LENGTH_SHORT).show();
					logout();
				} else {
					String userName = getUsername();
					String password = getPassword();

					// An empty password leaves the state unchanged and sends no request. This is
					// the case after an INCORRECT_CREDENTIALS failure has cleared the password.
					if (Strings.isEmpty(password)) {
						// there is no password stored for current cynenia
						// do not login
					} else {
						// The empty string is the message listeners receive on entering LoggingIn.
						fireTrigger(Trigger.OnLogin, "");

						String deviceInfo = CyneniaAppInfo.getInstance()
								.generateParamsString();

						mAsyncService.login(userName, password, deviceInfo,
								new IAsyncRemoteService.IRemoteServiceCallback<LoginResult>() {

									@Override
									public void onRequestCompleted(
											LoginResult result) {
										// Login actions are applied before OnLoginSuccess. This
										// way the deferred cynenia is allocated and config
										// timestamps are reset before status and config loading
										// start.
										processLoginResult(result);

										// Enters GettingAccountStatus, whose entry action starts
										// the syncs and the status query.
										fireTrigger(Trigger.OnLoginSuccess,null);

										// Without an allowed network type go straight to the disconnected state
										if (!mConnectivity.isAllowedNetworkType()) {
											fireTrigger(Trigger.OnConnectionFailure);
										}
									}

                                    @Override
                                    public void onRemoteServiceException(RemoteServiceException ex) {

                                        // Clearing the stored password stops later
                                        // loginWithSavedCredentials calls from retrying rejected
                                        // credentials; a new login(username, password) call is
                                        // needed.
                                        if ("INCORRECT_CREDENTIALS".equals(ex.getResultCode())) {
                                            mAccountData.resetPassword();
                                        }
                                        // The server's message becomes the data that
                                        // AccountVerificationFailed's listeners receive.
                                        fireTrigger(Trigger.OnLoginFailed, ex.getResultMessage());
                                    }

                                    @Override
                                    public void onThrowable(Throwable t) {
                                        fireTrigger(Trigger.OnLoginFailed, t.getMessage());
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * The logged-out flag is cleared before logging in. Otherwise the entry actions of the
     * logged-in states would see it and fire OnLogout at once. The credentials are stored even if
     * the login then fails or is skipped.
     */
    public void login(@NotNull String username, @NotNull String password) {
        synchronized (mStateMachine) {

            mAccountData.setIsLoggedOut(false);
            mAccountData.setCredentials(username, password);

            loginWithSavedCredentials();
        }
    }

    /**
     * The flag is set before the lock is taken, whether or not OnLogout is permitted now. For
     * example, during LoggingIn the trigger is not permitted, but once login succeeds the
     * GettingAccountStatus entry action sees the flag and fires OnLogout.
     */
    public void logout() {
        mAccountData.setIsLoggedOut(true);

        synchronized (mStateMachine) {
            if (mStateMachine.canFire(Trigger.OnLogout)) {
                fireTrigger(Trigger.OnLogout);
            }

        }
    }

    /**
     * Both provider timestamps are reset first, the same step processLoginResult takes when the
     * server reports changed SIP or messaging config. RestrictedMode re-checks the status
     * directly. Ready first stops SIP and XMPP through StopServices, whose entry action then
     * re-checks. Any other state only logs a warning.
     */
    public void restart() {
        synchronized (mStateMachine) {
            State currentState = mStateMachine.getState();

            mSipDataProvider.resetTimestamp();
            mXmppDataProvider.resetTimestamp();

            switch (currentState) {
                case RestrictedMode:
                    forceRefreshAccountStatus();
                    break;

                case Ready:
                    fireTrigger(Trigger.OnResetClient, null);
                    break;

                default:
                    PtLog.warnf(TAG, "Attempt to restart in inappropriate state: %s", currentState);
                    break;
            }
        }
    }

    /**
     * The state machine lock is held for the reload call, so no transition can run until the call
     * returns.
     */
    public void forceRefreshSipData() {
        synchronized (mStateMachine) {
            mSipDataProvider.forceReloadFromServer();
        }
    }

    /**
     * Permitted only from RestrictedMode, Ready and StopServices. Anywhere else, fireTrigger
     * throws StateMachineException.
     */
    public void forceRefreshAccountStatus() {
        synchronized (mStateMachine) {
            fireTrigger(Trigger.OnVerifyAccountStatus);
        }
    }

    /**
     * Acts only in Disconnected with an allowed network type and does nothing elsewhere. It is
     * called from the delayed runnable and on connectivity changes.
     */
    public void tryToReconnect() {
        synchronized (mStateMachine) {
            if (isInState(State.Disconnected) && mConnectivity.isAllowedNetworkType()) {
                fireTrigger(Trigger.OnConnectionAlive);
            }
        }
    }
    
    /**
     * Runs on the thread started by the GettingAccountStatus entry action. It holds the state
     * machine lock for the whole server call, so other triggers wait until the status arrives or
     * fails.
     */
    private void loadAccountStatus() {
        synchronized (mStateMachine) {
            mAccountStatusProvider.setUsername(mAccountData.getUsername());
            try {
                mAccountStatusProvider.loadStatusFromServer();
                // The state is checked again because the machine may have left
                // GettingAccountStatus, for example through a logout, before this method got the
                // lock; such a late result is only logged. An Active status leads to
                // LoadingConfigData, and any other status leads to RestrictedMode.
                if (mStateMachine.isInState(State.GettingAccountStatus)) {
                    fireTrigger(mAccountStatusProvider.getAccountStatus() == AccountStatusProvider.AccountStatus.Active
                            ? Trigger.OnAccountActive : Trigger.OnAccountInactive);
                }
                else {
                    PtLog.warn(TAG, "Account status received when state machine is in state: "
                                    + mStateMachine.getState());
                }
            }
            catch (RemoteServiceException e) {
                PtLog.wtf(TAG, e);
                // Incorrect credentials fire OnIncorrectCredentials whenever the state permits it.
                // Other failures go to Disconnected only from GettingAccountStatus, and entering
                // Disconnected schedules a reconnect.
                if (RemoteServiceConst.isIncorrectCredentialsException(e)) {
                    if (mStateMachine.canFire(Trigger.OnIncorrectCredentials)) {
                        fireTrigger(Trigger.OnIncorrectCredentials);
                    }
                }
                else {
                    if (mStateMachine.isInState(State.GettingAccountStatus)) {
                        fireTrigger(Trigger.OnConnectionFailure, e.getResultMessage());
                    }
                    else {
                    PtLog.warn(TAG, "Account status receiving failed when state machine is in state: "
                            + mStateMachine.getState());
                    }
                }                
            }
            catch (Exception e) {
            PtLog.wtf(TAG, e);
            if (mStateMachine.isInState(State.GettingAccountStatus)) {
                    fireTrigger(Trigger.OnConnectionFailure, e.getMessage());
            }
            else {
                PtLog.warn(TAG, "Account status receiving failed when state machine is in state: "
                        + mStateMachine.getState());
            }
        }
    }

    }
    
    /**
     * Runs SIP config loading as a single-step SequentialStepsProcessor2. Its listener fires the
     * outcome trigger only if that trigger is still permitted, so a result arriving after the
     * machine has moved on, for example to LoggingOut, is dropped. A failure fires
     * OnConnectionFailure, which from LoadingConfigData leads to Disconnected and a scheduled
     * reconnect.
     */
    private void loadConfigs(@NotNull final String username) {
        final SequentialStepsProcessor2 processor = new SequentialStepsProcessor2(
                new LoadSipConfigTask(username));

        processor.addListener(new SequentialStepsProcessor2.IExecutionStateListener() {
            
            @Override
            public void onExecutionCompleted() {
                if (mStateMachine.canFire(Trigger.OnLoadConfigDataSuccess)) {
                    fireTrigger(Trigger.OnLoadConfigDataSuccess, null);
                }

                unregisterListener();
            }

            @Override
            public void onExecutionFailed(Exception reason) {
                if (mStateMachine.canFire(Trigger.OnConnectionFailure)) {
                    fireTrigger(Trigger.OnConnectionFailure, reason.getMessage());
                }

                unregisterListener();
            }

            private void unregisterListener() {
                // Removes this listener from the processor once execution has finished
                final SequentialStepsProcessor2.IExecutionStateListener listener = this;
                // doInBackground is called directly rather than through execute, so the removal
                // runs synchronously on the thread that delivered the callback.
                new AsyncTask<Void, Void, Void>() {
                    
                    protected Void doInBackground(Void... params) {
                        processor.removeListener(listener);
                        return null;
                    }
                }.doInBackground();
            }
        });

        processor.start();
    }

    /**
     * Called before OnLoginSuccess. Action codes other than the three handled here are ignored.
     * For example, an action keyed sip_config_changed resets only the SIP provider's timestamp.
     */
    private void processLoginResult(LoginResult loginResult) {
        allocateDeferredCynenia();

        Map<String, LoginAction> actions = loginResult.getActions();

        for (Map.Entry<String, LoginAction> entry : actions.entrySet()) {
            String actionCode = entry.getKey();
            LoginAction action = entry.getValue();

            // The action's value becomes the local access DID; the logout entry action clears it
            // again.
            if ("local_access_did".equals(actionCode)) {
                mLadCallManager.setLocalAccessDid(action.getValue());
            } else if ("sip_config_changed".equals(actionCode)) {
                // server reports SIP config may have changed
                mSipDataProvider.resetTimestamp();
            } else if ("messaging_config_changed".equals(actionCode)) {
                // server reports Xmpp config may have changed
                mXmppDataProvider.resetTimestamp();
            }
        }
    }

    /**
     * The deferred cynenia is cleared even when allocation throws, so a failed allocation is not
     * retried at a later login.
     */
    private void allocateDeferredCynenia() {
        // In this class a value is stored only by createAccount's success path, so this acts on
        // the first login after an account is created. The number is normalized before the
        // synchronous server call.
        String deferredCynenia = mAccountData.getDeferredCynenia();
        if (deferredCynenia != null) {
            try {
                mSyncService.allocateCynenia(Utils.normalizePhoneNumber(deferredCynenia));
            } catch (Exception e) {
                PtLog.wtf(TAG, e);
            }
            mAccountData.setDeferredCynenia(null);
        }
    }

    /**
     * With no vumbers the alias is cleared. Otherwise an existing alias is kept as it is, and only
     * a missing one is replaced by the first cynenia in the set's iteration order.
     */
    private void guessAndSpecifyActiveCynenia() {
        Set<CyneniaInfo> accountVumbers = ((CyneniaSipAccountData) mSipDataProvider.getData())
                .getVumbers();
        if (accountVumbers.isEmpty()) {
            mAccountData.setActiveCyneniaAlias(null);
        } else if (!mAccountData.hasActiveCynenia()) {
            CyneniaInfo activeCynenia = accountVumbers.iterator().next();
            mAccountData.setActiveCyneniaAlias(activeCynenia.getCallerIdNumber());
        }
    }

    /**
     * Builds the transitions listed in State. Entry actions are attached per trigger with
     * onEntryFrom, so every new permit needs a matching onEntryFrom for its target to notify
     * listeners. The String parameter type given here must match the one fireTrigger uses.
     */
    private StateMachineConfig<State, Trigger> getStateMachineConfiguration() {
        StateMachineConfig<State, Trigger> stateMachineConfig = new StateMachineConfig<State, Trigger>();

        stateMachineConfig.configure(State.NotLoggedIn);

        stateMachineConfig.configure(State.NoAccount)
                .substateOf(State.NotLoggedIn)
                .permit(Trigger.OnCreateAccount, State.CreatingAccount)
                .permit(Trigger.OnLogin, State.LoggingIn)
                .onEntryFrom(createTriggerWithParams(Trigger.OnLoggedOut),
                             SIMPLE_STATE_CHANGE_NOTIFIER, String.class)
                .onEntryFrom(createTriggerWithParams(Trigger.OnCreateAccountFailed),
                             SIMPLE_STATE_CHANGE_NOTIFIER, String.class)
                .onEntryFrom(createTriggerWithParams(Trigger.OnReset), SIMPLE_STATE_CHANGE_NOTIFIER, String.class);

        stateMachineConfig.configure(State.CreatingAccount)
                .substateOf(State.NotLoggedIn)
                .permit(Trigger.OnCreateAccountFailed, State.NoAccount)
                .permit(Trigger.OnCreateAccountSuccess, State.NotVerified)
                .onEntryFrom(createTriggerWithParams(Trigger.OnCreateAccount),
                             SIMPLE_STATE_CHANGE_NOTIFIER, String.class);

        stateMachineConfig.configure(State.AccountVerificationFailed)
                .substateOf(State.NotLoggedIn)
                .permit(Trigger.OnLogin, State.LoggingIn)
                .permit(Trigger.OnCreateAccount, State.CreatingAccount)
                .onEntryFrom(createTriggerWithParams(Trigger.OnLoginFailed),
                             SIMPLE_STATE_CHANGE_NOTIFIER, String.class)
                .onEntryFrom(createTriggerWithParams(Trigger.OnVerifyAccountStatus),
                             SIMPLE_STATE_CHANGE_NOTIFIER, String.class)
                .onEntryFrom(createTriggerWithParams(Trigger.OnIncorrectCredentials),
                             SIMPLE_STATE_CHANGE_NOTIFIER, String.class);

        stateMachineConfig.configure(State.NotVerified)
                .substateOf(State.NotLoggedIn)
                .permit(Trigger.OnLogin, State.LoggingIn)
                .onEntryFrom(createTriggerWithParams(Trigger.OnCreateAccountSuccess),
                             SIMPLE_STATE_CHANGE_NOTIFIER, String.class);

        stateMachineConfig.configure(State.LoggingIn)
                .substateOf(State.NotLoggedIn)
                .permit(Trigger.OnLoginFailed, State.AccountVerificationFailed)
                .permit(Trigger.OnLoginSuccess, State.GettingAccountStatus)
                .onEntryFrom(createTriggerWithParams(Trigger.OnLogin), SIMPLE_STATE_CHANGE_NOTIFIER, String.class);

        // GettingAccountStatus, LoadingConfigData, Ready and RestrictedMode inherit these two
        // permissions, so logout and connection failure work from any of them.
        stateMachineConfig.configure(State.LoggedIn)
                .permit(Trigger.OnLogout, State.LoggingOut)
                .permit(Trigger.OnConnectionFailure, State.Disconnected);

        stateMachineConfig.configure(State.GettingAccountStatus)
                .substateOf(State.LoggedIn)
                .permit(Trigger.OnAccountActive, State.LoadingConfigData)
                .permit(Trigger.OnAccountInactive, State.RestrictedMode)
                .permit(Trigger.OnIncorrectCredentials, State.AccountVerificationFailed)
                .onEntryFrom(createTriggerWithParams(Trigger.OnLoginSuccess),
                             ON_VERIFY_ACCOUNT_STATUS_ACTION, String.class)
                .onEntryFrom(createTriggerWithParams(Trigger.OnConnectionAlive),
                             ON_VERIFY_ACCOUNT_STATUS_ACTION, String.class)
                .onEntryFrom(createTriggerWithParams(Trigger.OnVerifyAccountStatus),
                             ON_VERIFY_ACCOUNT_STATUS_ACTION, String.class);

        stateMachineConfig.configure(State.RestrictedMode)
                .substateOf(State.LoggedIn)
                .permit(Trigger.OnVerifyAccountStatus, State.GettingAccountStatus)
                .onEntryFrom(createTriggerWithParams(Trigger.OnAccountInactive),
                             ON_RESTRICTED_MODE_ACTION, String.class);

        stateMachineConfig.configure(State.LoadingConfigData)
                .substateOf(State.LoggedIn)
                .permit(Trigger.OnLoadConfigDataSuccess, State.Ready)
                .onEntryFrom(createTriggerWithParams(Trigger.OnAccountActive),
                             GETTING_CONFIGS_ACTION, String.class);

        stateMachineConfig.configure(State.Ready)
                .substateOf(State.LoggedIn)
                .permit(Trigger.OnVerifyAccountStatus, State.GettingAccountStatus)
                .permit(Trigger.OnResetClient, State.StopServices)
                .onEntryFrom(createTriggerWithParams(Trigger.OnLoadConfigDataSuccess),
                             ON_READY_ACTION, String.class);

        // Not a LoggedIn substate, so neither OnLogout nor OnConnectionFailure is permitted here.
        // Its entry action leaves at once via OnVerifyAccountStatus.
        stateMachineConfig.configure(State.StopServices)
                .permit(Trigger.OnVerifyAccountStatus, State.GettingAccountStatus)
                .onEntryFrom(createTriggerWithParams(Trigger.OnResetClient), ON_STOP_SERVICES_ACTION, String.class);

        stateMachineConfig.configure(State.LoggingOut)
                .permit(Trigger.OnLoggedOut, State.NoAccount)
                .onEntryFrom(createTriggerWithParams(Trigger.OnLogout), ON_LOGOUT_ACTION, String.class);

        // Outside LoggedIn, so it permits OnLogout on its own. A network loss here fires nothing
        // further, because isInState(LoggedIn) is false.
        stateMachineConfig.configure(State.Disconnected)
                .permit(Trigger.OnConnectionAlive, State.GettingAccountStatus)
                .permit(Trigger.OnLogout, State.LoggingOut)
                .onEntryFrom(createTriggerWithParams(Trigger.OnConnectionFailure),
                             ON_DISCONNECTED_ACTION, String.class);

        // Every state except NoAccount, superstates included, permits OnReset. NoAccount has no
        // such permission, which is why reset() checks the state before firing.
        for (State state : State.values()) {
            if (state != State.NoAccount) {
                stateMachineConfig.configure(state).permit(Trigger.OnReset, State.NoAccount);
            }
        }

        return stateMachineConfig;
    }

    /**
     * Fires with null data, so listeners receive null as the message.
     */
    private void fireTrigger(Trigger trigger) throws StateMachineException {
        fireTrigger(trigger, null);
    }

    /**
     * A trigger that is not permitted is logged but still fired, leaving the library to reject it.
     * Any exception, including one thrown from an entry action, is rethrown as
     * StateMachineException, so callers see a single exception type.
     */
    private void fireTrigger(Trigger trigger, String data) throws StateMachineException {
        synchronized (mStateMachine) {
            try {
                PtLog.infof(TAG, "Firing trigger '%s'", trigger);

                if (!mStateMachine.canFire(trigger)) {
                    PtLog.errorf(TAG, "%s trigger is not permitted in state %s", trigger,
                                 mStateMachine.getState());
                }

                // The plain trigger is wrapped with String as its parameter type to match each
                // onEntryFrom registration, so the data reaches the entry action.
                mStateMachine.fire(new TriggerWithParameters1<String, State, Trigger>(trigger,
                                                                                      String.class),
                                   data);
            } catch (Exception exx) {
                throw new StateMachineException(exx);
            }
        }
    }

    /**
     * Used while building the configuration. A failure is logged and rethrown as
     * StateMachineException, so the constructor fails instead of building the machine.
     */
    private static TriggerWithParameters1<String, State, Trigger> createTriggerWithParams(
            Trigger baseTrigger) {
        try {
            return new TriggerWithParameters1<String, State, Trigger>(baseTrigger, String.class);
        } catch (Exception e) {
            PtLog.wtf(TAG, e);
            throw new StateMachineException(e);
        }
    }

    /**
     * Implementations should not block, because the callback runs with the state machine lock
     * held. The data is the trigger's message and may be null or empty.
     */
    public interface IAccountStateChangeListener {

        void onAccountStateChanged(State from, State to, String data);
    }

    /**
     * The only step of loadConfigs. It captures the username when created, so a later change to
     * the stored credentials does not affect a load already under way.
     */
    private class LoadSipConfigTask implements SequentialStepsProcessor2.ITask {
        private String mUsername;

        LoadSipConfigTask(String username) {
            mUsername = username;
        }

        public void execute() {
            mSipDataProvider.load(mUsername);
        }
    }

}
