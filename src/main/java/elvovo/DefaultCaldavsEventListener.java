/*
 * Implements CaldavsEventListener with fifteen handlers that do nothing. Registering an instance
 * has no effect on the events it gets. A subclass overrides only the callbacks it cares about,
 * such as eventDetails or freeBusy, and inherits empty bodies for all the others.
 */
package elvovo;

public class DefaultCaldavsEventListener implements CaldavsEventListener
{
	public void connected(CaldavsConnectedEvent e) {}
	public void connectionStatus(CaldavsConnectionStatusEvent e) {}
	public void disconnected(CaldavsDisconnectedEvent e) {}
	public void endTransfer(CaldavsEndTransferEvent e) {}
	public void error(CaldavsErrorEvent e) {}
	public void eventDetails(CaldavsEventDetailsEvent e) {}
	public void freeBusy(CaldavsFreeBusyEvent e) {}
	public void header(CaldavsHeaderEvent e) {}
	public void redirect(CaldavsRedirectEvent e) {}
	public void setCookie(CaldavsSetCookieEvent e) {}
	public void SSLServerAuthentication(CaldavsSSLServerAuthenticationEvent e) {}
	public void SSLStatus(CaldavsSSLStatusEvent e) {}
	public void startTransfer(CaldavsStartTransferEvent e) {}
	public void status(CaldavsStatusEvent e) {}
	public void transfer(CaldavsTransferEvent e) {}
}
