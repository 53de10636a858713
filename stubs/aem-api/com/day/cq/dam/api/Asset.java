/*
 * Stand-in for AEM's DAM API (com.day.cq.dam.api.Asset), written from this project's callers;
 * the AEM host stand-in (stubs/host) implements it.
 */
package com.day.cq.dam.api;

import org.apache.sling.api.adapter.Adaptable;

public interface Asset extends Adaptable {

    String RESOURCE_TYPE = "dam:Asset";

    String getPath();

    String getName();

    String getMimeType();

    Rendition getOriginal();

    Rendition getRendition(String name);

}
