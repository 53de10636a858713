/*
 * Turns the property map of a configuration resource into eleven String settings: environment, the
 * IMS and SC endpoints, service, client id and secret, code, user, user client id, username and
 * password. Connection code reads them through the SCConfig getters. AemHost.ccUser builds one
 * from a copied config node in which user-client-id, username and password have been replaced.
 */
package com.adobe.scc.impl;

import com.adobe.scc.spi.SCConfig;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;

/**
 * SC settings read from the configuration resource. The values are copied,
 * since the resource's resolver is closed right after.
 */
public class SCConfigImpl implements SCConfig {

    private final String environment;
    private final String imsEndpoint;
    private final String scEndpoint;
    private final String service;
    private final String clientId;
    private final String clientSecret;
    private final String code;
    private final String user;
    private final String userClientId;
    private final String username;
    private final String password;

    /**
     * Constructor
     *
     * @param resource configuration resource
     */
    public SCConfigImpl(Resource resource) {
        // If the resource cannot be adapted, adaptTo returns null and the next line throws
        // NullPointerException.
        ValueMap map = resource.adaptTo(ValueMap.class);
        // Nothing is validated here: a property that is missing, or cannot be converted to String,
        // becomes null. A gap only shows up when the matching getter's value is used.
        this.environment = map.get(PROPERTY_ENVIRONMENT, String.class);
        this.imsEndpoint = map.get(PROPERTY_IMS_ENDPOINT, String.class);
        this.scEndpoint = map.get(PROPERTY_SC_ENDPOINT, String.class);
        this.service = map.get(PROPERTY_SERVICE, String.class);
        this.clientId = map.get(PROPERTY_CLIENT_ID, String.class);
        this.clientSecret = map.get(PROPERTY_CLIENT_SECRET, String.class);
        this.code = map.get(PROPERTY_CODE, String.class);
        this.user = map.get(PROPERTY_USER, String.class);
        this.userClientId = map.get(PROPERTY_USER_CLIENT_ID, String.class);
        this.username = map.get(PROPERTY_USERNAME, String.class);
        this.password = map.get(PROPERTY_PASSWORD, String.class);
    }

    public String getEnvironment() {
        return environment;
    }

    /**
     * Like every getter here, this returns the value copied at construction, which may be null.
     */
    public String getIMSEndpoint() {
        return imsEndpoint;
    }

    public String getSCEndpoint() {
        return scEndpoint;
    }

    public String getService() {
        return service;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getCode() {
        return code;
    }

    public String getUser() {
        return user;
    }

    public String getUserClientId() {
        return userClientId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

}
