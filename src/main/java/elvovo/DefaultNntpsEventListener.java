/*
 * Implements NntpsEventListener with twelve handlers that ignore their events. A subclass
 * interested only in, for example, groupList or header overrides those methods, and every other
 * callback stays empty.
 */
package elvovo;

public class DefaultNntpsEventListener implements NntpsEventListener
{
	public void connectionStatus(NntpsConnectionStatusEvent e) {}
	public void endTransfer(NntpsEndTransferEvent e) {}
	public void error(NntpsErrorEvent e) {}
	public void groupList(NntpsGroupListEvent e) {}
	public void groupOverview(NntpsGroupOverviewEvent e) {}
	public void groupSearch(NntpsGroupSearchEvent e) {}
	public void header(NntpsHeaderEvent e) {}
	public void PITrail(NntpsPITrailEvent e) {}
	public void SSLServerAuthentication(NntpsSSLServerAuthenticationEvent e) {}
	public void SSLStatus(NntpsSSLStatusEvent e) {}
	public void startTransfer(NntpsStartTransferEvent e) {}
	public void transfer(NntpsTransferEvent e) {}
}
