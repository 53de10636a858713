/*
 * Declares the connection settings: an environment, two endpoints, a service with its client id,
 * client secret and code, and a user with a name, password and client id.
 */
package com.adobe.scc.spi;

public interface SCConfig {

    /**
     * These string constants hold hyphenated key names that line up one-to-one with the eleven
     * getters below.
     */
    String PROPERTY_ENVIRONMENT = "environment";
    String PROPERTY_IMS_ENDPOINT = "ims-endpoint";
    String PROPERTY_SC_ENDPOINT = "sc-endpoint";

    String PROPERTY_SERVICE = "service";
    String PROPERTY_CLIENT_ID = "client-id";
    String PROPERTY_CLIENT_SECRET = "client-secret";
    String PROPERTY_CODE = "code";

    String PROPERTY_USER = "user";
    String PROPERTY_USERNAME = "username";
    String PROPERTY_PASSWORD = "password";
    String PROPERTY_USER_CLIENT_ID = "user-client-id";

    String getEnvironment();

    String getIMSEndpoint();

    String getSCEndpoint();

    String getService();

    String getClientId();

    String getClientSecret();

    String getCode();

    String getUser();

    String getUserClientId();

    String getUsername();

    String getPassword();

}
