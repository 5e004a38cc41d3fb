/*
 * Implements SoapsEventListener with thirteen handlers, all with empty bodies. An instance ignores
 * every event. A subclass overrides only the callbacks it reacts to and inherits the no-op
 * versions of the rest of the interface.
 */
package elvovo;

public class DefaultSoapsEventListener implements SoapsEventListener
{
	public void connected(SoapsConnectedEvent e) {}
	public void connectionStatus(SoapsConnectionStatusEvent e) {}
	public void disconnected(SoapsDisconnectedEvent e) {}
	public void endTransfer(SoapsEndTransferEvent e) {}
	public void error(SoapsErrorEvent e) {}
	public void header(SoapsHeaderEvent e) {}
	public void redirect(SoapsRedirectEvent e) {}
	public void setCookie(SoapsSetCookieEvent e) {}
	public void SSLServerAuthentication(SoapsSSLServerAuthenticationEvent e) {}
	public void SSLStatus(SoapsSSLStatusEvent e) {}
	public void startTransfer(SoapsStartTransferEvent e) {}
	public void status(SoapsStatusEvent e) {}
	public void transfer(SoapsTransferEvent e) {}
}
