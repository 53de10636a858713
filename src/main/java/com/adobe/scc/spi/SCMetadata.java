package com.adobe.scc.spi;

public interface SCMetadata {

    SCAnnotation[] getAnnotations();

    SCAnnotation addAnnotation(String assetId, String fromId, String fromName, String fromEmail,
                               String data, String comment, long timestamp, long modified);

}
