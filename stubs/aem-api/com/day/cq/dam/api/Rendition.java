/*
 * Stand-in for AEM's DAM API (com.day.cq.dam.api.Rendition), written from this project's callers;
 * the AEM host stand-in (stubs/host) implements it.
 */
package com.day.cq.dam.api;

import java.io.InputStream;

public interface Rendition {

    InputStream getStream();

}
