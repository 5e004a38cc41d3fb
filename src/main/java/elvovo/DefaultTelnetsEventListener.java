/*
 * Implements TelnetsEventListener with fourteen handlers that do nothing. A subclass can override,
 * for example, dataIn or the option callbacks doDo, dont, will and wont, and inherit empty bodies
 * for the rest, so every unhandled event is silently dropped.
 */
package elvovo;

public class DefaultTelnetsEventListener implements TelnetsEventListener
{
	public void command(TelnetsCommandEvent e) {}
	public void connected(TelnetsConnectedEvent e) {}
	public void connectionStatus(TelnetsConnectionStatusEvent e) {}
	public void dataIn(TelnetsDataInEvent e) {}
	public void disconnected(TelnetsDisconnectedEvent e) {}
	public void doDo(TelnetsDoDoEvent e) {}
	public void dont(TelnetsDontEvent e) {}
	public void error(TelnetsErrorEvent e) {}
	public void readyToSend(TelnetsReadyToSendEvent e) {}
	public void SSLServerAuthentication(TelnetsSSLServerAuthenticationEvent e) {}
	public void SSLStatus(TelnetsSSLStatusEvent e) {}
	public void subOption(TelnetsSubOptionEvent e) {}
	public void will(TelnetsWillEvent e) {}
	public void wont(TelnetsWontEvent e) {}
}
