// Stand-in for the outside component library's AtomsEventListener: the handlers elvovo.DefaultAtomsEventListener implements.
package elvovo;

/**
 * Thirteen callbacks, one per event class, each returning nothing.
 */
public interface AtomsEventListener extends java.util.EventListener {
  void connected(AtomsConnectedEvent e);
  void connectionStatus(AtomsConnectionStatusEvent e);
  void disconnected(AtomsDisconnectedEvent e);
  void endTransfer(AtomsEndTransferEvent e);
  void error(AtomsErrorEvent e);
  void header(AtomsHeaderEvent e);
  void redirect(AtomsRedirectEvent e);
  void setCookie(AtomsSetCookieEvent e);
  void SSLServerAuthentication(AtomsSSLServerAuthenticationEvent e);
  void SSLStatus(AtomsSSLStatusEvent e);
  void startTransfer(AtomsStartTransferEvent e);
  void status(AtomsStatusEvent e);
  void transfer(AtomsTransferEvent e);
}
