package com.adobe.scc.osgi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.scc.api.SCSyncService;
import com.adobe.scc.impl.SCUtil;
import com.adobe.scc.spi.SCConnection;
import com.adobe.scc.spi.SCDataSource;
import com.adobe.scc.stubs.host.AemHost;
import com.day.cq.dam.api.Asset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.junit.ClassRule;
import org.junit.Test;
import org.osgi.service.http.HttpService;

/**
 * Creative Cloud's notifications, delivered over HTTP to the subscription servlet.
 */
public class SubscriptionServletTest {

    /**
     * One host serves every test in the class, so each test shares a folder under its own name,
     * and state left by one test stays visible to the next.
     */
    @ClassRule
    public static AemHost host = new AemHost();

    private static final String JSON = "application/json";
    /**
     * A 40 by 30 image whose 40 by 40 fill is clipped to the canvas, so every pixel is opaque
     * blue.
     */
    private static final byte[] BLUE = png(Color.BLUE, 40, 30, 40);

    private final SCConnection conn = host.service(SCDataSource.class).createConnection();
    private final SCConnection cc = host.ccUser("alice@example.com", "alice-pass");
    private final String alice = cc.getUserToken().getAuthorizationHeaderValue(), sc = host.sc().getScEndpoint();
    private final String callback = host.sc().getSubscriptions().get(0); // the host's servlet

