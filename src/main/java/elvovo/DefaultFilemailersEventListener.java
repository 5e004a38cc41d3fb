/*
 * Implements FilemailersEventListener with eight handlers, all with empty bodies. A subclass can
 * react to just the events it wants, and every other callback stays a no-op.
 */
package elvovo;

public class DefaultFilemailersEventListener implements FilemailersEventListener
{
	public void connectionStatus(FilemailersConnectionStatusEvent e) {}
	public void endTransfer(FilemailersEndTransferEvent e) {}
	public void error(FilemailersErrorEvent e) {}
	public void PITrail(FilemailersPITrailEvent e) {}
	public void SSLServerAuthentication(FilemailersSSLServerAuthenticationEvent e) {}
	public void SSLStatus(FilemailersSSLStatusEvent e) {}
	public void startTransfer(FilemailersStartTransferEvent e) {}
	public void transfer(FilemailersTransferEvent e) {}
}
