// Stand-in for the outside component library's OdatasEventListener: the handlers elvovo.DefaultOdatasEventListener implements.
package elvovo;

public interface OdatasEventListener extends java.util.EventListener {
  void connected(OdatasConnectedEvent e);
  void disconnected(OdatasDisconnectedEvent e);
  void endTransfer(OdatasEndTransferEvent e);
  void entity(OdatasEntityEvent e);
  void entry(OdatasEntryEvent e);
  void error(OdatasErrorEvent e);
  void header(OdatasHeaderEvent e);
  void property(OdatasPropertyEvent e);
  void setCookie(OdatasSetCookieEvent e);
  void SSLServerAuthentication(OdatasSSLServerAuthenticationEvent e);
  void SSLStatus(OdatasSSLStatusEvent e);
  void startTransfer(OdatasStartTransferEvent e);
  void status(OdatasStatusEvent e);
  void transfer(OdatasTransferEvent e);
}
