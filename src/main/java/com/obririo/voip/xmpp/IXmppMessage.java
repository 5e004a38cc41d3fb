/*
 * Read-only view of a chat message, giving its recipient, text, attachment, type, internal and
 * external ids, flags, send status and whether it can be sent.
 */
package com.obririo.voip.xmpp;

public interface IXmppMessage {

    String getRecipientId();

    String getText();

    IAttachment getContentData();

    int getType();

    long getMessageId();

    long getExternalMessageId();

    int getFlags();

    String composeOtherData();

    boolean hasLoadableData();

    boolean canBeSent();

    int getSentStatus();

    int getInitialSentStatus();

}
