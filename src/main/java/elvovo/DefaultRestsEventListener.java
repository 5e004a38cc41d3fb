/*
 * Implements RestsEventListener with twenty-one handlers, each with an empty body.
 */
package elvovo;

/**
 * The interface mixes connection callbacks with element-level callbacks such as startElement,
 * characters and endElement. With this class, a subclass that parses responses can override only
 * the element callbacks it uses, and one that tracks the connection can override only those. Every
 * callback it does not override receives its event and does nothing.
 */
public class DefaultRestsEventListener implements RestsEventListener
{
	public void characters(RestsCharactersEvent e) {}
	public void comment(RestsCommentEvent e) {}
	public void connected(RestsConnectedEvent e) {}
	public void connectionStatus(RestsConnectionStatusEvent e) {}
	public void disconnected(RestsDisconnectedEvent e) {}
	public void endElement(RestsEndElementEvent e) {}
	public void endPrefixMapping(RestsEndPrefixMappingEvent e) {}
	public void error(RestsErrorEvent e) {}
	public void evalEntity(RestsEvalEntityEvent e) {}
	public void header(RestsHeaderEvent e) {}
	public void ignorableWhitespace(RestsIgnorableWhitespaceEvent e) {}
	public void meta(RestsMetaEvent e) {}
	public void PI(RestsPIEvent e) {}
	public void redirect(RestsRedirectEvent e) {}
	public void setCookie(RestsSetCookieEvent e) {}
	public void specialSection(RestsSpecialSectionEvent e) {}
	public void SSLServerAuthentication(RestsSSLServerAuthenticationEvent e) {}
	public void SSLStatus(RestsSSLStatusEvent e) {}
	public void startElement(RestsStartElementEvent e) {}
	public void startPrefixMapping(RestsStartPrefixMappingEvent e) {}
	public void status(RestsStatusEvent e) {}
}
