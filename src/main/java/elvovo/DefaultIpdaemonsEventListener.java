/*
 * Implements IpdaemonsEventListener with eight handlers, each with an empty body. A subclass
 * overrides only the callbacks it needs, and every other one does nothing.
 */
package elvovo;

public class DefaultIpdaemonsEventListener implements IpdaemonsEventListener
{
	public void connected(IpdaemonsConnectedEvent e) {}
	public void connectionRequest(IpdaemonsConnectionRequestEvent e) {}
	public void dataIn(IpdaemonsDataInEvent e) {}
	public void disconnected(IpdaemonsDisconnectedEvent e) {}
	public void error(IpdaemonsErrorEvent e) {}
	public void readyToSend(IpdaemonsReadyToSendEvent e) {}
	public void SSLClientAuthentication (IpdaemonsSSLClientAuthenticationEvent e) {}
	public void SSLStatus(IpdaemonsSSLStatusEvent e) {}
}
