// Stand-in for the outside component library's IpportsEventListener: the handlers elvovo.DefaultIpportsEventListener implements.
package elvovo;

public interface IpportsEventListener extends java.util.EventListener {
  void connected(IpportsConnectedEvent e);
  void connectionStatus(IpportsConnectionStatusEvent e);
  void dataIn(IpportsDataInEvent e);
  void disconnected(IpportsDisconnectedEvent e);
  void error(IpportsErrorEvent e);
  void readyToSend(IpportsReadyToSendEvent e);
  void SSLServerAuthentication(IpportsSSLServerAuthenticationEvent e);
  void SSLStatus(IpportsSSLStatusEvent e);
}
