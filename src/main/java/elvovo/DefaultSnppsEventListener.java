/*
 * Implements SnppsEventListener with five handlers that ignore their events, so a subclass
 * overrides only the ones it needs.
 */
package elvovo;

public class DefaultSnppsEventListener implements SnppsEventListener
{
	public void connectionStatus(SnppsConnectionStatusEvent e) {}
	public void error(SnppsErrorEvent e) {}
	public void PITrail(SnppsPITrailEvent e) {}
	public void SSLServerAuthentication(SnppsSSLServerAuthenticationEvent e) {}
	public void SSLStatus(SnppsSSLStatusEvent e) {}
}
