/*
 * Implements PopsEventListener with ten handlers that do nothing. A subclass overrides only the
 * events it needs, for example messageList, and inherits empty bodies for the others.
 */
package elvovo;

public class DefaultPopsEventListener implements PopsEventListener
{
	public void connectionStatus(PopsConnectionStatusEvent e) {}
	public void endTransfer(PopsEndTransferEvent e) {}
	public void error(PopsErrorEvent e) {}
	public void header(PopsHeaderEvent e) {}
	public void messageList(PopsMessageListEvent e) {}
	public void PITrail(PopsPITrailEvent e) {}
	public void SSLServerAuthentication(PopsSSLServerAuthenticationEvent e) {}
	public void SSLStatus(PopsSSLStatusEvent e) {}
	public void startTransfer(PopsStartTransferEvent e) {}
	public void transfer(PopsTransferEvent e) {}
}
