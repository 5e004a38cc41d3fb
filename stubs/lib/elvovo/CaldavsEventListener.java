// Stand-in for the outside component library's CaldavsEventListener: the handlers elvovo.DefaultCaldavsEventListener implements.
package elvovo;

/**
 * Fifteen callbacks, one per event class, each taking its event and returning nothing.
 */
public interface CaldavsEventListener extends java.util.EventListener {
  void connected(CaldavsConnectedEvent e);
  void connectionStatus(CaldavsConnectionStatusEvent e);
  void disconnected(CaldavsDisconnectedEvent e);
  void endTransfer(CaldavsEndTransferEvent e);
  void error(CaldavsErrorEvent e);
  void eventDetails(CaldavsEventDetailsEvent e);
  void freeBusy(CaldavsFreeBusyEvent e);
  void header(CaldavsHeaderEvent e);
  void redirect(CaldavsRedirectEvent e);
  void setCookie(CaldavsSetCookieEvent e);
  void SSLServerAuthentication(CaldavsSSLServerAuthenticationEvent e);
  void SSLStatus(CaldavsSSLStatusEvent e);
  void startTransfer(CaldavsStartTransferEvent e);
  void status(CaldavsStatusEvent e);
  void transfer(CaldavsTransferEvent e);
}
