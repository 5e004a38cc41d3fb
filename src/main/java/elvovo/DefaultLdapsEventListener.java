/*
 * Implements LdapsEventListener with twelve handlers whose bodies are empty. An instance discards
 * every event, including the search callbacks. A subclass overrides only the methods it needs and
 * inherits no-op versions of the others, so it does not have to write the rest of the interface.
 */
package elvovo;

public class DefaultLdapsEventListener implements LdapsEventListener
{
	public void connected(LdapsConnectedEvent e) {}
	public void connectionStatus(LdapsConnectionStatusEvent e) {}
	public void disconnected(LdapsDisconnectedEvent e) {}
	public void error(LdapsErrorEvent e) {}
	public void extendedResponse(LdapsExtendedResponseEvent e) {}
	public void result(LdapsResultEvent e) {}
	public void searchComplete(LdapsSearchCompleteEvent e) {}
	public void searchPage(LdapsSearchPageEvent e) {}
	public void searchResult(LdapsSearchResultEvent e) {}
	public void searchResultReference(LdapsSearchResultReferenceEvent e) {}
	public void SSLServerAuthentication(LdapsSSLServerAuthenticationEvent e) {}
	public void SSLStatus(LdapsSSLStatusEvent e) {}
}
