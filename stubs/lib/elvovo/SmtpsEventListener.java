// Stand-in for the outside component library's SmtpsEventListener: the handlers elvovo.DefaultSmtpsEventListener implements.
package elvovo;

public interface SmtpsEventListener extends java.util.EventListener {
  void connectionStatus(SmtpsConnectionStatusEvent e);
  void endTransfer(SmtpsEndTransferEvent e);
  void error(SmtpsErrorEvent e);
  void expand(SmtpsExpandEvent e);
  void PITrail(SmtpsPITrailEvent e);
  void SSLServerAuthentication(SmtpsSSLServerAuthenticationEvent e);
  void SSLStatus(SmtpsSSLStatusEvent e);
  void startTransfer(SmtpsStartTransferEvent e);
  void transfer(SmtpsTransferEvent e);
}
