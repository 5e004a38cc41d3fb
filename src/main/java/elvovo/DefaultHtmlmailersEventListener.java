/*
 * Implements HtmlmailersEventListener with eight handlers, all with empty bodies. A subclass
 * overrides only the events it handles, and the remaining callbacks stay no-ops.
 */
package elvovo;

public class DefaultHtmlmailersEventListener implements HtmlmailersEventListener
{
	public void connectionStatus(HtmlmailersConnectionStatusEvent e) {}
	public void endTransfer(HtmlmailersEndTransferEvent e) {}
	public void error(HtmlmailersErrorEvent e) {}
	public void PITrail(HtmlmailersPITrailEvent e) {}
	public void SSLServerAuthentication(HtmlmailersSSLServerAuthenticationEvent e) {}
	public void SSLStatus(HtmlmailersSSLStatusEvent e) {}
	public void startTransfer(HtmlmailersStartTransferEvent e) {}
	public void transfer(HtmlmailersTransferEvent e) {}
}
