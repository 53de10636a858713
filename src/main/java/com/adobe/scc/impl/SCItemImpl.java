package com.adobe.scc.impl;

import com.adobe.scc.spi.SCItem;

import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

/**
 * What assets and collections have in common
 */
abstract class SCItemImpl implements SCItem {

    protected final SCConnectionImpl conn;

    // Properties
    private final String id;
    private final String name;
    private final String etag;

    /**
     * Constructor
     *
     * @param conn connection
     * @param o item JSON representation
     * @param etag entity tag, or null
     * @throws JSONException if there is an error in the JSON
     */
    SCItemImpl(SCConnectionImpl conn, JSONObject o, String etag)
            throws JSONException {
        this.conn = conn;
        this.id = o.getString("id");
        this.name = o.optString("name", null);
        this.etag = etag;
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

    @Override
    public String toString() {
        return getClass().getSimpleName().replace("SC", "").replace("Impl", "")
                + "(id:" + id + ",name:" + name + ")";
    }
}
