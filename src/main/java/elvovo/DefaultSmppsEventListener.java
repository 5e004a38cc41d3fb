/*
 * Implements SmppsEventListener with ten handlers whose bodies are empty. A subclass overrides
 * only the events it handles, for example messageIn or messageStatus, and inherits no-ops for the
 * rest.
 */
package elvovo;

public class DefaultSmppsEventListener implements SmppsEventListener
{
	public void connected(SmppsConnectedEvent e) {}
	public void connectionStatus(SmppsConnectionStatusEvent e) {}
	public void disconnected(SmppsDisconnectedEvent e) {}
	public void error(SmppsErrorEvent e) {}
	public void messageIn(SmppsMessageInEvent e) {}
	public void messageStatus(SmppsMessageStatusEvent e) {}
	public void PITrail(SmppsPITrailEvent e) {}
	public void readyToSend(SmppsReadyToSendEvent e) {}
	public void SSLServerAuthentication(SmppsSSLServerAuthenticationEvent e) {}
	public void SSLStatus(SmppsSSLStatusEvent e) {}
}
