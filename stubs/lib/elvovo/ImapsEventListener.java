// Stand-in for the outside component library's ImapsEventListener: the handlers elvovo.DefaultImapsEventListener implements.
package elvovo;

/**
 * Thirteen void callbacks, each taking one event of its own class.
 */
public interface ImapsEventListener extends java.util.EventListener {
  void connectionStatus(ImapsConnectionStatusEvent e);
  void endTransfer(ImapsEndTransferEvent e);
  void error(ImapsErrorEvent e);
  void header(ImapsHeaderEvent e);
  void mailboxACL(ImapsMailboxACLEvent e);
  void mailboxList(ImapsMailboxListEvent e);
  void messageInfo(ImapsMessageInfoEvent e);
  void messagePart(ImapsMessagePartEvent e);
  void PITrail(ImapsPITrailEvent e);
  void SSLServerAuthentication(ImapsSSLServerAuthenticationEvent e);
  void SSLStatus(ImapsSSLStatusEvent e);
  void startTransfer(ImapsStartTransferEvent e);
  void transfer(ImapsTransferEvent e);
}
