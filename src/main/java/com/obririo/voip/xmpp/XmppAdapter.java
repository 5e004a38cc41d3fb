/*
 * Wraps one Xmpps client object for the command processor thread. The constructor registers a
 * listener that forwards incoming messages, ping IQs and disconnects to the IAppAccessor, and
 * ignores every other event. connect reads the current MessagingConfiguration from that accessor,
 * applies the server, port, domains, auth methods, compression and cipher suites, connects, sets
 * presence and reports the result back to it. connect, disconnect and sendMessage catch every
 * Throwable and report it through an accessor callback instead of throwing, so the thread calling
 * them keeps running.
 */
package com.obririo.voip.xmpp;

import com.obririo.voip.utils.XmlUtils;
import com.obririo.voip.utils.logging.PtLog;

import elvovo.Xmpps;
import elvovo.XmppsBuddyUpdateEvent;
import elvovo.XmppsConnectedEvent;
import elvovo.XmppsConnectionStatusEvent;
import elvovo.XmppsDisconnectedEvent;
import elvovo.XmppsEndTransferEvent;
import elvovo.XmppsErrorEvent;
import elvovo.XmppsEventListener;
import elvovo.XmppsIQEvent;
import elvovo.XmppsMessageInEvent;
import elvovo.XmppsPITrailEvent;
import elvovo.XmppsPresenceEvent;
import elvovo.XmppsReadyToSendEvent;
import elvovo.XmppsSSLServerAuthenticationEvent;
import elvovo.XmppsSSLStatusEvent;
import elvovo.XmppsStartTransferEvent;
import elvovo.XmppsSubscriptionRequestEvent;
import elvovo.XmppsSyncEvent;
import elvovo.XmppsTransferEvent;

import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Element;

class XmppAdapter {
    private static final String TAG = XmppAdapter.class.getSimpleName();
    private static final String JABBER_DEFAULT_STATUS = "I am here...";

    /**
     * Serializes connect and disconnect against each other; sendMessage and isConnected do not
     * take it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private Xmpps jabber = new Xmpps();
    /**
     * The single sink for every callback this adapter raises, fetched once when the adapter is
     * created.
     */
    private IAppAccessor app = AppAccessories.getInstance().getAccessor();

    XmppAdapter() {
        try {
            jabber.addXmppsEventListener(new XmppsEventListener() {

                @Override
                public void messageIn(XmppsMessageInEvent xmi) {
                    // Sender, text and the extra data field are passed on exactly as the event
                    // delivers them.
                    app.onMessageReceived(xmi.from, xmi.messageText, xmi.other);
                }

                @Override
                public void IQ(XmppsIQEvent iqEvent) {
                    try {
                        // The raw IQ XML is parsed, and only a child element named "ping" counts;
                        // it is reported with the local receive time in milliseconds. Any other IQ
                        // is dropped silently, and a parse failure is logged without its
                        // exception.
                        Element iq = XmlUtils.parseXml(iqEvent.iq);
                        Element pingSubEl = XmlUtils.getChildElement(iq, "ping");
                        if (pingSubEl != null) {
                            app.onPingReceived(System.currentTimeMillis());
                        }
                    } catch (Exception ignored) {
                        PtLog.warn(TAG, "Failed to parse iq message");
                    }
                }

                @Override
                public void PITrail(XmppsPITrailEvent piTrailEvent) {

                }

                @Override
                public void buddyUpdate(XmppsBuddyUpdateEvent buddyUpdateEvent) {

                }

                @Override
                public void connected(XmppsConnectedEvent connectedEvent) {

                }

                @Override
                public void connectionStatus(XmppsConnectionStatusEvent connectionStatusEvent) {

                }

                @Override
                public void disconnected(XmppsDisconnectedEvent disconnectedEvent) {
                    // Only the fact of the disconnect is forwarded; the event's contents are not
                    // read.
                    app.onXmppDisconnected();
                }

                @Override
                public void error(XmppsErrorEvent errorEvent) {

                }

                @Override
                public void presence(XmppsPresenceEvent presenceEvent) {

                }

                @Override
                public void subscriptionRequest(XmppsSubscriptionRequestEvent subscriptionRequestEvent) {

                }

                @Override
                public void sync(XmppsSyncEvent syncEvent) {

                }

                @Override
                public void transfer(XmppsTransferEvent xmppsTransferEvent) {

                }

                @Override
                public void startTransfer(XmppsStartTransferEvent xmppsStartTransferEvent) {

                }

                @Override
                public void endTransfer(XmppsEndTransferEvent xmppsEndTransferEvent) {

                }

                @Override
                public void SSLStatus(XmppsSSLStatusEvent xmppsSSLStatusEvent) {

                }

                @Override
                public void SSLServerAuthentication(XmppsSSLServerAuthenticationEvent xmppsSSLServerAuthenticationEvent) {
                    // The library's own certificate verdict is kept
                }

                @Override
                public void readyToSend(XmppsReadyToSendEvent xmppsReadyToSendEvent) {

                }
            });
            // If registering the listener or setting the license throws, the error is only logged,
            // so the constructor still returns an adapter.
            jabber.setRuntimeLicense(XmppConst.JABBER_RUNTIME_LICENSE);
        } catch (Exception ex) {
            PtLog.error(TAG, "Failed to create XmppAdapter", ex);
        }
    }

