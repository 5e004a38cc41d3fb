// Stand-in for the outside component library's NntpsEventListener: the handlers elvovo.DefaultNntpsEventListener implements.
package elvovo;

public interface NntpsEventListener extends java.util.EventListener {
  void connectionStatus(NntpsConnectionStatusEvent e);
  void endTransfer(NntpsEndTransferEvent e);
  void error(NntpsErrorEvent e);
  void groupList(NntpsGroupListEvent e);
  void groupOverview(NntpsGroupOverviewEvent e);
  void groupSearch(NntpsGroupSearchEvent e);
  void header(NntpsHeaderEvent e);
  void PITrail(NntpsPITrailEvent e);
  void SSLServerAuthentication(NntpsSSLServerAuthenticationEvent e);
  void SSLStatus(NntpsSSLStatusEvent e);
  void startTransfer(NntpsStartTransferEvent e);
  void transfer(NntpsTransferEvent e);
}
