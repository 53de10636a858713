package com.adobe.scc.impl;

import com.adobe.scc.api.SCException;
import com.adobe.scc.spi.IMSToken;
import com.adobe.scc.spi.SCConfig;
import com.adobe.scc.spi.SCConnection;

import java.util.UUID;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates connections to SC, asking IMS for the tokens that are missing or
 * have expired. All connections of one factory share its id.
 */
public class SCConnectionFactory {

    private static final Logger logger =
            LoggerFactory.getLogger(SCConnectionFactory.class);

    private static final String API_TOKEN = "/ims/token";

    /**
     * One id per factory: every connection it creates carries it, so the request ids of all those
     * connections share this prefix.
     */
    private final String id = UUID.randomUUID().toString();

    /**
     * Creates a connection.
     *
     * @param config SC settings
     * @param serviceToken service token, or null
     * @param userToken user token, or null
     * @return connection holding the tokens it uses
     * @throws SCException if a token can't be had
     */
    public SCConnection createConnection(SCConfig config,
            IMSToken serviceToken, IMSToken userToken) {
        // Each call builds its own client and connection manager. The returned connection owns
        // them and shuts the manager down in close.
        HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());

        // A token is fetched only when it is missing or expired. A token that has not expired
        // passes through unchanged, even if the server would refuse it.
        if (serviceToken == null || serviceToken.hasExpired()) {
            serviceToken = requestToken(client, config, new NameValuePair[] {
                    new NameValuePair("grant_type", "authorization_code"),
                    new NameValuePair("client_id", config.getClientId()),
                    new NameValuePair("client_secret", config.getClientSecret()),
                    new NameValuePair("code", config.getCode())});
        }

        if (userToken == null || userToken.hasExpired()) {
            userToken = requestToken(client, config, new NameValuePair[] {
                    new NameValuePair("grant_type", "password"),
                    new NameValuePair("client_id", config.getUserClientId()),
                    new NameValuePair("username", config.getUsername()),
                    new NameValuePair("password", config.getPassword())});
        }

        return new SCConnectionImpl(id, config.getSCEndpoint(), client,
                serviceToken, userToken);
    }

    private IMSToken requestToken(HttpClient client, SCConfig config,
            NameValuePair[] params) {
        PostMethod m = new PostMethod(config.getIMSEndpoint() + API_TOKEN);
        try {
            m.setRequestBody(params);
            int code = client.executeMethod(m);
            if (code != 200) {
                throw new SCException(code, m.getResponseBodyAsString());
            }

            JSONObject o = new JSONObject(m.getResponseBodyAsString());
            IMSTokenImpl token = new IMSTokenImpl(IMSToken.TokenType.BEARER,
                    o.getString("access_token"),
                    System.currentTimeMillis() + o.getLong("expires_in"));
            // user_id is optional in the response. Without it the token has no user id.
            if (o.has("user_id")) {
                token.setUserId(o.getString("user_id"));
            }
            // params[1] is client_id in both requests. Keep it second, or this line logs whatever
            // moves there, such as the client secret or the username.
            logger.debug("Token received from IMS for {}", params[1].getValue());
            return token;
        } catch (Exception e) {
            // no connection is returned, so its connection manager is shut down
            ((MultiThreadedHttpConnectionManager) client.getHttpConnectionManager())
                    .shutdown();
            throw SCException.wrap(e);
        } finally {
            m.releaseConnection();
        }
    }
}
