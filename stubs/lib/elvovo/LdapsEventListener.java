// Stand-in for the outside component library's LdapsEventListener: the handlers elvovo.DefaultLdapsEventListener implements.
package elvovo;

public interface LdapsEventListener extends java.util.EventListener {
  void connected(LdapsConnectedEvent e);
  void connectionStatus(LdapsConnectionStatusEvent e);
  void disconnected(LdapsDisconnectedEvent e);
  void error(LdapsErrorEvent e);
  void extendedResponse(LdapsExtendedResponseEvent e);
  void result(LdapsResultEvent e);
  void searchComplete(LdapsSearchCompleteEvent e);
  void searchPage(LdapsSearchPageEvent e);
  void searchResult(LdapsSearchResultEvent e);
  void searchResultReference(LdapsSearchResultReferenceEvent e);
  void SSLServerAuthentication(LdapsSSLServerAuthenticationEvent e);
  void SSLStatus(LdapsSSLStatusEvent e);
}
