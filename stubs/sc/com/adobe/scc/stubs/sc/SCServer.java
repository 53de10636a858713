// A stand-in for Adobe Creative Cloud's storage service (SC) and IMS, written for this project
// from sc-api.md; it does the real work in memory (tokens, assets, collections, groups,
// subscriptions and notifications). Not Adobe code.
package com.adobe.scc.stubs.sc;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.commons.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SCServer {

    private static final Logger log = LoggerFactory.getLogger(SCServer.class);
    private static final long TOKEN_LIFE = 24L * 60 * 60 * 1000;
    private static final String JSON = "application/json";
    private static final String FORM = "application/x-www-form-urlencoded";

    private final HttpServer server;
    private final ExecutorService handlers = Executors.newCachedThreadPool(r -> daemon(r, "sc-http"));
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> daemon(r, "sc-notifier"));
    private final byte[] key = new byte[32];
    private final String serviceClientId;
    private final Map<String, String[]> clients = new HashMap<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Asset> assets = new LinkedHashMap<>();
    private final Map<String, Coll> colls = new LinkedHashMap<>();
    private final Map<String, Group> groups = new HashMap<>();
    private final Map<String, String> subscriptions = new LinkedHashMap<>();
    private Token self;

    private static class Token {
        String value, clientId, userId;
        long created = System.currentTimeMillis();
        boolean expired() { return System.currentTimeMillis() > created + TOKEN_LIFE; }
    }

    private static class Asset {
        String id = newId(), name, mime, owner, parent, etag = etag(), annotations = "{}", annEtag = etag();
        byte[] content;
    }

    private static class Coll {
        String id = newId(), name, owner, parent, etag = etag();
        JSONObject data;
        JSONArray aces = new JSONArray();
        List<String> assets = new ArrayList<>(), colls = new ArrayList<>();
    }

    private static class Group {
        String id = newId(), name, owner, etag = etag();
        Set<String> members = new LinkedHashSet<>();
        Map<String, String> activities = new HashMap<>();
    }

    private static class Call {
        String method, principal, requestId, type = JSON, etag, location;
        Headers headers;
        Map<String, String> query;
        byte[] body, out;
        int status;
        List<Runnable> after = new ArrayList<>();
        String text() { return new String(body, UTF_8); }
    }

    private SCServer(int port, File usersFile) throws IOException {
        new SecureRandom().nextBytes(key);
        try {
            JSONObject conf = new JSONObject(new String(Files.readAllBytes(usersFile.toPath()), UTF_8));
            serviceClientId = conf.getString("serviceClientId");
            JSONArray a = conf.getJSONArray("clients");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                clients.put(o.getString("id"), new String[] {o.optString("secret", null), o.optString("code", null)});
            }
            a = conf.getJSONArray("users");
            for (int i = 0; i < a.length(); i++) {
                users.put(a.getJSONObject(i).getString("userId"), a.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException("Bad users file " + usersFile + ": " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(handlers);
        server.start();
    }

    public static SCServer start(int port, File usersFile) throws IOException {
        return new SCServer(port, usersFile);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getImsEndpoint() {
        return getUrl() + "/ims";
    }

    public String getScEndpoint() {
        return getUrl() + "/sc";
    }

    public synchronized List<String> getSubscriptions() {
        return new ArrayList<>(subscriptions.values());
    }

    public void stop() {
        server.stop(0);
        handlers.shutdown();
        notifier.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: SCServer <port> <users.json>");
            System.exit(2);
        }
        SCServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("SC + IMS stand-in at " + s.getUrl()
                + " (IMS endpoint " + s.getImsEndpoint() + ", SC endpoint " + s.getScEndpoint() + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        Call c = new Call();
        error(c, 404, "not_found");
        try {
            c.method = ex.getRequestMethod();
            c.headers = ex.getRequestHeaders();
            c.query = parseForm(ex.getRequestURI().getRawQuery());
            c.body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                if (path.equals("/ims/ims/token") && c.method.equals("POST")) {
                    token(c);
                } else if (path.startsWith("/sc/") && authorize(c)) {
                    sc(c, path.substring(4).split("/"));
                }
            }
        } catch (JSONException | IllegalArgumentException | MalformedURLException e) {
            c.after.clear();
            error(c, 400, "bad_request: " + e.getMessage());
        } catch (Exception e) {
            log.warn("Failed: {} {}", c.method, ex.getRequestURI(), e);
            c.after.clear();
            error(c, 500, "server_error");
        }
        try {
            Headers h = ex.getResponseHeaders();
            if (c.out != null) h.set("Content-Type", c.type);
            if (c.etag != null) h.set("ETag", c.etag);
            if (c.location != null) h.set("Location", c.location);
            ex.sendResponseHeaders(c.status, c.out == null || c.out.length == 0 ? -1 : c.out.length);
            if (c.out != null && c.out.length > 0) {
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(c.out);
                }
            }
        } finally {
            ex.close();
        }
        c.after.forEach(notifier::execute);
    }

    // IMS

    private void token(Call c) throws JSONException {
        Map<String, String> f = parseForm(c.text());
        String grant = f.get("grant_type"), clientId = f.get("client_id");
        String[] client = clientId == null ? null : clients.get(clientId);
        Token t;
        if ("authorization_code".equals(grant)) {
            if (client == null || client[0] == null || client[1] == null
                    || !client[0].equals(f.get("client_secret")) || !client[1].equals(f.get("code"))) {
                error(c, 400, "invalid_client");
                return;
            }
            t = issue(clientId, null);
        } else if ("password".equals(grant)) {
            if (client == null) {
                error(c, 400, "invalid_client");
                return;
            }
            JSONObject u = userByEmail(f.get("username"));
            if (u == null || !u.optString("password").equals(f.get("password"))) {
                error(c, 401, "invalid_credentials");
                return;
            }
            t = issue(clientId, u.getString("userId"));
        } else {
            error(c, 400, "unsupported_grant_type");
            return;
        }
        json(c, 200, obj("access_token", t.value, "token_type", "bearer", "expires_in", TOKEN_LIFE, "user_id", t.userId));
    }

    private Token issue(String clientId, String userId) throws JSONException {
        Token t = new Token();
        t.clientId = clientId;
        t.userId = userId;
        JSONObject payload = obj("client_id", clientId, "user_id", userId, "created_at", t.created, "expires_in", TOKEN_LIFE);
        String hp = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "." + b64(payload.toString().getBytes(UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            t.value = hp + "." + b64(mac.doFinal(hp.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        tokens.put(t.value, t);
        return t;
    }

    private boolean authorize(Call c) {
        String h = c.headers.getFirst("Authorization");
        Token t = h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? tokens.get(h.substring(7).trim()) : null;
        if (t != null && t.expired()) {
            tokens.remove(t.value);
            t = null;
        }
        if (t == null) {
            error(c, 401, "invalid_token");
            return false;
        }
        c.principal = t.userId != null ? t.userId : t.clientId;
        String rid = c.headers.getFirst("X-Request-Id");
        c.requestId = rid != null ? rid : "sc-" + newId();
        return true;
    }

    // SC

    private void sc(Call c, String[] p) throws Exception {
        int n = p.length;
        StringBuilder route = new StringBuilder(c.method).append(' ').append(p[0]);
        for (int i = 1; i < n; i++) {
            route.append('/').append(i % 2 == 0 || p[i].equals("asset_annotations") ? p[i] : "*");
        }
        Asset a = p[0].equals("assets") && n > 1 ? assets.get(p[1]) : null;
        Coll k = p[0].equals("collections") && n > 1 ? colls.get(p[1]) : null;
        Group g = p[0].equals("groups") && n > 1 ? groups.get(p[1]) : null;
        if (n > 1 && a == null && k == null && g == null && !p[0].equals("users") && !p[0].equals("subscriptions")) {
            return;
        }
        switch (route.toString()) {
            case "GET users":
            case "GET users/*":
                JSONObject u = n == 1 ? userByEmail(c.query.get("email")) : users.get(p[1]);
                if (u != null) {
                    json(c, 200, obj("userId", u.getString("userId"), "email", u.getString("email"),
                            "firstName", u.optString("firstName"), "lastName", u.optString("lastName")));
                }
                break;
            case "POST assets":
                createAsset(c, null);
                break;
            case "GET assets":
                json(c, 200, list("assets", assets.values().stream()
                        .filter(x -> x.parent == null && x.owner.equals(c.principal)).map(SCServer::assetJson)));
                break;
            case "GET assets/*":
                c.etag = a.etag;
                json(c, 200, assetJson(a));
                break;
            case "DELETE assets/*":
                assets.remove(a.id);
                Coll holder = a.parent == null ? null : colls.get(a.parent);
                if (holder != null) {
                    holder.assets.remove(a.id);
                    holder.etag = etag();
                }
                notify(c, "asset_deleted", "asset_id", a.id);
                ok(c, null);
                break;
            case "GET assets/*/content":
                ok(c, a.etag);
                c.type = a.mime;
                c.out = a.content;
                break;
            case "PUT assets/*/content":
                a.content = c.body;
                a.mime = c.headers.getFirst("Content-Type") != null ? c.headers.getFirst("Content-Type") : a.mime;
                a.etag = etag();
                notify(c, "asset_updated", "asset_id", a.id);
                ok(c, a.etag);
                break;
            case "GET assets/*/metadata/asset_annotations":
                ok(c, a.annEtag);
                c.out = a.annotations.getBytes(UTF_8);
                break;
            case "PUT assets/*/metadata/asset_annotations":
                if (!sameTag(c.headers.getFirst("If-Match"), a.annEtag)) {
                    error(c, 412, "precondition_failed");
                    return;
                }
                a.annotations = new JSONObject(c.text()).toString();
                a.annEtag = etag();
                notify(c, "metadata_updated", "asset_id", a.id, "categories", new JSONArray().put("annotations"));
                ok(c, a.annEtag);
                break;
            case "POST collections":
                createColl(c, null);
                break;
            case "GET collections":
                json(c, 200, list("collections", colls.values().stream()
                        .filter(x -> x.parent == null && x.owner.equals(c.principal)).map(SCServer::collJson)));
                break;
            case "GET collections/*":
                c.etag = k.etag;
                json(c, 200, collJson(k));
                break;
            case "DELETE collections/*":
                if (!"true".equals(c.query.get("recursive")) && !(k.assets.isEmpty() && k.colls.isEmpty())) {
                    error(c, 409, "not_empty");
                    return;
                }
                removeColl(k);
                Coll parent = k.parent == null ? null : colls.get(k.parent);
                if (parent != null) {
                    parent.colls.remove(k.id);
                    parent.etag = etag();
                }
                notify(c, "collection_deleted", "collection_id", k.id);
                ok(c, null);
                break;
            case "POST collections/*/assets":
                createAsset(c, k);
                break;
            case "GET collections/*/assets":
                json(c, 200, list("assets", k.assets.stream().map(id -> assetJson(assets.get(id)))));
                break;
            case "POST collections/*/collections":
                createColl(c, k);
                break;
            case "GET collections/*/collections":
                json(c, 200, list("collections", k.colls.stream().map(id -> collJson(colls.get(id)))));
                break;
            case "PUT collections/*/data":
                Object v = new JSONTokener(c.text()).nextValue();
                if (!(v instanceof JSONObject) && v != JSONObject.NULL) {
                    throw new JSONException("data must be an object");
                }
                k.data = v instanceof JSONObject ? (JSONObject) v : null;
                k.etag = etag();
                notify(c, "collection_updated", "collection_id", k.id);
                ok(c, k.etag);
                break;
            case "GET collections/*/acl":
                c.etag = k.etag;
                json(c, 200, obj("aces", k.aces));
                break;
            case "PUT collections/*/acl":
                k.aces = new JSONObject(c.text()).getJSONArray("aces");
                k.etag = etag();
                ok(c, k.etag);
                break;
            case "POST groups":
                g = new Group();
                g.name = new JSONObject(c.text()).getString("name");
                g.owner = c.principal;
                g.members.add(c.principal);
                groups.put(g.id, g);
                created(c, "/groups/" + g.id, g.etag, groupJson(g, false));
                break;
            case "GET groups/*":
                c.etag = g.etag;
                json(c, 200, groupJson(g, true));
                break;
            case "DELETE groups/*":
                String match = c.headers.getFirst("If-Match");
                if (match != null && !sameTag(match, g.etag)) {
                    error(c, 412, "precondition_failed");
                    return;
                }
                groups.remove(g.id);
                notify(c, "group_update_completed", "group_id", g.id);
                ok(c, null);
                break;
            case "POST groups/*/memberships/*":
            case "DELETE groups/*/memberships/*":
                if (!users.containsKey(p[3])) {
                    return;
                }
                boolean post = c.method.equals("POST");
                if (post ? g.members.add(p[3]) : g.members.remove(p[3])) {
                    g.etag = etag();
                    notify(c, "group_update_completed", "group_id", g.id);
                }
                ok(c, null);
                c.status = post ? 201 : 200;
                break;
            case "POST groups/*/activitystream":
                new JSONObject(c.text());
                String id = newId(), stream = getScEndpoint() + "/groups/" + g.id + "/activitystream";
                g.activities.put(id, c.text());
                created(c, "/groups/" + g.id + "/activitystream/" + id, null, obj("id", id));
                notify(c, "activity_created", "activity_stream", stream, "location", c.location);
                break;
            case "GET groups/*/activitystream/*":
                if (g.activities.containsKey(p[3])) {
                    ok(c, null);
                    c.out = g.activities.get(p[3]).getBytes(UTF_8);
                }
                break;
            case "POST subscriptions":
                String callback = new JSONObject(c.text()).getString("callback"), sid = newId(), tok = selfToken();
                new URL(callback);
                subscriptions.put(sid, callback);
                created(c, "/subscriptions/" + sid, null, obj("id", sid, "callback", callback));
                String form = "Type=SubscriptionConfirmation&SubscriptionId=" + sid;
                c.after.add(() -> post(callback, FORM, form, tok));
                break;
            case "DELETE subscriptions/*":
                if (subscriptions.remove(p[1]) != null) {
                    ok(c, null);
                }
                break;
            default:
        }
    }

    private void createAsset(Call c, Coll parent) throws JSONException {
        String name = c.query.get("name");
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("name is required");
        Asset a = new Asset();
        a.name = name;
        a.mime = c.headers.getFirst("Content-Type") != null ? c.headers.getFirst("Content-Type") : "application/octet-stream";
        a.owner = c.principal;
        a.content = c.body;
        assets.put(a.id, a);
        if (parent != null) {
            a.parent = parent.id;
            parent.assets.add(a.id);
            parent.etag = etag();
            notify(c, "collection_updated", "collection_id", parent.id);
        }
        created(c, "/assets/" + a.id, a.etag, assetJson(a));
    }

    private void createColl(Call c, Coll parent) throws JSONException {
        JSONObject o = new JSONObject(c.text());
        Coll k = new Coll();
        k.name = o.getString("name");
        k.data = o.optJSONObject("data");
        k.owner = c.principal;
        colls.put(k.id, k);
        if (parent != null) {
            k.parent = parent.id;
            parent.colls.add(k.id);
            parent.etag = etag();
            notify(c, "collection_updated", "collection_id", parent.id);
        }
        created(c, "/collections/" + k.id, k.etag, collJson(k));
    }

    private void removeColl(Coll k) {
        for (String id : k.assets) assets.remove(id);
        for (String id : k.colls) removeColl(colls.get(id));
        colls.remove(k.id);
    }

    // Queues one message for every subscriber; the calls go out after the response.
    private void notify(Call c, String subject, Object... kv) throws JSONException {
        JSONObject m = obj("MessageId", newId(), "RequestId", c.requestId, "Subject", subject,
                "Message", obj(kv).put("user_id", c.principal));
        String body = obj("Messages", new JSONArray().put(m)).toString(), tok = selfToken();
        for (String callback : subscriptions.values()) {
            c.after.add(() -> post(callback, JSON, body, tok));
        }
    }

    private String selfToken() throws JSONException {
        if (self == null || self.expired()) self = issue(serviceClientId, null);
        return self.value;
    }

    private void post(String callback, String type, String body, String token) {
        try {
            HttpURLConnection h = (HttpURLConnection) new URL(callback).openConnection();
            h.setRequestMethod("POST");
            h.setDoOutput(true);
            h.setConnectTimeout(5000);
            h.setReadTimeout(60000);
            h.setRequestProperty("Content-Type", type);
            h.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream o = h.getOutputStream()) {
                o.write(body.getBytes(UTF_8));
            }
            int code = h.getResponseCode();
            if (code >= 300) log.warn("Callback {} answered {} to {}", callback, code, body);
            h.disconnect();
        } catch (IOException e) {
            log.warn("Callback {} failed: {}", callback, e.toString());
        }
    }

    // helpers

    private JSONObject userByEmail(String email) {
        for (JSONObject u : users.values()) {
            if (u.optString("email").equalsIgnoreCase(email == null ? "" : email)) return u;
        }
        return null;
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static JSONObject list(String key, Stream<JSONObject> items) {
        return obj(key, new JSONArray(items.collect(Collectors.toList())));
    }

    private static JSONObject assetJson(Asset a) {
        return obj("id", a.id, "name", a.name, "mimeType", a.mime);
    }

    private static JSONObject collJson(Coll k) {
        return obj("id", k.id, "name", k.name, "data", k.data == null ? JSONObject.NULL : k.data);
    }

    private static JSONObject groupJson(Group g, boolean members) {
        return obj("id", g.id, "name", g.name, "ownerId", g.owner, "declaredMemberIds", members ? new JSONArray(g.members) : null);
    }

    private void created(Call c, String path, String etag, JSONObject o) {
        c.location = getScEndpoint() + path;
        c.etag = etag;
        json(c, 201, o);
    }

    private static void json(Call c, int status, JSONObject o) {
        c.status = status;
        c.type = JSON;
        c.out = o.toString().getBytes(UTF_8);
    }

    private static void ok(Call c, String etag) {
        c.status = 200;
        c.out = null;
        c.etag = etag;
    }

    private static void error(Call c, int status, String error) {
        c.etag = null;
        c.location = null;
        c.status = status;
        c.type = JSON;
        c.out = ("{\"error\":" + JSONObject.quote(error) + "}").getBytes(UTF_8);
    }

    private static boolean sameTag(String a, String b) {
        return a != null && b != null && a.replace("W/", "").replace("\"", "").trim().equals(b.replace("\"", ""));
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) m.put(URLDecoder.decode(pair, UTF_8), "");
            else m.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return m;
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    private static String etag() {
        return "\"" + newId().replace("-", "").substring(0, 16) + "\"";
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
