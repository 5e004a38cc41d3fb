// Stand-in for the outside component library's SoapsEventListener: the handlers elvovo.DefaultSoapsEventListener implements.
package elvovo;

public interface SoapsEventListener extends java.util.EventListener {
  void connected(SoapsConnectedEvent e);
  void connectionStatus(SoapsConnectionStatusEvent e);
  void disconnected(SoapsDisconnectedEvent e);
  void endTransfer(SoapsEndTransferEvent e);
  void error(SoapsErrorEvent e);
  void header(SoapsHeaderEvent e);
  void redirect(SoapsRedirectEvent e);
  void setCookie(SoapsSetCookieEvent e);
  void SSLServerAuthentication(SoapsSSLServerAuthenticationEvent e);
  void SSLStatus(SoapsSSLStatusEvent e);
  void startTransfer(SoapsStartTransferEvent e);
  void status(SoapsStatusEvent e);
  void transfer(SoapsTransferEvent e);
}