    void close() {

    }

    public void connect() {
        lock.lock();
        try {
            // An existing connection only triggers a warning; the code still reconfigures and
            // connects again.
            if (jabber.isConnected()) {
                PtLog.warn(TAG, "Attempt to reconnect xmpp, without previous explicit disconnect!");
            }

            // The configuration is read anew on every connect, so changes made since the previous
            // connect are picked up here.
            MessagingConfiguration mc = app.getMessagingConfiguration();
            String username = mc.getUserName();
            String password = mc.getPassword();
            PtLog.debugf(TAG, "Preparing connect to MessagingConfiguration: %s", mc.toString());
            // Start time for the elapsed-time log written after jabber.connect returns.
            final long startTime = System.currentTimeMillis();

            jabber.setAuthMethods(mc.getXmppAuthMethods());
            jabber.setIMServer(mc.getXmppIMServer());
            jabber.setIMPort(mc.getXmppIMPort());
            jabber.setAuthDomain(mc.getXmppAuthDomain());
            jabber.setServerDomain(mc.getXmppServerDomain());
            jabber.setUserDomain(mc.getXmppUserDomain());

            // Passes "UseCompression=true" or "UseCompression=false"; a null setting becomes
            // false.
            jabber.config(composeBooleanProperty("UseCompression", mc.getXmppUseCompression()));

            // A single name=value config string whose value is a comma-separated list of the
            // cipher suites the client is allowed to use.
            String ciphers = "SSLEnabledCipherSuites="
                    + "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,"
                    + "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,"
                    + "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,"
                    + "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,"
                    + "TLS_RSA_WITH_AES_128_CBC_SHA";
            jabber.config(ciphers);

            jabber.connect(username, password);
            PtLog.debug(TAG, String.format("xmpp connection established in %d ms", System.currentTimeMillis() - startTime));
            // Presence is set only after connect returns. A throw here also goes to the catch, so
            // onXmppConnected runs only when every earlier step succeeded.
            jabber.changePresence(1, JABBER_DEFAULT_STATUS);
            app.onXmppConnected();
        } catch (final Throwable e) {
            PtLog.error(TAG, "Failed to connect XMPP", e);
            app.onXmppConnectFailed(e);
        } finally {
            lock.unlock();
        }
    }

    public void disconnect() {
        lock.lock();
        try {
            jabber.disconnect();
        } catch (Throwable e) {
            PtLog.error(TAG, "Failed to disconnect XMPP", e);
            // The failure is reported to the accessor instead of being thrown to the processor
            // loop.
            app.onXmppDisconnectFailed(e);
        } finally {
            lock.unlock();
        }
    }

    public boolean isConnected() {
        return jabber != null && jabber.isConnected();
    }

    public void sendMessage(long messageId, String recipientId, String text, String otherData) {
        try {
            // Other data and HTML are cleared and the type is set before the new fields are filled
            // in. Otherwise values left on the client by a previous message could go out with this
            // one.
            jabber.setMessageOtherData("");
            jabber.setMessageHTML("");
            jabber.setMessageType(1);
            jabber.setMessageText(text);
            jabber.setMessageOtherData(otherData);
            jabber.sendMessage(recipientId);
            // Sent is reported only after sendMessage returns. Any throw reports failure under the
            // same messageId, so the caller can match either outcome to its message.
            app.onMessageSent(messageId);
        } catch (Throwable e) {
            PtLog.warn(TAG, "Failed to send message", e);
            app.onMessageSendFailed(messageId, e);
        }
    }

    /**
     * Builds "name=value" for jabber.config; for example ("UseCompression", null) gives
     * "UseCompression=false".
     */
    private String composeBooleanProperty(String name, Boolean value) {
        StringBuilder sb = new StringBuilder(name);
        sb.append("=");
        if (value != null) {
            sb.append(value.toString());
        } else {
            sb.append("false");
        }

        return sb.toString();
    }

}
