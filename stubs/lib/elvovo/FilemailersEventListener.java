// Stand-in for the outside component library's FilemailersEventListener: the handlers elvovo.DefaultFilemailersEventListener implements.
package elvovo;

/**
 * Eight callbacks, one per event class, each returning nothing.
 */
public interface FilemailersEventListener extends java.util.EventListener {
  void connectionStatus(FilemailersConnectionStatusEvent e);
  void endTransfer(FilemailersEndTransferEvent e);
  void error(FilemailersErrorEvent e);
  void PITrail(FilemailersPITrailEvent e);
  void SSLServerAuthentication(FilemailersSSLServerAuthenticationEvent e);
  void SSLStatus(FilemailersSSLStatusEvent e);
  void startTransfer(FilemailersStartTransferEvent e);
  void transfer(FilemailersTransferEvent e);
}
