/*
 * Lists what the XMPP layer needs from the host application. It supplies the messaging
 * configuration, which may fail with XmppConfigException, property values with a caller-given
 * default, and a debug flag. It also receives notices for connect and disconnect results, received
 * messages, sent or failed message ids, and pings.
 */
package com.obririo.voip.xmpp;

public interface IAppAccessor {
    public MessagingConfiguration getMessagingConfiguration() throws XmppConfigException;
    public String getPropertyValue(String string, String defaultValue);
    public void onXmppConnected();
    public void onXmppConnectFailed(Throwable error);
    public void onXmppDisconnected();
    public void onXmppDisconnectFailed(Throwable error);
    public void onMessageReceived(String senderId, String userMessage, String bieData);
    public void onMessageSent(long messageId);
    public void onMessageSendFailed(long messageId, Throwable error);
    public boolean isDebug();
    public void onPingReceived(long received);
}
