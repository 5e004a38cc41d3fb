/*
 * Implements WebformsEventListener with thirteen handlers whose bodies are empty. An instance
 * ignores every event it gets. A subclass overrides only the callbacks it needs, such as status or
 * transfer, and inherits no-ops for all the others.
 */
package elvovo;

public class DefaultWebformsEventListener implements WebformsEventListener
{
	public void connected(WebformsConnectedEvent e) {}
	public void connectionStatus(WebformsConnectionStatusEvent e) {}
	public void disconnected(WebformsDisconnectedEvent e) {}
	public void endTransfer(WebformsEndTransferEvent e) {}
	public void error(WebformsErrorEvent e) {}
	public void header(WebformsHeaderEvent e) {}
	public void redirect(WebformsRedirectEvent e) {}
	public void setCookie(WebformsSetCookieEvent e) {}
	public void SSLServerAuthentication(WebformsSSLServerAuthenticationEvent e) {}
	public void SSLStatus(WebformsSSLStatusEvent e) {}
	public void startTransfer(WebformsStartTransferEvent e) {}
	public void status(WebformsStatusEvent e) {}
	public void transfer(WebformsTransferEvent e) {}
}
