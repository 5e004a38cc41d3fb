// Stand-in for the outside component library's SnppsEventListener: the handlers elvovo.DefaultSnppsEventListener implements.
package elvovo;

public interface SnppsEventListener extends java.util.EventListener {
  void connectionStatus(SnppsConnectionStatusEvent e);
  void error(SnppsErrorEvent e);
  void PITrail(SnppsPITrailEvent e);
  void SSLServerAuthentication(SnppsSSLServerAuthenticationEvent e);
  void SSLStatus(SnppsSSLStatusEvent e);
}
