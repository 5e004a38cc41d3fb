// Stand-in for the outside component library's WebuploadsEventListener: the handlers elvovo.DefaultWebuploadsEventListener implements.
package elvovo;

public interface WebuploadsEventListener extends java.util.EventListener {
  void connected(WebuploadsConnectedEvent e);
  void connectionStatus(WebuploadsConnectionStatusEvent e);
  void disconnected(WebuploadsDisconnectedEvent e);
  void endTransfer(WebuploadsEndTransferEvent e);
  void error(WebuploadsErrorEvent e);
  void header(WebuploadsHeaderEvent e);
  void redirect(WebuploadsRedirectEvent e);
  void setCookie(WebuploadsSetCookieEvent e);
  void SSLServerAuthentication(WebuploadsSSLServerAuthenticationEvent e);
  void SSLStatus(WebuploadsSSLStatusEvent e);
  void startTransfer(WebuploadsStartTransferEvent e);
  void status(WebuploadsStatusEvent e);
  void transfer(WebuploadsTransferEvent e);
  void uploadProgress(WebuploadsUploadProgressEvent e);
}