    /**
     * Paints a fill-by-fill square at the top left corner and leaves the rest of the ARGB canvas
     * fully transparent. For example, png(Color.RED, 20, 15, 5) gives a 20 by 15 image with a 5 by
     * 5 red corner.
     */
    private static byte[] png(Color color, int w, int h, int fill) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, fill, fill);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * Takes keys and values in turn. Keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static JSONObject json(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Extra headers come as name, value pairs. Authorization and Content-Type are set after them,
     * so they win over the same names. A byte array body is sent as it is; any other body is sent
     * as its toString in UTF-8.
     */
    private static HttpURLConnection http(String method, String url, String auth, String type, Object body,
            String... headers) throws IOException {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            h.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (auth != null) {
            h.setRequestProperty("Authorization", auth);
        }
        if (body != null) {
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", type);
            h.getOutputStream().write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8));
        }
        // Sends the request and reads the status line, so callers can read the code and headers
        // directly. A 4xx or 5xx status is returned here, not thrown.
        h.getResponseCode();
        return h;
    }

    private static Resource resource(String path) {
        return host.resolver().getResource(path);
    }

    private static int count(String path) {
        int n = 0;
        // The update clause consumes each child. The path must exist, since a missing resource
        // comes back as null.
        for (Iterator<Resource> i = resource(path).listChildren(); i.hasNext(); i.next()) {
            n++;
        }
        return n;
    }

    /**
     * Creates a folder holding a.png and shares it with a new group named after the folder plus
     * -team, with the test user added. Tests below look that group up by this name.
     */
    private static String share(String name) throws Exception {
        host.createAsset("/content/dam/" + name + "/a.png", BLUE, "image/png");
        host.service(SCSyncService.class).shareFolder(resource("/content/dam/" + name), null,
                host.createGroup(name + "-team")).addUser("alice@example.com");
        return "/content/dam/" + name;
    }

    @Test
    public void activationRegistersAndSubscribesDeactivationUndoesBoth() throws Exception {
        // Same host and port as the host's own callback, under the alias configured below.
        String url = callback.replace("/content/scc/notifications", "/subscribed");
        int subscriptions = host.sc().getSubscriptions().size();
        SCSubscriptionServlet servlet = host.registerInjectActivateService(SCSubscriptionServlet.class,
                "sc.subscription.host", "127.0.0.1", "sc.subscription.port", new URL(url).getPort(),
                "sc.subscription.alias", "/subscribed");
        // A 401 rather than a 404 shows that the servlet is mounted at the alias and refuses
        // unauthenticated calls.
        assertEquals(401, http("POST", url, null, null, null).getResponseCode());
        assertTrue(host.sc().getSubscriptions().contains(url));

        // Deactivation must both unmount the alias and remove the subscription it added.
        MockOsgi.deactivate(servlet, host.bundleContext());
        assertEquals(404, http("POST", url, null, null, null).getResponseCode());
        assertEquals(subscriptions, host.sc().getSubscriptions().size());

        // Without host and port, the servlet is expected neither to mount nor to subscribe.
        host.registerInjectActivateService(SCSubscriptionServlet.class, "sc.subscription.alias", "/subscribed");
        assertEquals(404, http("POST", url, null, null, null).getResponseCode());
        assertEquals(subscriptions, host.sc().getSubscriptions().size());
    }

    @Test
    public void onlyAuthorizableClientsJsonAndOthersChangesAreProcessed() throws Exception {
        String folder = share("notified");
        // A three-part bearer token whose middle part encodes client_id CreativeCloud. The outer
        // parts are arbitrary, so only that claim is expected to matter.
        String token = "Bearer x." + Base64.getUrlEncoder().encodeToString(
                "{\"client_id\":\"CreativeCloud\"}".getBytes(UTF_8)) + ".y";
        JSONObject message = json("MessageId", "m1", "RequestId", "cc-1", "Subject", "collection_deleted",
                "Message", json("collection_id", host.scId(folder), "user_id", "U-ALICE"));
        JSONObject body = json("Messages", new JSONArray().put(message));

        // A call with no token and a call with a user's token instead of the client's are both
        // refused.
        assertEquals(401, http("POST", callback, null, JSON, body).getResponseCode());
        assertEquals(401, http("POST", callback, alice, JSON, body).getResponseCode());
        // A non-JSON content type gets 200, but its messages are not applied.
        assertEquals(200, http("POST", callback, token, "application/x-www-form-urlencoded", body).getResponseCode());
        // A RequestId starting with this connection's id marks a change made from this side, which
        // is skipped, so the folder survives both calls.
        message.put("RequestId", conn.getId() + "-1");
        assertEquals(200, http("POST", callback, token, JSON, body).getResponseCode());
        assertNotNull(resource(folder));

        message.put("RequestId", "cc-2");
        // Any other RequestId is applied before the response returns, so no wait is needed before
        // checking that the folder is gone.
        assertEquals(200, http("POST", callback, token, JSON, body).getResponseCode());
        assertNull(resource(folder));
    }

    @Test
    public void assetAndCollectionAddedInCreativeCloudAreAddedToTheFolder() throws Exception {
        String folder = share("added-in-cc"), coll = host.scId(folder);
        // The new asset's id is taken from the Location header of the upload.
        String asset = SCUtil.getIdFromURL(http("POST", sc + "/collections/" + coll + "/assets?name=new.png",
                alice, "image/png", BLUE).getHeaderField("Location"));
        String sub = cc.getCollection(coll).createCollection("sub", null).getId();

        // Changes made in Creative Cloud reach the DAM later, so the test polls.
        AemHost.waitFor("sub", () -> sub.equals(host.scId(folder + "/sub")));
        AemHost.waitFor("new.png", () -> asset.equals(host.scId(folder + "/new.png")));
        assertArrayEquals(BLUE, IOUtils.toByteArray(
                resource(folder + "/new.png").adaptTo(Asset.class).getOriginal().getStream()));
    }

    @Test
    public void assetAndCollectionDeletedInCreativeCloudAreRemovedFromTheDam() throws Exception {
        String folder = share("deleted-in-cc");
        // Deleting one asset removes only that asset. The folder stays until its collection is
        // deleted.
        assertTrue(cc.getAsset(host.scId(folder + "/a.png")).delete());
        AemHost.waitFor("a.png removed", () -> resource(folder + "/a.png") == null);
        assertNotNull(resource(folder));

        assertTrue(cc.getCollection(host.scId(folder)).delete(true));
        AemHost.waitFor("folder removed", () -> resource(folder) == null);
    }

    @Test
    public void assetContentReplacedInCreativeCloudReplacesTheDamAsset() throws Exception {
        String path = share("replaced-in-cc") + "/a.png", id = host.scId(path);
        byte[] edited = png(Color.GREEN, 40, 30, 40);
        assertEquals(200, http("PUT", sc + "/assets/" + id + "/content", alice, "image/png", edited)
                .getResponseCode());

        // The content is replaced in place: the bytes change, but the asset's Creative Cloud id
        // stays the same.
        AemHost.waitFor("new bytes", () -> Arrays.equals(edited, IOUtils.toByteArray(
                resource(path).adaptTo(Asset.class).getOriginal().getStream())) && id.equals(host.scId(path)));
    }

    @Test
    public void groupDeletedInCreativeCloudClearsTheGroupsId() throws Exception {
        share("group-deleted");
        String id = host.createGroup("group-deleted-team").getProperty("sc-id")[0].getString();
        assertTrue(cc.getGroup(id).delete());
        AemHost.waitFor("sc-id cleared", () -> host.createGroup("group-deleted-team").getProperty("sc-id") == null);
    }

    @Test
    public void groupActivitiesFromCreativeCloudAreCopiedOnceAndNotPushedBack() throws Exception {
        String folder = share("cc-activities"), asset = host.scId(folder + "/a.png");
        Group group = host.createGroup("cc-activities-team");
        String stream = group.getPath() + "/activities/default";
        // Written from the servlet's request thread and read from the test thread.
        List<String> pushed = new CopyOnWriteArrayList<String>();
        // Records only activity_created notifications that carry this connection's id, that is,
        // activities pushed from AEM.
        host.service(HttpService.class).registerServlet("/probe", new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String body = IOUtils.toString(request.getReader());
                if (body.contains("activity_created") && body.contains(conn.getId())) {
                    pushed.add(body);
                }
            }
        }, null, null);
        String probe = conn.subscribe(new URL(callback.replace("/content/scc/notifications", "/probe")));

        // Three shapes of reference: a shared collection, a post whose target is an asset, and a
        // share that lists its items as a JSON string.
        JSONObject actor = json("id", "U-ALICE"), sub = json("subType", "sc-asset", "id", asset);
        JSONObject[] activities = {
            json("verb", "share", "actor", actor, "object",
                    json("id", host.scId(folder), "_additionalProperties", json("subType", "sc-collection"))),
            json("verb", "post", "actor", actor, "object", json("id", "note"),
                    "target", json("id", asset, "_additionalProperties", json("subType", "sc-asset"))),
            json("verb", "share", "actor", actor, "object", json("id", "several",
                    "_additionalProperties", json("items", new JSONArray().put(sub).toString())))};
        String[] locations = new String[3];
        for (int i = 0; i < 3; i++) {
            locations[i] = http("POST", sc + "/groups/" + group.getProperty("sc-id")[0].getString()
                    + "/activitystream", alice, JSON, activities[i]).getHeaderField("Location");
        }
        // One copy per Creative Cloud activity, keyed below by the Location each post returned.
        AemHost.waitFor("copies", () -> count(stream) == 3);
        Map<String, JSONObject> copies = new HashMap<String, JSONObject>();
        for (Resource copy : resource(stream).getChildren()) {
            ValueMap values = copy.getValueMap();
            copies.put(values.get("sc-location", String.class), new JSONObject(values.get("json", String.class)));
        }
        // Copies translate Creative Cloud ids to DAM paths and lift subType out of
        // _additionalProperties, which is dropped.
        JSONObject shared = copies.get(locations[0]).getJSONObject("object");
        assertEquals(folder, shared.getString("id"));
        assertEquals("sc-collection", shared.getString("subType"));
        assertFalse(shared.has("_additionalProperties"));
        assertEquals(folder + "/a.png", copies.get(locations[1]).getJSONObject("target").getString("id"));
        // items stays a JSON string, with the ids inside it translated too.
        assertEquals(folder + "/a.png", new JSONArray(copies.get(locations[2]).getJSONObject("object")
                .getString("items")).getJSONObject(0).getString("id"));

        // An activity appended in AEM must be pushed to Creative Cloud exactly once, and none of
        // the three copies may be pushed back.
        ActivityManager manager = host.service(ActivityManager.class);
        manager.getStream(host.resolver(), group, null, true).append(manager.newActivity(
                json("verb", "post", "actor", json("id", "author"), "object", json("id", "aem-note"))));
        AemHost.waitFor("AEM's own activity pushed", () -> !pushed.isEmpty());
        assertEquals(1, pushed.size());
        String location = new JSONObject(pushed.get(0)).getJSONArray("Messages").getJSONObject(0)
                .getJSONObject("Message").getString("location");
        assertEquals("aem-note", conn.getActivity(location).getJSONObject("object").getString("id"));
        // Three copies plus AEM's own activity; the pushed one is not copied back a second time.
        assertEquals(4, count(stream));
        conn.unsubscribe(probe);
        host.service(HttpService.class).unregister("/probe");
    }

    @Test
    public void annotationWithPreviewBecomesACommentWithTheMergedPreview() throws Exception {
        String path = share("previewed") + "/a.png", comments = path + "/jcr:content/comments";
        String url = sc + "/assets/" + host.scId(path) + "/metadata/asset_annotations";
        // The current ETag goes out as If-Match, so the update applies only to the metadata just
        // read.
        String etag = http("GET", url, alice, null, null).getHeaderField("ETag");
        // The annotation declares a 20 by 15 area. Its preview is 20 by 15 with only a 5 by 5 red
        // corner opaque.
        JSONObject annotation = json("id", "ann-1", "from", "U-ALICE", "from_name", "Alice Archer",
                "from_email", "alice@example.com", "annotation", "{\"dimension\":{\"w\":20,\"h\":15}}",
                "comment", "Too blue", "created", 1L, "modified", 1L,
                "preview", Base64.getEncoder().encodeToString(png(Color.RED, 20, 15, 5)));
        assertEquals(200, http("PUT", url, alice, JSON, json("annotations", json("annotations",
                new JSONArray().put(annotation))), "If-Match", etag).getResponseCode());

        // The comment node is named from the comment text, with Too blue becoming too_blue.
        AemHost.waitFor("preview", () -> resource(comments + "/too_blue/preview.png") != null);
        ValueMap comment = resource(comments + "/too_blue").getValueMap();
        assertEquals("Too blue", comment.get("jcr:description", String.class));
        assertEquals("alice@example.com", comment.get("jcr:createdBy", String.class));
        assertEquals("{\"dimension\":{\"w\":20,\"h\":15}}", comment.get("annotationData", String.class));
        assertEquals("ann-1", comment.get("sc-id", String.class));
        Resource preview = resource(comments + "/too_blue/preview.png");
        assertEquals("nt:file", preview.getValueMap().get("jcr:primaryType", String.class));
        BufferedImage merged;
        try (InputStream in = preview.adaptTo(InputStream.class)) {
            merged = ImageIO.read(in);
        }
        // The merged preview takes the annotation's 20 by 15 size.
        assertEquals(20, merged.getWidth());
        assertEquals(15, merged.getHeight());
        // (2, 2) lies inside the red corner. (15, 10) lies outside it, where the transparent
        // preview lets the blue asset show through.
        assertEquals(Color.RED.getRGB(), merged.getRGB(2, 2));
        assertEquals(Color.BLUE.getRGB(), merged.getRGB(15, 10));

        // An annotation without a preview still becomes a comment, named better.
        cc.getAsset(host.scId(path)).getMetadata().addAnnotation("ann-2", "U-ALICE", "Alice Archer",
                "alice@example.com", "{}", "Better", 2, 2);
        AemHost.waitFor("second comment", () -> resource(comments + "/better") != null);
        assertEquals(2, count(comments));
    }
}
