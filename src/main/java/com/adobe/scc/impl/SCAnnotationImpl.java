/*
 * Keeps a snapshot of one asset annotation, read once from its JSON into final fields. Only id is
 * required; every other key is optional. The preview stays as base64 text and is decoded on each
 * request.
 */
package com.adobe.scc.impl;

import com.adobe.scc.spi.SCAnnotation;

import java.util.Base64;

import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

/**
 * An annotation of an asset
 */
class SCAnnotationImpl implements SCAnnotation {

    private final SCConnectionImpl conn;

    // Properties
    private final String id;
    private final String from;
    private final String fromName;
    private final String fromEmail;
    private final String data;
    private final String comment;
    private final long created;
    private final long modified;
    private final String preview;

    /**
     * Constructor
     *
     * @param conn connection
     * @param o annotation JSON representation
     * @throws JSONException if there is an error in the JSON
     */
    public SCAnnotationImpl(SCConnectionImpl conn, JSONObject o)
            throws JSONException {
        this.conn = conn;
        // getString throws JSONException when id is missing, so an annotation without an id cannot
        // be built. The optional keys below default to null.
        this.id = o.getString("id");
        this.from = o.optString("from", null);
        // The JSON keys use underscores (from_name, from_email), unlike the Java names.
        this.fromName = o.optString("from_name", null);
        this.fromEmail = o.optString("from_email", null);
        // The annotation payload is read from the key "annotation", not from "data".
        this.data = o.optString("annotation", null);
        this.comment = o.optString("comment", null);
        // optLong gives 0 when created or modified is absent or not a number, so a missing
        // timestamp reads as 0 rather than null.
        this.created = o.optLong("created");
        this.modified = o.optLong("modified");
        this.preview = o.optString("preview", null);
    }

    public String getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public String getFromName() {
        return fromName;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public String getData() {
        return data;
    }

    public String getComment() {
        return comment;
    }

    public long getCreated() {
        return created;
    }

    public long getModified() {
        return modified;
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCAnnotation#getPreview()
     */
    public byte[] getPreview() {
        // Uses the standard base64 alphabet, not the URL-safe one. Invalid text throws
        // IllegalArgumentException, which is not wrapped in SCException. Each call returns a newly
        // decoded array.
        return preview == null ? null : Base64.getDecoder().decode(preview);
    }

    @Override
    public String toString() {
        // Only id and from are shown; the comment and data are left out.
        return "Annotation(id:" + id + ",from:" + from + ")";
    }
}
