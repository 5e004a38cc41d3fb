// Stand-in for the outside component library's XmppsEventListener: the handlers com.obririo.voip.xmpp.XmppAdapter implements.
package elvovo;

public interface XmppsEventListener extends java.util.EventListener {
  void messageIn(XmppsMessageInEvent e);
  void IQ(XmppsIQEvent e);
  void PITrail(XmppsPITrailEvent e);
  void buddyUpdate(XmppsBuddyUpdateEvent e);
  void connected(XmppsConnectedEvent e);
  void connectionStatus(XmppsConnectionStatusEvent e);
  void disconnected(XmppsDisconnectedEvent e);
  void error(XmppsErrorEvent e);
  void presence(XmppsPresenceEvent e);
  void subscriptionRequest(XmppsSubscriptionRequestEvent e);
  void sync(XmppsSyncEvent e);
  void transfer(XmppsTransferEvent e);
  void startTransfer(XmppsStartTransferEvent e);
  void endTransfer(XmppsEndTransferEvent e);
  void SSLStatus(XmppsSSLStatusEvent e);
  void SSLServerAuthentication(XmppsSSLServerAuthenticationEvent e);
  void readyToSend(XmppsReadyToSendEvent e);
}
