/*
 * Represents an asset on the SC server, built from its JSON, and adds the MIME type to what
 * SCItemImpl reads. Asset operations become requests on the shared connection under /assets/<id>:
 * downloading content, opening metadata, and deleting. toAssets turns a listing's JSON array into
 * assets that carry no entity tag.
 */
package com.adobe.scc.impl;

import com.adobe.scc.api.SCException;
import com.adobe.scc.spi.SCAsset;
import com.adobe.scc.spi.SCMetadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

/**
 * An asset implementation
 */
class SCAssetImpl extends SCItemImpl implements SCAsset {

    private final String mimeType;

    /**
     * Constructor
     *
     * @param conn connection
     * @param o asset JSON representation
     * @param etag entity tag, or null
     * @throws JSONException if there is an error in the JSON
     */
    public SCAssetImpl(SCConnectionImpl conn, JSONObject o, String etag)
            throws JSONException {
        super(conn, o, etag);
        this.mimeType = o.optString("mimeType", null);
    }

    /**
     * Either all entries are built or nothing is: one malformed element, such as one without an
     * id, raises SCException and no partial array is returned.
     */
    static SCAsset[] toAssets(SCConnectionImpl conn, JSONArray a) {
        try {
            SCAsset[] assets = new SCAsset[a.length()];
            for (int i = 0; i < a.length(); i++) {
                // Entries from a list are built with a null etag.
                assets[i] = new SCAssetImpl(conn, a.getJSONObject(i), null);
            }
            return assets;
        } catch (JSONException e) {
            throw SCException.wrap(e);
        }
    }

    public String getMimeType() {
        return mimeType;
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCAsset#getInputStream()
     */
    public InputStream getInputStream() {
        GetMethod m = conn.createGet("/assets/" + getId() + "/content");
        try {
            // The HttpClient is called directly here rather than through execute, so any status
            // other than 200 becomes an SCException carrying that code and the response body.
            int code = conn.getHttpClient().executeMethod(m);
            if (code != 200) {
                throw new SCException(code, m.getResponseBodyAsString());
            }
            // The whole body is read into memory before the connection is released in finally.
            // That keeps the returned stream readable, but holds the entire asset in the heap.
            return new ByteArrayInputStream(m.getResponseBody());
        } catch (Exception e) {
            throw SCException.wrap(e);
        } finally {
            // Runs on success and on failure alike, so the connection is always released.
            m.releaseConnection();
        }
    }

    public SCMetadata getMetadata() {
        // No request is made here; the metadata object is built only from the connection and the
        // id.
        return new SCMetadataImpl(conn, getId());
    }

    public boolean delete() {
        // Returns true only when execute gives a non-null body for the DELETE.
        return conn.execute(conn.createDelete("/assets/" + getId()), 200) != null;
    }
}
