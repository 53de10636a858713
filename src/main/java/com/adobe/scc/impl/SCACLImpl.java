/*
 * Adds an entry to a collection's access control list on the SC server by reading, changing and
 * writing it back. It GETs the ACL JSON at the path, appends the entry's JSON to its aces array,
 * then PUTs the whole list back.
 */
package com.adobe.scc.impl;

import com.adobe.scc.api.SCException;
import com.adobe.scc.spi.SCACE;
import com.adobe.scc.spi.SCACL;

import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;

/**
 * The access control list of a collection
 */
class SCACLImpl implements SCACL {

    private final SCConnectionImpl conn;
    private final String path;

    /**
     * Constructor
     *
     * @param conn connection
     * @param path path of the ACL
     */
    public SCACLImpl(SCConnectionImpl conn, String path) {
        this.conn = conn;
        this.path = path;
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCACL#extendACL(com.adobe.scc.spi.SCACE)
     */
    public void extendACL(SCACE ace) {
        // The PUT is created first but sent only after its body has been set from the fetched ACL.
        PutMethod m = conn.createPut(path);
        try {
            String body = conn.execute(conn.createGet(path), 200);
            // A null result from execute is treated as the ACL being absent, and is raised with
            // status 404.
            if (body == null) {
                throw new SCException(404, "ACL not available: " + path);
            }
            JSONObject acl = new JSONObject(body);
            // An ACL that has no aces key gets an empty array, so that appending the first entry
            // works.
            if (!acl.has("aces")) {
                acl.put("aces", new JSONArray());
            }
            acl.getJSONArray("aces").put(ace.toJSON());
            m.setRequestEntity(new StringRequestEntity(
                    acl.toString(), "application/json", "UTF-8"));
        } catch (Exception e) {
            // Parse and encoding failures come out as SCException; an SCException thrown above
            // passes through unchanged.
            throw SCException.wrap(e);
        }
        // This call sits outside the try, so whatever it throws is not passed through wrap.
        conn.execute(m, 200);
    }
}
