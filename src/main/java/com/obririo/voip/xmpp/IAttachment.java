/*
 * A message attachment that serializes itself, describes its loadable data, and gives content XML.
 */
package com.obririo.voip.xmpp;

public interface IAttachment {
    String serialize();

    ILoadableDataDescriptor getLoadableDataDescriptor();

    String getContentDescriptorXml();
}
