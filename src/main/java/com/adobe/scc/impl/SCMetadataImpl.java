/*
 * Reads and updates the annotation list stored in one asset's metadata at
 * "/assets/<assetId>/metadata/asset_annotations". Annotations are nested as {"annotations":
 * {"annotations": [...]}}. getAnnotationsJson fetches that document and records its ETag in the
 * etag field. addAnnotation re-reads the document through that method, appends one entry and PUTs
 * the whole document back with If-Match set to the ETag just recorded. The etag field is the only
 * mutable state: each read writes it and each write consumes it.
 */
package com.adobe.scc.impl;

import com.adobe.scc.api.SCException;
import com.adobe.scc.spi.SCAnnotation;
import com.adobe.scc.spi.SCMetadata;

import java.util.ArrayList;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SCMetadataImpl implements SCMetadata {

	private static final Logger logger = 
	        LoggerFactory.getLogger(SCMetadataImpl.class);
	
    /**
     * Combined with API_ANNOTATIONS after "/assets/<assetId>"; for example, asset "x1" gives
     * "/assets/x1/metadata/asset_annotations".
     */
    public static final String API_METADATA = "/metadata";
    public static final String API_ANNOTATIONS = "/asset_annotations";

    private final SCConnectionImpl conn;

    // Properties
    private final String assetId;
    /**
     * Holds the last ETag returned by getAnnotationsJson. It is null until a response carries one,
     * and it keeps its earlier value if a later response lacks the header.
     */
    private String etag;

    /*
     * Constructor
     * @param conn connection
     * @param assetId associated asset id
     */
    public SCMetadataImpl(SCConnectionImpl conn, String assetId) {
        this.conn = conn;
        this.assetId = assetId;
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCMetadata#getAnnotations()
     */
    @Override
    public SCAnnotation[] getAnnotations() {
        try {
            JSONObject o = getAnnotationsJson();
            // A document with no top-level "annotations" key yields an empty array rather than an
            // error.
            if (!o.has("annotations")) {
                return new SCAnnotation[0];
            }

            JSONArray a = o.getJSONObject("annotations").getJSONArray("annotations");
            ArrayList<SCAnnotation> annotations = new ArrayList<SCAnnotation>();
            for (int i = 0; i < a.length(); i++) {
                // Each element must be a JSON object; otherwise the cast fails and the outer catch
                // sends the whole call through SCException.wrap.
                JSONObject ao = (JSONObject) a.get(i);
                try {
                    // An entry that SCAnnotationImpl rejects with a JSONException is logged and
                    // skipped, and the remaining entries are still returned.
                    annotations.add(new SCAnnotationImpl(conn, ao));
                } catch (JSONException e) {
                    logger.warn("Annotation {} is not valid, skipping: {}",
                            ao, e.getMessage());
                }
            }

            return annotations.toArray(new SCAnnotation[0]);
        } catch (Exception e) {
            throw SCException.wrap(e);
        }
    }

    private JSONObject getAnnotationsJson() {
        GetMethod m = conn.createGet(
                "/assets/" + assetId + API_METADATA + API_ANNOTATIONS);
        try {
            int code = conn.getHttpClient().executeMethod(m);
            if (code != 200) {
                throw new SCException(code, m.getResponseBodyAsString());
            }

            // Record the etag of what was read, which an update must match. If
            // we can't find it, we can't update the metadata either, so log a warning.
            Header header = m.getResponseHeader("ETag");
            if (header == null) {
                logger.warn("Retrieved metadata does not have an ETag: " + assetId);
            } else {
                etag = header.getValue();
            }

            // The body is read here, before the finally block releases the connection.
            String body = m.getResponseBodyAsString();
            return new JSONObject(body);
        } catch (Exception e) {
            throw SCException.wrap(e);
        } finally {
            m.releaseConnection();
        }
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCMetadata#addAnnotation(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, long, long)
     */
    @Override
    public SCAnnotation addAnnotation(String id, String from, String fromName,
            String fromEmail, String data, String comment, long created,
            long modified) {
        // The PUT is only built here. It is executed after the separate GET inside
        // getAnnotationsJson has refreshed etag and returned the current document.
        PutMethod m = conn.createPut(
                "/assets/" + assetId + API_METADATA + API_ANNOTATIONS);
        try {
            // Get JSON 
            JSONObject outer = getAnnotationsJson();
            JSONArray a = null;
            // When the document has no annotations yet, the nested structure is created so that
            // the new entry is placed inside outer and sent with it.
            if (!outer.has("annotations")) {
                a = new JSONArray();
                JSONObject inner = new JSONObject();
                inner.put("annotations", a);
                outer.put("annotations", inner);
            } else {
                a = outer.getJSONObject("annotations").getJSONArray("annotations");
            }

            // Add new annotation
            JSONObject ann = 
                    new JSONObject().put("id", id)
                    .put("from", from).put("from_name", fromName)
                    .put("from_email", fromEmail).put("annotation", data)
                    .put("comment", comment)
                    .put("created", created).put("modified", modified);
            // The new entry is appended after the existing entries, which are sent back exactly as
            // they were read.
            a.put(ann);

            // Put update metadata
            String body = outer.toString();
            m.setRequestEntity(new StringRequestEntity(
                    body, "application/json", "UTF-8"));
            // Makes the PUT conditional on the ETag from the read above. If the server answers
            // with anything other than 200, for example because the document changed in between,
            // an SCException is thrown.
            m.addRequestHeader("If-Match", etag);
            int code = conn.getHttpClient().executeMethod(m);
            if (code != 200) {
                throw new SCException(code, m.getResponseBodyAsString());
            }

            // Built from the JSON that was sent, not from the server's response.
            return new SCAnnotationImpl(conn, ann);
        } catch (Exception e) {
            throw SCException.wrap(e);
        } finally {
            m.releaseConnection();
        }
    }
}
