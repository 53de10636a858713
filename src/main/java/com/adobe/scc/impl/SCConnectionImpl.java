/*
 * Wraps one HTTP client and two IMS tokens into the SC REST calls for assets, collections, groups,
 * users, subscriptions and activities. Each request is built by a create helper or by prepare,
 * which add the bearer header and a request id. It is then sent through execute, which turns the
 * status into a body, a null for a missing item, or an SCException. Item and group calls use the
 * user token, while subscriptions and user lookups use the service token. Items built here are
 * handed this connection. Close shuts down the connection manager that serves all of its requests.
 */
package com.adobe.scc.impl;

import com.adobe.scc.api.SCException;
import com.adobe.scc.spi.IMSToken;
import com.adobe.scc.spi.SCAsset;
import com.adobe.scc.spi.SCCollection;
import com.adobe.scc.spi.SCConnection;
import com.adobe.scc.spi.SCGroup;
import com.adobe.scc.spi.SCUser;
import com.day.cq.dam.api.Asset;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.io.IOUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection to SC
 */
public class SCConnectionImpl implements SCConnection {

    private static final Logger logger =
            LoggerFactory.getLogger(SCConnectionImpl.class);

    /**
     * Prefix of every X-Request-Id this connection sends; connections from one factory share it.
     */
    private final String id;
    private final String endpoint;
    private final HttpClient client;
    /**
     * The service token authorizes subscriptions and user lookups; the user token authorizes item,
     * group and activity calls.
     */
    private final IMSToken serviceToken;
    private final IMSToken userToken;
    /**
     * Static, so the count rises across every connection in the JVM: two connections from a
     * factory with id abc, each sending one request, send abc-1 and abc-2.
     */
    private static final AtomicInteger requests = new AtomicInteger();

    /**
     * Constructor
     *
     * @param id connection id, the prefix of its request ids
     * @param endpoint SC endpoint
     * @param client HTTP client
     * @param serviceToken service token
     * @param userToken user token
     */
    public SCConnectionImpl(String id, String endpoint, HttpClient client,
            IMSToken serviceToken, IMSToken userToken) {
        this.id = id;
        this.endpoint = endpoint;
        this.client = client;
        this.serviceToken = serviceToken;
        this.userToken = userToken;
    }

    public String getId() {
        return id;
    }

    public IMSToken getServiceToken() {
        return serviceToken;
    }

    public IMSToken getUserToken() {
        return userToken;
    }

    HttpClient getHttpClient() {
        return client;
    }

    /**
     * These four helpers append the path to the endpoint as it stands, so /assets/42 on endpoint E
     * targets E/assets/42, and all of them authorize with the user token.
     */
    GetMethod createGet(String path) {
        return prepare(new GetMethod(endpoint + path), userToken);
    }

    PostMethod createPost(String path) {
        return prepare(new PostMethod(endpoint + path), userToken);
    }

    PutMethod createPut(String path) {
        return prepare(new PutMethod(endpoint + path), userToken);
    }

    DeleteMethod createDelete(String path) {
        return prepare(new DeleteMethod(endpoint + path), userToken);
    }

    /**
     * Only adds headers; a null token fails here with a NullPointerException, since its header
     * value is read at once.
     */
    private <T extends HttpMethod> T prepare(T m, IMSToken token) {
        m.addRequestHeader("Authorization", token.getAuthorizationHeaderValue());
        m.addRequestHeader("X-Request-Id", id + "-" + requests.incrementAndGet());
        return m;
    }

    /**
     * Executes a method and answers its body. A GET or DELETE of an unknown
     * item answers null.
     *
     * @param m method
     * @param expected expected status
     * @return response body, null if not found
     * @throws SCException on any other status
     */
    String execute(HttpMethod m, int expected) {
        // Any exception from sending or reading is rethrown through wrap. The SCException raised
        // for a wrong status passes through unchanged, while IO errors become an SCException with
        // status 0.
        try {
            int code = client.executeMethod(m);
            // GetMethod and DeleteMethod are not entity-enclosing, so their 404 answers null. A
            // POST or PUT that gets 404 falls through to the next check and throws with status
            // 404.
            if (code == 404 && !(m instanceof EntityEnclosingMethod)) {
                return null;
            }
            // Only the exact expected code counts, so execute(post, 201) that gets 200 throws
            // SCException(200, body).
            if (code != expected) {
                throw new SCException(code, m.getResponseBodyAsString());
            }
            return m.getResponseBodyAsString();
        } catch (Exception e) {
            throw SCException.wrap(e);
        } finally {
            // Runs in every outcome, after the body has been read, so the pooled connection goes
            // back to the manager; response headers such as ETag stay readable on the method.
            m.releaseConnection();
        }
    }

