/*
 * Implements ImapsEventListener with thirteen handlers that ignore their events. A subclass that
 * only needs, for example, mailboxList or messageInfo overrides those methods, and the empty
 * versions here take care of the rest of the interface.
 */
package elvovo;

public class DefaultImapsEventListener implements ImapsEventListener
{
	public void connectionStatus(ImapsConnectionStatusEvent e) {}
	public void endTransfer(ImapsEndTransferEvent e) {}
	public void error(ImapsErrorEvent e) {}
	public void header(ImapsHeaderEvent e) {}
	public void mailboxACL(ImapsMailboxACLEvent e) {}
	public void mailboxList(ImapsMailboxListEvent e) {}
	public void messageInfo(ImapsMessageInfoEvent e) {}
	public void messagePart(ImapsMessagePartEvent e) {}
	public void PITrail(ImapsPITrailEvent e) {}
	public void SSLServerAuthentication(ImapsSSLServerAuthenticationEvent e) {}
	public void SSLStatus(ImapsSSLStatusEvent e) {}
	public void startTransfer(ImapsStartTransferEvent e) {}
	public void transfer(ImapsTransferEvent e) {}
}
