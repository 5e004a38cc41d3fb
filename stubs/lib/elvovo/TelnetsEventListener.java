// Stand-in for the outside component library's TelnetsEventListener: the handlers elvovo.DefaultTelnetsEventListener implements.
package elvovo;

public interface TelnetsEventListener extends java.util.EventListener {
  void command(TelnetsCommandEvent e);
  void connected(TelnetsConnectedEvent e);
  void connectionStatus(TelnetsConnectionStatusEvent e);
  void dataIn(TelnetsDataInEvent e);
  void disconnected(TelnetsDisconnectedEvent e);
  void doDo(TelnetsDoDoEvent e);
  void dont(TelnetsDontEvent e);
  void error(TelnetsErrorEvent e);
  void readyToSend(TelnetsReadyToSendEvent e);
  void SSLServerAuthentication(TelnetsSSLServerAuthenticationEvent e);
  void SSLStatus(TelnetsSSLStatusEvent e);
  void subOption(TelnetsSubOptionEvent e);
  void will(TelnetsWillEvent e);
  void wont(TelnetsWontEvent e);
}
