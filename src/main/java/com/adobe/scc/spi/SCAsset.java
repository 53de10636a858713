/*
 * Extends an item with a MIME type, a content stream, metadata and a delete that returns a
 * boolean.
 */
package com.adobe.scc.spi;

import java.io.InputStream;

public interface SCAsset extends SCItem {

    String getMimeType();

    InputStream getInputStream();

    SCMetadata getMetadata();

    boolean delete();

}
