/*
 * Implements AtomsEventListener with thirteen handlers whose bodies are all empty. An instance
 * therefore ignores every Atoms event it receives, and a subclass can override only the handlers
 * it needs while inheriting the no-op versions of the rest.
 */
package elvovo;

public class DefaultAtomsEventListener implements AtomsEventListener
{
	public void connected(AtomsConnectedEvent e) {}
	public void connectionStatus(AtomsConnectionStatusEvent e) {}
	public void disconnected(AtomsDisconnectedEvent e) {}
	public void endTransfer(AtomsEndTransferEvent e) {}
	public void error(AtomsErrorEvent e) {}
	public void header(AtomsHeaderEvent e) {}
	public void redirect(AtomsRedirectEvent e) {}
	public void setCookie(AtomsSetCookieEvent e) {}
	public void SSLServerAuthentication(AtomsSSLServerAuthenticationEvent e) {}
	public void SSLStatus(AtomsSSLStatusEvent e) {}
	public void startTransfer(AtomsStartTransferEvent e) {}
	public void status(AtomsStatusEvent e) {}
	public void transfer(AtomsTransferEvent e) {}
}
