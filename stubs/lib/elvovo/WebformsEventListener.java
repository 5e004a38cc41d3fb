// Stand-in for the outside component library's WebformsEventListener: the handlers elvovo.DefaultWebformsEventListener implements.
package elvovo;

public interface WebformsEventListener extends java.util.EventListener {
  void connected(WebformsConnectedEvent e);
  void connectionStatus(WebformsConnectionStatusEvent e);
  void disconnected(WebformsDisconnectedEvent e);
  void endTransfer(WebformsEndTransferEvent e);
  void error(WebformsErrorEvent e);
  void header(WebformsHeaderEvent e);
  void redirect(WebformsRedirectEvent e);
  void setCookie(WebformsSetCookieEvent e);
  void SSLServerAuthentication(WebformsSSLServerAuthenticationEvent e);
  void SSLStatus(WebformsSSLStatusEvent e);
  void startTransfer(WebformsStartTransferEvent e);
  void status(WebformsStatusEvent e);
  void transfer(WebformsTransferEvent e);
}
