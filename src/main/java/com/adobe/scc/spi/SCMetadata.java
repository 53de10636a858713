/*
 * Lets callers list annotations and add one with author details, text and two timestamps.
 */
package com.adobe.scc.spi;

public interface SCMetadata {

    SCAnnotation[] getAnnotations();

    SCAnnotation addAnnotation(String id, String from, String fromName, String fromEmail,
                               String data, String comment, long created, long modified);

}
