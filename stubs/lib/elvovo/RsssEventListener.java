// Stand-in for the outside component library's RsssEventListener: the handlers elvovo.DefaultRsssEventListener implements.
package elvovo;

public interface RsssEventListener extends java.util.EventListener {
  void connected(RsssConnectedEvent e);
  void connectionStatus(RsssConnectionStatusEvent e);
  void disconnected(RsssDisconnectedEvent e);
  void endTransfer(RsssEndTransferEvent e);
  void error(RsssErrorEvent e);
  void header(RsssHeaderEvent e);
  void OPMLHeader(RsssOPMLHeaderEvent e);
  void OPMLOutline(RsssOPMLOutlineEvent e);
  void redirect(RsssRedirectEvent e);
  void setCookie(RsssSetCookieEvent e);
  void SSLServerAuthentication(RsssSSLServerAuthenticationEvent e);
  void SSLStatus(RsssSSLStatusEvent e);
  void startTransfer(RsssStartTransferEvent e);
  void status(RsssStatusEvent e);
  void transfer(RsssTransferEvent e);
}
