package com.adobe.scc.impl;

import com.adobe.scc.spi.SCUser;

import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SCUserImpl implements SCUser {

	private static final Logger logger = 
	        LoggerFactory.getLogger(SCUserImpl.class);

    private final SCConnectionImpl conn;

    private final String id;
    private final String firstName;
    private final String lastName;
    private final String email;

    /**
     * Constructor
     * 
     * @param conn SC connection
     * @param o User JSON representation
     * @throws JSONException if there is an error in the JSON
     */
    public SCUserImpl(SCConnectionImpl conn, JSONObject o) throws JSONException {
        this.conn = conn;
        // userId and email are required, and getString throws a JSONException if either is
        // missing. The names are optional and fall back to optString's default.
        this.id = o.getString("userId");
        this.firstName = o.optString("firstName");
        this.lastName = o.optString("lastName");
        this.email = o.getString("email");
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCUser#getId()
     */
    @Override
    public String getId() {
        return id;
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCUser#getFirstName()
     */
    @Override
    public String getFirstName() {
        return firstName;
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCUser#getLastName()
     */
    @Override
    public String getLastName() {
        return lastName;
    }

    /* (non-Javadoc)
     * @see com.adobe.scc.spi.SCUser#getEmail()
     */
    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        // Only id and email appear; names are left out.
        return "User(id:" + id + ",email:" + email + ")";
    }
}
