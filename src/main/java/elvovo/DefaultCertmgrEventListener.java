/*
 * Implements CertmgrEventListener with five handlers, each of which ignores its event, so a
 * subclass overrides only what it uses.
 */
package elvovo;

public class DefaultCertmgrEventListener implements CertmgrEventListener
{
	public void certChain(CertmgrCertChainEvent e) {}
	public void certList(CertmgrCertListEvent e) {}
	public void error(CertmgrErrorEvent e) {}
	public void keyList(CertmgrKeyListEvent e) {}
	public void storeList(CertmgrStoreListEvent e) {}
}
