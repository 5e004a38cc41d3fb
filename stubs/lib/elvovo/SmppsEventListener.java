// Stand-in for the outside component library's SmppsEventListener: the handlers elvovo.DefaultSmppsEventListener implements.
package elvovo;

public interface SmppsEventListener extends java.util.EventListener {
  void connected(SmppsConnectedEvent e);
  void connectionStatus(SmppsConnectionStatusEvent e);
  void disconnected(SmppsDisconnectedEvent e);
  void error(SmppsErrorEvent e);
  void messageIn(SmppsMessageInEvent e);
  void messageStatus(SmppsMessageStatusEvent e);
  void PITrail(SmppsPITrailEvent e);
  void readyToSend(SmppsReadyToSendEvent e);
  void SSLServerAuthentication(SmppsSSLServerAuthenticationEvent e);
  void SSLStatus(SmppsSSLStatusEvent e);
}
