/*
 * Declares the id, name and ETag shared by the asset, collection and group types.
 */
package com.adobe.scc.spi;

public interface SCItem {

    String getId();

    String getName();

    String getETag();

}
