/*
 * Describes attachment data readable as bytes, which may throw IOException, plus its length,
 * thumbnail, local file and external URI.
 */
package com.obririo.voip.xmpp;

import java.io.IOException;
import java.net.URI;

public interface ILoadableDataDescriptor {
    byte[] getData() throws IOException;

    byte[] getContentThumbnail();

    long getDataLength();

    String getLocalFilePath();

    String getLocalFileName();

    String getExternalUriStr();

    URI getExternalUri();
}
