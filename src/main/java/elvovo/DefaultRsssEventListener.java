/*
 * Implements RsssEventListener with fifteen handlers that ignore their events. A subclass can
 * override only what it needs, for instance OPMLHeader and OPMLOutline, and every other callback,
 * connection and transfer ones included, stays an empty no-op.
 */
package elvovo;

public class DefaultRsssEventListener implements RsssEventListener
{
	public void connected(RsssConnectedEvent e) {}
	public void connectionStatus(RsssConnectionStatusEvent e) {}
	public void disconnected(RsssDisconnectedEvent e) {}
	public void endTransfer(RsssEndTransferEvent e) {}
	public void error(RsssErrorEvent e) {}
	public void header(RsssHeaderEvent e) {}
	public void OPMLHeader(RsssOPMLHeaderEvent e) {}
	public void OPMLOutline(RsssOPMLOutlineEvent e) {}
	public void redirect(RsssRedirectEvent e) {}
	public void setCookie(RsssSetCookieEvent e) {}
	public void SSLServerAuthentication(RsssSSLServerAuthenticationEvent e) {}
	public void SSLStatus(RsssSSLStatusEvent e) {}
	public void startTransfer(RsssStartTransferEvent e) {}
	public void status(RsssStatusEvent e) {}
	public void transfer(RsssTransferEvent e) {}
}
