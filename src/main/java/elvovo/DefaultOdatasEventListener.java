/*
 * Implements OdatasEventListener with fourteen handlers, all with empty bodies. An instance drops
 * every event it is given. A subclass overrides only the callbacks it needs, such as entry or
 * property, and inherits empty versions of all the others.
 */
package elvovo;

public class DefaultOdatasEventListener implements OdatasEventListener
{
	public void connected(OdatasConnectedEvent e) {}
	public void disconnected(OdatasDisconnectedEvent e) {}
	public void endTransfer(OdatasEndTransferEvent e) {}
	public void entity(OdatasEntityEvent e) {}
	public void entry(OdatasEntryEvent e) {}
	public void error(OdatasErrorEvent e) {}
	public void header(OdatasHeaderEvent e) {}
	public void property(OdatasPropertyEvent e) {}
	public void setCookie(OdatasSetCookieEvent e) {}
	public void SSLServerAuthentication(OdatasSSLServerAuthenticationEvent e) {}
	public void SSLStatus(OdatasSSLStatusEvent e) {}
	public void startTransfer(OdatasStartTransferEvent e) {}
	public void status(OdatasStatusEvent e) {}
	public void transfer(OdatasTransferEvent e) {}
}
