// Stand-in for the outside component library's PopsEventListener: the handlers elvovo.DefaultPopsEventListener implements.
package elvovo;

public interface PopsEventListener extends java.util.EventListener {
  void connectionStatus(PopsConnectionStatusEvent e);
  void endTransfer(PopsEndTransferEvent e);
  void error(PopsErrorEvent e);
  void header(PopsHeaderEvent e);
  void messageList(PopsMessageListEvent e);
  void PITrail(PopsPITrailEvent e);
  void SSLServerAuthentication(PopsSSLServerAuthenticationEvent e);
  void SSLStatus(PopsSSLStatusEvent e);
  void startTransfer(PopsStartTransferEvent e);
  void transfer(PopsTransferEvent e);
}
