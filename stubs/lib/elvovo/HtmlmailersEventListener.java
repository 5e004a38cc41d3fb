// Stand-in for the outside component library's HtmlmailersEventListener: the handlers elvovo.DefaultHtmlmailersEventListener implements.
package elvovo;

/**
 * Eight void callbacks, one for each event class.
 */
public interface HtmlmailersEventListener extends java.util.EventListener {
  void connectionStatus(HtmlmailersConnectionStatusEvent e);
  void endTransfer(HtmlmailersEndTransferEvent e);
  void error(HtmlmailersErrorEvent e);
  void PITrail(HtmlmailersPITrailEvent e);
  void SSLServerAuthentication(HtmlmailersSSLServerAuthenticationEvent e);
  void SSLStatus(HtmlmailersSSLStatusEvent e);
  void startTransfer(HtmlmailersStartTransferEvent e);
  void transfer(HtmlmailersTransferEvent e);
}
