/*
 * Gives static access to the app's main managers. Guice builds it once as a singleton during
 * CyneniaApp.load, and the constructor stores the new object in a static field. Guice then fills
 * the manager fields by field injection. reset clears the account, SIP and XMPP state.
 * kickUpStateMachine reads the account manager's state to decide whether to reconnect, log in or
 * do nothing.
 */
package com.cynenia.phone;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.xmpp.IXmpp;
import com.cynenia.phone.app.CyneniaLADCallManager;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.contacts.CyneniaContactsSync;
import com.cynenia.phone.history.CyneniaCallHistorySync;
import com.cynenia.phone.pjsip.ISipCallManager;
import com.cynenia.phone.utils.CyneniaConnectivity;

/**
 * Guice singleton exposed through static getters. The getters throw NullPointerException until the
 * injector has created it in CyneniaApp.load.
 */
@Singleton
public class Softphone {

    /**
     * Set by the constructor; if a second injector created another Softphone, the later one would
     * replace it here.
     */
    private static Softphone instance;

    @Inject private CyneniaAccountManager mAccountManager;
    @Inject private CyneniaConnectivity mConnectivity;
    @Inject private ISipCallManager mSipCallManager;
    @Inject private IXmpp mXmpp;
    @Inject private CyneniaLADCallManager mLadCallManager;

    @Inject private CyneniaContactsSync mContactsSync;
    @Inject private CyneniaCallHistorySync mHistorySync;

    @Inject
    private Softphone() {
        // Guice injects fields only after the constructor returns, so for a short time the stored
        // instance exists while its manager fields are still null.
        instance = this;
    }

    /**
     * Only the account, SIP and XMPP managers are reset; connectivity, the LAD call manager and
     * both sync objects keep their state.
     */
    public static void reset() {
        instance.mAccountManager.reset();
        instance.mSipCallManager.reset();
        instance.mXmpp.reset();
    }

    public static CyneniaAccountManager getAccountManager() {
        return instance.mAccountManager;
    }

    public static CyneniaConnectivity getCyneniaConnectivity() {
        return instance.mConnectivity;
    }

    public static ISipCallManager getSipCallManager() {
        return instance.mSipCallManager;
    }

    public static CyneniaLADCallManager getLadCallManager() {
        return instance.mLadCallManager;
    }

    public static IXmpp getXmpp() {
        return instance.mXmpp;
    }

    public static CyneniaContactsSync getContactsSync() {
        return instance.mContactsSync;
    }

    public static CyneniaCallHistorySync getCallHistorySync() {
        return instance.mHistorySync;
    }

    /** Workflow initiator, call this to kick-start app flow to the right initial state. */
    public static void kickUpStateMachine(){
        final CyneniaAccountManager accountManager = Softphone.getAccountManager();
        // try to connect in disconnected state
        if(accountManager.isInState(CyneniaAccountManager.State.Disconnected)) {
            // Disconnected is checked first, and the return means a reconnect and a login are
            // never started in the same call.
            accountManager.tryToReconnect();
            return;
        }
        // try to login in ready for login state
        if(accountManager.isInState(CyneniaAccountManager.State.NotVerified) && !accountManager.isLoggedOut()) {
            // A login is attempted only in NotVerified and only when the user has not logged out;
            // in any other state the method does nothing.
            accountManager.loginWithSavedCredentials();
            return;
        }
    }
}
