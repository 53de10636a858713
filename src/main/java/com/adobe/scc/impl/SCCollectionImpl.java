/*
 * Represents a collection on the SC server and maps each operation to a path under
 * /collections/<id>. Child assets and collections are created and listed through the shared
 * connection, and the ACL is reached through the acl sub-path. The collection's free-form data
 * object is read from the collection itself but written to its data sub-resource. toCollections
 * turns a listing's JSON array into collections without entity tags.
 */
package com.adobe.scc.impl;

import com.adobe.scc.api.SCException;
import com.adobe.scc.spi.SCACL;
import com.adobe.scc.spi.SCAsset;
import com.adobe.scc.spi.SCCollection;
import com.day.cq.dam.api.Asset;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

/**
 * A collection implementation
 */
class SCCollectionImpl extends SCItemImpl implements SCCollection {


    /**
     * Constructor
     *
     * @param conn connection
     * @param o collection JSON representation
     * @param etag entity tag, or null
     * @throws JSONException if there is an error in the JSON
     */
    public SCCollectionImpl(SCConnectionImpl conn, JSONObject o, String etag)
            throws JSONException {
        super(conn, o, etag);
    }

    /**
     * Either all entries are built or nothing is: a JSONException on any element, such as a
     * missing id, is wrapped in SCException.
     */
    static SCCollection[] toCollections(SCConnectionImpl conn, JSONArray a) {
        try {
            SCCollection[] colls = new SCCollection[a.length()];
            for (int i = 0; i < a.length(); i++) {
                colls[i] = new SCCollectionImpl(conn, a.getJSONObject(i), null);
            }
            return colls;
        } catch (JSONException e) {
            throw SCException.wrap(e);
        }
    }

    public SCAsset createAsset(Asset asset) {
        // Uploads the DAM asset's original rendition stream under the asset's name and MIME type.
        // getOriginal() must not return null, or this throws NullPointerException.
        return conn.createAsset("/collections/" + getId() + "/assets",
                asset.getName(), asset.getOriginal().getStream(),
                asset.getMimeType());
    }

    public SCAsset[] getAssets() {
        // The second argument names the key in the listing response that holds the array, here
        // "assets".
        return SCAssetImpl.toAssets(conn,
                conn.getArray("/collections/" + getId() + "/assets", "assets"));
    }

    public SCCollection createCollection(String name, JSONObject data) {
        // The new child collection is created under this one's collections sub-path, with the
        // given name and data.
        return conn.createCollection("/collections/" + getId() + "/collections",
                name, data);
    }

    public SCCollection[] getCollections() {
        return toCollections(conn, conn.getArray(
                "/collections/" + getId() + "/collections", "collections"));
    }

    public SCACL getACL() {
        // No request is made until a method is called on the returned ACL, which works on
        // /collections/<id>/acl.
        return new SCACLImpl(conn, "/collections/" + getId() + "/acl");
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCCollection#getData()
     */
    public JSONObject getData() {
        // Fetches the whole collection but returns only its "data" member.
        String body = conn.execute(conn.createGet("/collections/" + getId()), 200);
        if (body == null) {
            // A null body from execute means the collection is gone, and is raised with status
            // 404.
            throw new SCException(404, "Collection no longer available: " + getId());
        }
        try {
            // optJSONObject gives null when "data" is missing or is not an object, so callers must
            // handle a null result.
            return new JSONObject(body).optJSONObject("data");
        } catch (JSONException e) {
            throw SCException.wrap(e);
        }
    }

    /**
     * The given object replaces the stored data in one PUT. A null argument throws
     * NullPointerException at toString.
     */
    public void setData(JSONObject data) {
        PutMethod m = conn.createPut("/collections/" + getId() + "/data");
        try {
            m.setRequestEntity(new StringRequestEntity(
                    data.toString(), "application/json", "UTF-8"));
        } catch (Exception e) {
            // Wraps the UnsupportedEncodingException that StringRequestEntity's constructor can
            // throw.
            throw SCException.wrap(e);
        }
        conn.execute(m, 200);
    }

    public boolean delete(boolean recursive) {
        DeleteMethod m = conn.createDelete("/collections/" + getId());
        // The flag goes out in the query string as recursive=true or recursive=false.
        m.setQueryString(new NameValuePair[] {
                new NameValuePair("recursive", String.valueOf(recursive))});
        // Returns true only when execute gives a non-null body.
        return conn.execute(m, 200) != null;
    }
}
