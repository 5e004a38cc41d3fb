/*
 * Implements SmtpsEventListener with nine handlers that all do nothing. A subclass overrides just
 * the callbacks it needs and leaves the others as empty no-ops.
 */
package elvovo;

public class DefaultSmtpsEventListener implements SmtpsEventListener
{
	public void connectionStatus(SmtpsConnectionStatusEvent e) {}
	public void endTransfer(SmtpsEndTransferEvent e) {}
	public void error(SmtpsErrorEvent e) {}
	public void expand(SmtpsExpandEvent e) {}
	public void PITrail(SmtpsPITrailEvent e) {}
	public void SSLServerAuthentication(SmtpsSSLServerAuthenticationEvent e) {}
	public void SSLStatus(SmtpsSSLStatusEvent e) {}
	public void startTransfer(SmtpsStartTransferEvent e) {}
	public void transfer(SmtpsTransferEvent e) {}
}
