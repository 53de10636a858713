/*
 * Represents one remote group, addressed by its id, and carries out membership, activity and
 * deletion calls against it over HTTP. Each operation follows the same path: the connection builds
 * a request for a path under "/groups/<id>", the connection's HttpClient runs it, and the returned
 * status is checked against the single code that counts as success. Any other status, and any
 * exception, leaves through SCException.wrap. The connection is released in a finally block. All
 * fields are final, so instances hold no state that changes between calls.
 */
package com.adobe.scc.impl;

import com.adobe.granite.activitystreams.Activity;
import com.adobe.scc.api.SCException;
import com.adobe.scc.spi.SCGroup;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Group implementation
 * 
 */
class SCGroupImpl implements SCGroup {

	private static final Logger logger = 
	        LoggerFactory.getLogger(SCGroupImpl.class);

    /**
     * Appended after "/groups/<id>"; for example, id "g1" gives "/groups/g1/memberships".
     */
    private static final String API_MEMBERSHIPS = "/memberships";
    private static final String API_ACTIVITYSTREAM = "/activitystream";

    private final SCConnectionImpl conn;

    // Properties
    private final String id;
    private final String name;
    private final String ownerId;

    /**
     * Constructor
     *
     * @param conn connection
     * @param id group identifier
     * @param name group name
     * @param ownerId group owner
     */
    public SCGroupImpl(SCConnectionImpl conn, 
            String id, String name, String ownerId) {
        this.conn = conn;
        this.id = id;
        this.name = name;
        this.ownerId = ownerId;
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCGroup#getId()
     */
    @Override
    public String getId() {
        return id;
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCGroup#getETag()
     */
    public String getETag() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCGroup#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCGroup#getOwnerId()
     */
    @Override
    public String getOwnerId() {
        return ownerId;
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCGroup#addMember(java.lang.String)
     */
    @Override
    public void addMember(String uid) {
        // Ids are concatenated as given, so id "g1" and uid "u7" produce
        // "/groups/g1/memberships/u7".
        PostMethod m = conn.createPost(
                "/groups/" + id + API_MEMBERSHIPS + "/" + uid);
        try {
            int code = conn.getHttpClient().executeMethod(m);
            // Only 201 counts as a successful add; any other status, 200 included, becomes an
            // SCException that carries the code and the response body.
            if (code != 201) {
                throw new SCException(code, m.getResponseBodyAsString());
            }
        } catch(Exception e) {
            // This catch also receives the SCException thrown just above, so every failure path
            // passes through SCException.wrap.
            throw SCException.wrap(e);
        } finally {
            // Runs on success and failure alike, so the response body has to be read before this
            // point.
            m.releaseConnection();
        }
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCGroup#getMembers()
     */
    @Override
    public Set<String> getMembers() {
        GetMethod m = conn.createGet("/groups/" + id);
        try {
            // With this flag the group response includes "declaredMemberIds"; if that key is
            // missing, getJSONArray throws a JSONException, which ends up wrapped.
            m.setQueryString(new NameValuePair[] { 
                    new NameValuePair("get_declared_members", "true")});
            int code = conn.getHttpClient().executeMethod(m);
            if (code != 200) {
                throw new SCException(code, m.getResponseBodyAsString());
            }

            String body = m.getResponseBodyAsString();
            JSONObject o = new JSONObject(body);
            JSONArray a = o.getJSONArray("declaredMemberIds");

            // A HashSet drops duplicate ids and keeps no order; an empty array yields an empty
            // set.
            Set<String> members = new HashSet<String>();
            for(int i=0; i<a.length(); i++) {
                members.add(a.getString(i));
            }

            return members;
        } catch(Exception e) {
            throw SCException.wrap(e);
        } finally {
            m.releaseConnection();
        }
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCGroup#removeMember(java.lang.String)
     */
    @Override
    public void removeMember(String uid) {
        DeleteMethod m = conn.createDelete(
                "/groups/" + id + API_MEMBERSHIPS + "/" + uid);
        try {
            int code = conn.getHttpClient().executeMethod(m);
            // Removal expects 200, whereas addMember expects 201.
            if (code != 200) {
                throw new SCException(code, m.getResponseBodyAsString());
            }
        } catch(Exception e) {
            throw SCException.wrap(e);
        } finally {
            m.releaseConnection();
        }
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCGroup#addActivity(com.adobe.granite.activitystreams.Activity)
     */
    @Override
    public void addActivity(Activity activity) {
        PostMethod m = conn.createPost(
                "/groups/" + id + API_ACTIVITYSTREAM);
        try {
            // Converted through toJSON so that an "actor" object is present before the body is
            // serialized.
            String body = toJSON(activity).toString();
            m.setRequestEntity(
                    new StringRequestEntity(body, "application/json", "UTF-8"));
            int code = conn.getHttpClient().executeMethod(m);
            if (code != 201) {
                throw new SCException(code, m.getResponseBodyAsString());
            }
        } catch(Exception e) {
            throw SCException.wrap(e);
        } finally {
            m.releaseConnection();
        }
    }

    /**
     * Adds an actor object built from "actorId" when the activity JSON has none; for example,
     * actorId "u7" becomes "actor": {"id": "u7"}. If "actorId" is also absent, o.get throws a
     * JSONException.
     */
    private static JSONObject toJSON(Activity activity) throws JSONException {
        JSONObject o = activity.toJSON();
        if (!o.has("actor")) {
            JSONObject actor = new JSONObject();
            actor.put("id", o.get("actorId"));
            o.put("actor", actor);
        }
        return o;
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCGroup#delete()
     */
    @Override
    public boolean delete() {
        DeleteMethod m = conn.createDelete("/groups/" + id);
        try {
            int code = conn.getHttpClient().executeMethod(m);
            // 200 means the group was deleted and 404 means it was already gone. 412 raises an
            // SCException with a message but no code, and any other status raises one with the
            // code and body.
            if (code == 200) {
                return true;
            } else if (code == 404) {
                return false;
            } else if (code == 412) {
                throw new SCException("Unable to delete stale group: " + id);
            } else {
                throw new SCException(code, m.getResponseBodyAsString());
            }
        } catch(Exception e) {
            throw SCException.wrap(e);
        } finally {
            m.releaseConnection();
        }
    }

    /*
     * 
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "Group(id:" + id + ",name:" + name + ")";
    }
}
