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
class SCCollectionImpl implements SCCollection {

    private final SCConnectionImpl conn;

    // Properties
    private final String id;
    private final String name;
    private final String etag;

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
        this.conn = conn;
        this.id = o.getString("id");
        this.name = o.optString("name", null);
        this.etag = etag;
    }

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

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getETag() {
        return etag;
    }

    public SCAsset createAsset(Asset asset) {
        return conn.createAsset("/collections/" + id + "/assets",
                asset.getName(), asset.getOriginal().getStream(),
                asset.getMimeType());
    }

    public SCAsset[] getAssets() {
        return SCAssetImpl.toAssets(conn,
                conn.getArray("/collections/" + id + "/assets", "assets"));
    }

    public SCCollection createCollection(String name, JSONObject data) {
        return conn.createCollection("/collections/" + id + "/collections",
                name, data);
    }

    public SCCollection[] getCollections() {
        return toCollections(conn, conn.getArray(
                "/collections/" + id + "/collections", "collections"));
    }

    public SCACL getACL() {
        return new SCACLImpl(conn, "/collections/" + id + "/acl");
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCCollection#getData()
     */
    public JSONObject getData() {
        String body = conn.execute(conn.createGet("/collections/" + id), 200);
        if (body == null) {
            throw new SCException(404, "Collection no longer available: " + id);
        }
        try {
            return new JSONObject(body).optJSONObject("data");
        } catch (JSONException e) {
            throw SCException.wrap(e);
        }
    }

    public void setData(JSONObject data) {
        PutMethod m = conn.createPut("/collections/" + id + "/data");
        try {
            m.setRequestEntity(new StringRequestEntity(
                    data.toString(), "application/json", "UTF-8"));
        } catch (Exception e) {
            throw SCException.wrap(e);
        }
        conn.execute(m, 200);
    }

    public boolean delete(boolean recursive) {
        DeleteMethod m = conn.createDelete("/collections/" + id);
        m.setQueryString(new NameValuePair[] {
                new NameValuePair("recursive", String.valueOf(recursive))});
        return conn.execute(m, 200) != null;
    }

    @Override
    public String toString() {
        return "Collection(id:" + id + ",name:" + name + ")";
    }
}
