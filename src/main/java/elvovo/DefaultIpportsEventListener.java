/*
 * Implements IpportsEventListener with eight handlers that all do nothing. A subclass can override
 * just the events it reacts to and leave the rest as no-ops.
 */
package elvovo;

public class DefaultIpportsEventListener implements IpportsEventListener
{
	public void connected(IpportsConnectedEvent e) {}
	public void connectionStatus(IpportsConnectionStatusEvent e) {}
	public void dataIn(IpportsDataInEvent e) {}
	public void disconnected(IpportsDisconnectedEvent e) {}
	public void error(IpportsErrorEvent e) {}
	public void readyToSend(IpportsReadyToSendEvent e) {}
	public void SSLServerAuthentication(IpportsSSLServerAuthenticationEvent e) {}
	public void SSLStatus(IpportsSSLStatusEvent e) {}
}
