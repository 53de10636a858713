/*
 * Declares read access to one annotation: its id, author details, data, comment, created and
 * modified times, and preview bytes.
 */
package com.adobe.scc.spi;

public interface SCAnnotation {

    String getId();

    String getFrom();

    String getFromName();

    String getFromEmail();

    String getData();

    String getComment();

    long getCreated();

    long getModified();

    byte[] getPreview();

}
