// Stand-in for the outside component library's CertmgrEventListener: the handlers elvovo.DefaultCertmgrEventListener implements.
package elvovo;

public interface CertmgrEventListener extends java.util.EventListener {
  void certChain(CertmgrCertChainEvent e);
  void certList(CertmgrCertListEvent e);
  void error(CertmgrErrorEvent e);
  void keyList(CertmgrKeyListEvent e);
  void storeList(CertmgrStoreListEvent e);
}