    /**
     * Executes a method creating an item, and answers the item's JSON with
     * the id of its location.
     */
    JSONObject executeCreate(EntityEnclosingMethod m) throws JSONException {
        // The body is known to be present, since a POST is never answered with null. The new
        // item's id comes from its Location header and replaces any id in the body.
        JSONObject o = new JSONObject(execute(m, 201));
        o.put("id", SCUtil.getIdFromURL(m.getResponseHeader("Location").getValue()));
        return o;
    }

    /**
     * Answers null when the response has no ETag, and the item then keeps a null entity tag.
     */
    static String getETag(HttpMethod m) {
        Header header = m.getResponseHeader("ETag");
        return header == null ? null : header.getValue();
    }

    /**
     * Sends the raw content with the name as a query parameter and the given MIME type as content
     * type.
     */
    SCAsset createAsset(String path, String name, InputStream in,
            String mimeType) {
        PostMethod m = createPost(path);
        try {
            m.setQueryString(new NameValuePair[] {
                    new NameValuePair("name", name)});
            m.setRequestEntity(new InputStreamRequestEntity(in, mimeType));
            return new SCAssetImpl(this, executeCreate(m), getETag(m));
        } catch (JSONException e) {
            throw SCException.wrap(e);
        } finally {
            // The stream is closed in every outcome, so the caller hands it over and must not use
            // it again.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Uploads the stream of the asset's original rendition, under the asset's name and MIME type.
     */
    public SCAsset createAsset(Asset asset) {
        return createAsset("/assets", asset.getName(),
                asset.getOriginal().getStream(), asset.getMimeType());
    }

    /**
     * The content comes from adapting the resource to an InputStream, and its type from the
     * resource metadata.
     */
    public SCAsset createAsset(Resource resource) {
        return createAsset("/assets", resource.getName(),
                resource.adaptTo(InputStream.class),
                resource.getResourceMetadata().getContentType());
    }

    public SCAsset getAsset(String assetId) {
        GetMethod m = createGet("/assets/" + assetId);
        try {
            String body = execute(m, 200);
            // A 404 gives a null body and so a null asset; otherwise the response ETag is kept on
            // the asset.
            return body == null ? null
                    : new SCAssetImpl(this, new JSONObject(body), getETag(m));
        } catch (JSONException e) {
            throw SCException.wrap(e);
        }
    }

    public SCAsset[] getAssets() {
        return SCAssetImpl.toAssets(this, getArray("/assets", "assets"));
    }

    /**
     * Catches every exception, including the UnsupportedEncodingException that StringRequestEntity
     * declares, where createAsset catches only JSONException.
     */
    SCCollection createCollection(String path, String name, JSONObject data) {
        PostMethod m = createPost(path);
        try {
            JSONObject o = new JSONObject().put("name", name).put("data", data);
            m.setRequestEntity(new StringRequestEntity(
                    o.toString(), "application/json", "UTF-8"));
            return new SCCollectionImpl(this, executeCreate(m), getETag(m));
        } catch (Exception e) {
            throw SCException.wrap(e);
        }
    }

    public SCCollection createCollection(String name, JSONObject data) {
        return createCollection("/collections", name, data);
    }

    public SCCollection getCollection(String collectionId) {
        GetMethod m = createGet("/collections/" + collectionId);
        try {
            String body = execute(m, 200);
            return body == null ? null
                    : new SCCollectionImpl(this, new JSONObject(body), getETag(m));
        } catch (JSONException e) {
            throw SCException.wrap(e);
        }
    }

    public SCCollection[] getCollections() {
        return SCCollectionImpl.toCollections(this,
                getArray("/collections", "collections"));
    }

    /**
     * Gets a listing of items.
     *
     * @param path listing path
     * @param key key of the array in the listing
     * @return the items' JSON
     */
    JSONArray getArray(String path, String key) {
        try {
            String body = execute(createGet(path), 200);
            // Unlike the single-item gets, a listing that answers 404 is an error. It is raised
            // with status 404 and the path as message.
            if (body == null) {
                throw new SCException(404, path);
            }
            return new JSONObject(body).getJSONArray(key);
        } catch (JSONException e) {
            throw SCException.wrap(e);
        }
    }

    /**
     * Made with the service token; only the new subscription's id, taken from Location, is
     * answered.
     */
    public String subscribe(URL callbackUrl) {
        PostMethod m = prepare(new PostMethod(endpoint + "/subscriptions"),
                serviceToken);
        try {
            String body = new JSONObject()
                    .put("callback", callbackUrl.toString()).toString();
            m.setRequestEntity(
                    new StringRequestEntity(body, "application/json", "UTF-8"));
            return executeCreate(m).getString("id");
        } catch (Exception e) {
            throw SCException.wrap(e);
        }
    }

    public void unsubscribe(String subscriptionId) {
        // A 404 on this DELETE makes execute answer null, so unsubscribing an unknown id passes
        // without error.
        execute(prepare(new DeleteMethod(endpoint + "/subscriptions/"
                + subscriptionId), serviceToken), 200);
    }

    public SCGroup createGroup(String name) {
        PostMethod m = createPost("/groups");
        try {
            String body = new JSONObject().put("name", name).toString();
            m.setRequestEntity(
                    new StringRequestEntity(body, "application/json", "UTF-8"));
            JSONObject o = executeCreate(m);
            // The id comes from Location; the owner is taken from the response body when present,
            // else null.
            return new SCGroupImpl(this, o.getString("id"), name,
                    o.optString("ownerId", null));
        } catch (Exception e) {
            throw SCException.wrap(e);
        }
    }

    public SCGroup getGroup(String groupId) {
        try {
            String body = execute(createGet("/groups/" + groupId), 200);
            // An unknown group answers null, and a body without an id fails with a wrapped
            // JSONException.
            if (body == null) {
                return null;
            }
            JSONObject o = new JSONObject(body);
            return new SCGroupImpl(this, o.getString("id"),
                    o.optString("name", null), o.optString("ownerId", null));
        } catch (JSONException e) {
            throw SCException.wrap(e);
        }
    }

    /**
     * The location is a full URL, not a path under the endpoint, so a link received in a
     * notification is fetched as it stands.
     */
    public JSONObject getActivity(String location) {
        try {
            String body = execute(
                    prepare(new GetMethod(location), userToken), 200);
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            throw SCException.wrap(e);
        }
    }

    public SCUser findUser(String email) {
        // Sent with the service token and the email as a query parameter; a 404 answers null
        // through toUser.
        GetMethod m = prepare(new GetMethod(endpoint + "/users"), serviceToken);
        m.setQueryString(new NameValuePair[] {
                new NameValuePair("email", email)});
        return toUser(execute(m, 200));
    }

    public SCUser getUser(String userId) {
        return toUser(execute(prepare(
                new GetMethod(endpoint + "/users/" + userId), serviceToken), 200));
    }

    /**
     * Shared by both user lookups: a null body from a 404 stays null, and unreadable JSON is
     * wrapped.
     */
    private SCUser toUser(String body) {
        try {
            return body == null ? null : new SCUserImpl(this, new JSONObject(body));
        } catch (JSONException e) {
            throw SCException.wrap(e);
        }
    }

    /**
     * The cast expects the client to be built the way SCConnectionFactory builds it, on a
     * MultiThreadedHttpConnectionManager.
     */
    public void close() {
        ((MultiThreadedHttpConnectionManager) client.getHttpConnectionManager())
                .shutdown();
        logger.trace("Connection closed: {}", this);
    }

    @Override
    public String toString() {
        // Shows only id and endpoint, so logging a connection leaves its tokens out.
        return "Connection(id:" + id + ",endpoint:" + endpoint + ")";
    }
}
