/*
 * Implements WebuploadsEventListener with fourteen handlers that ignore their events. A subclass
 * that needs only uploadProgress, for instance, overrides that method alone. The connection,
 * transfer, header and SSL callbacks keep their empty bodies, so an instance registered without
 * overrides has no effect.
 */
package elvovo;

public class DefaultWebuploadsEventListener implements WebuploadsEventListener
{
	public void connected(WebuploadsConnectedEvent e) {}
	public void connectionStatus(WebuploadsConnectionStatusEvent e) {}
	public void disconnected(WebuploadsDisconnectedEvent e) {}
	public void endTransfer(WebuploadsEndTransferEvent e) {}
	public void error(WebuploadsErrorEvent e) {}
	public void header(WebuploadsHeaderEvent e) {}
	public void redirect(WebuploadsRedirectEvent e) {}
	public void setCookie(WebuploadsSetCookieEvent e) {}
	public void SSLServerAuthentication(WebuploadsSSLServerAuthenticationEvent e) {}
	public void SSLStatus(WebuploadsSSLStatusEvent e) {}
	public void startTransfer(WebuploadsStartTransferEvent e) {}
	public void status(WebuploadsStatusEvent e) {}
	public void transfer(WebuploadsTransferEvent e) {}
	public void uploadProgress(WebuploadsUploadProgressEvent e) {}
}
