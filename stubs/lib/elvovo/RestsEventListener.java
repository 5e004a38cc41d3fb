// Stand-in for the outside component library's RestsEventListener: the handlers elvovo.DefaultRestsEventListener implements.
package elvovo;

public interface RestsEventListener extends java.util.EventListener {
  void characters(RestsCharactersEvent e);
  void comment(RestsCommentEvent e);
  void connected(RestsConnectedEvent e);
  void connectionStatus(RestsConnectionStatusEvent e);
  void disconnected(RestsDisconnectedEvent e);
  void endElement(RestsEndElementEvent e);
  void endPrefixMapping(RestsEndPrefixMappingEvent e);
  void error(RestsErrorEvent e);
  void evalEntity(RestsEvalEntityEvent e);
  void header(RestsHeaderEvent e);
  void ignorableWhitespace(RestsIgnorableWhitespaceEvent e);
  void meta(RestsMetaEvent e);
  void PI(RestsPIEvent e);
  void redirect(RestsRedirectEvent e);
  void setCookie(RestsSetCookieEvent e);
  void specialSection(RestsSpecialSectionEvent e);
  void SSLServerAuthentication(RestsSSLServerAuthenticationEvent e);
  void SSLStatus(RestsSSLStatusEvent e);
  void startElement(RestsStartElementEvent e);
  void startPrefixMapping(RestsStartPrefixMappingEvent e);
  void status(RestsStatusEvent e);
}
