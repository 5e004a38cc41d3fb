/*
 * Contract for the XMPP service, which also extends Initializable. Callers start and stop it,
 * reset it, force a restart, send a message to an IM user id, and ask whether it is ready and
 * which State it is in. State listeners hear about moves between State values as stateless4j
 * transitions, each caused by one Trigger value. Event listeners receive incoming messages with
 * their sender and the delivery result of each message id.
 */
package com.obririo.voip.xmpp;

import com.github.oxo42.stateless4j.transitions.Transition;
import com.obririo.voip.Initializable;

public interface IXmpp extends Initializable {
    public enum State {
        Running,
        VerifyingConfig,
        Connecting,
        Connected,
        Disconnecting,
        Disconnected
    }

    public enum Trigger {
        StartXmpp,
        VerifyConfig,
        ConfigVerificationSuccess,
        ConfigVerificationFailed,
        ConnectingSuccess,
        OnDisconnected,
        DoConnect,
        StopXmpp
    }

    public interface IXmppStateListener {
        /**
         * Each transition carries the source state, the destination state and the trigger that
         * caused the move.
         */
        void onXmppStateChanged(Transition<IXmpp.State, IXmpp.Trigger> transition);
    }

    public interface IXmppEventListener {
        void onMessageReceived(String sender, IXmppMessage message);
        void onMessageDelivered(long messageId);
        void onMessageDeliveryFailed(long messageId);
    }

    void addXmppStateListener(IXmppStateListener callback);
    void removeXmppStateListener(IXmppStateListener callback);
    void addXmppEventListener(IXmppEventListener callback);
    void removeXmppEventListener(IXmppEventListener callback);
    void startXmpp();
    void stopXmpp();
    void reset();
	void sendMessage(String imUserId, IXmppMessage message);
    void forceRestartXmpp();
    boolean isReady();
    State getCurrentState();
}
