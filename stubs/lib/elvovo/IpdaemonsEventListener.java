// Stand-in for the outside component library's IpdaemonsEventListener: the handlers elvovo.DefaultIpdaemonsEventListener implements.
package elvovo;

/**
 * Eight void callbacks, one per event class.
 */
public interface IpdaemonsEventListener extends java.util.EventListener {
  void connected(IpdaemonsConnectedEvent e);
  void connectionRequest(IpdaemonsConnectionRequestEvent e);
  void dataIn(IpdaemonsDataInEvent e);
  void disconnected(IpdaemonsDisconnectedEvent e);
  void error(IpdaemonsErrorEvent e);
  void readyToSend(IpdaemonsReadyToSendEvent e);
  void SSLClientAuthentication(IpdaemonsSSLClientAuthenticationEvent e);
  void SSLStatus(IpdaemonsSSLStatusEvent e);
}
