/*
 * Drives the host's event handler through real repository changes and activity streams, then
 * checks the outcome in SC through a connection from SCDataSource. Each test first shares a fresh
 * DAM folder with a new group. It then makes a change and polls with waitFor until the
 * asynchronous job has written its sc-id marker or changed SC. Changes made through the SC
 * session, and activities that already carry an SC location, are the cases that must not be sent
 * back to SC.
 */
package com.adobe.scc.osgi;

import static com.adobe.scc.stubs.host.AemHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.scc.api.SCSyncService;
import com.adobe.scc.spi.SCAnnotation;
import com.adobe.scc.spi.SCAsset;
import com.adobe.scc.spi.SCConnection;
import com.adobe.scc.spi.SCDataSource;
import com.adobe.scc.stubs.host.AemHost;
import com.adobe.scc.stubs.host.HostActivityManager;
import com.day.cq.dam.api.AssetManager;
import com.day.cq.dam.api.DamEvent;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.event.jobs.JobProcessor;
import org.junit.ClassRule;
import org.junit.Test;
import org.osgi.service.event.EventHandler;

/**
 * The event-driven jobs of OSGIEventHandler, as the host delivers their events.
 */
public class EventHandlerTest {

    @ClassRule
    public static AemHost host = new AemHost();

    private static final byte[] DATA = {1, 2, 3};

    private final SCConnection conn = host.service(SCDataSource.class).createConnection();

    /**
     * Builds a folder holding two assets and a subfolder with a third, then shares it with a new
     * group and no thumbnail. Later scId lookups therefore find the shared items' ids without
     * waiting.
     */
    private static Group share(String name) {
        host.createAsset("/content/dam/" + name + "/a.png", DATA, "image/png");
        host.createAsset("/content/dam/" + name + "/b.png", DATA, "image/png");
        host.createAsset("/content/dam/" + name + "/sub/c.png", DATA, "image/png");
        Group group = host.createGroup(name + "-team");
        host.service(SCSyncService.class).shareFolder(host.resolver().getResource("/content/dam/" + name), null,
            group);
        return group;
    }

    /**
     * Builds a post activity with the actor's id and one extra key, such as content, sc-location
     * or object.
     */
    private static JSONObject activity(String actor, String key, Object value) throws Exception {
        return new JSONObject().put("verb", "post").put("actor", new JSONObject().put("id", actor)).put(key, value);
    }

    @Test
    public void assetOrFolderAddedToSharedFolderIsPushedUnlessBySCUser() throws Exception {
        share("pushed");
        // Items created through the SC session are the ones the handler must skip.
        Session sc = host.service(SCDataSource.class).getSCSession();
        try (ResourceResolver resolver = host.service(ResourceResolverFactory.class).getResourceResolver(
                Collections.singletonMap("user.jcr.session", (Object) sc))) {
            resolver.adaptTo(AssetManager.class)
                .createAsset("/content/dam/pushed/by-sc.png", new ByteArrayInputStream(DATA), "image/png", true);
            JcrUtils.getOrCreateByPath("/content/dam/pushed/sc-folder", "sling:OrderedFolder", sc).getSession().save();
        } finally {
            sc.logout();
        }
        // Items created through the admin resolver must be pushed.
        host.createAsset("/content/dam/pushed/new.png", DATA, "image/png");
        Session admin = host.resolver().adaptTo(Session.class);
        JcrUtils.getOrCreateByPath("/content/dam/pushed/folder", "sling:OrderedFolder", admin).getSession().save();

        // The job runs asynchronously, so the test polls until the marker appears.
        waitFor("asset marker", () -> host.scId("/content/dam/pushed/new.png") != null);
        SCAsset asset = conn.getAsset(host.scId("/content/dam/pushed/new.png"));
        assertEquals("new.png", asset.getName());
        List<String> names = new ArrayList<String>();
        for (SCAsset a : conn.getCollection(host.scId("/content/dam/pushed")).getAssets()) {
            names.add(a.getName());
        }
        // Exactly one new.png in the parent collection shows the asset was pushed once and not
        // repeated.
        assertEquals(1, Collections.frequency(names, "new.png"));
        waitFor("folder marker", () -> host.scId("/content/dam/pushed/folder") != null);
        String folder = host.scId("/content/dam/pushed/folder");
        assertEquals("folder", conn.getCollection(folder).getName());
        // The pushed folder becomes a child collection of the shared folder's collection.
        assertTrue(Arrays.stream(conn.getCollection(host.scId("/content/dam/pushed")).getCollections())
            .anyMatch(c -> c.getId().equals(folder)));

        // No marker for either item created through the SC session, and no SC asset for by-sc.png.
        assertNull(host.scId("/content/dam/pushed/by-sc.png"));
        assertNull(host.scId("/content/dam/pushed/sc-folder"));
        assertFalse(names.contains("by-sc.png"));
    }

    @Test
    public void assetThatCannotBePushedIsLeftToTheJobsRetry() throws Exception {
        share("retried");
        Session sc = host.service(SCDataSource.class).getSCSession();
        try {
            // This dam:Asset node has no original rendition, so it has no content to upload.
            sc.getNode("/content/dam/retried").addNode("empty.png", "dam:Asset"); // no original rendition yet
            sc.save();
        } finally {
            sc.logout();
        }
        // Calls the handler directly with an asset-created event. A false answer from a
        // JobProcessor leaves the job unfinished for the job system, and no marker may be written.
        JobProcessor handler = (JobProcessor) host.service(EventHandler.class);
        assertFalse(handler.process(new DamEvent(DamEvent.Type.ASSET_CREATED, "/content/dam/retried/empty.png",
            "admin").toEvent()));
        assertNull(host.scId("/content/dam/retried/empty.png"));
    }

    @Test
    public void assetOrFolderRemovedInAemIsDeletedInSC() throws Exception {
        share("removed");
        String a = host.scId("/content/dam/removed/a.png"), b = host.scId("/content/dam/removed/b.png");
        String sub = host.scId("/content/dam/removed/sub"), root = host.scId("/content/dam/removed");
        // The SC asset of b and the SC collection of sub are deleted first, so their removals in
        // the repository find nothing in SC.
        conn.getAsset(b).delete(); // already gone in SC
        conn.getCollection(sub).delete(true);

        // Each removal is saved on its own so that each gives its own event. The later deletion of
        // a in SC shows that the two removals which found nothing did not stop the job.
        Session admin = host.resolver().adaptTo(Session.class);
        admin.removeItem("/content/dam/removed/b.png");
        admin.save();
        admin.removeItem("/content/dam/removed/sub");
        admin.save();
        admin.removeItem("/content/dam/removed/a.png");
        admin.save();
        waitFor("asset deleted in SC", () -> conn.getAsset(a) == null);

        // Removing the now empty shared folder must also delete its root collection.
        admin.removeItem("/content/dam/removed");
        admin.save();
        waitFor("collection deleted in SC", () -> conn.getCollection(root) == null);
    }

    @Test
    public void groupActivityIsPostedToSCGroupUnlessFromSC() throws Exception {
        Group group = share("group-activity");
        // Sharing stored the SC group id on the group as sc-id.
        String groupId = group.getProperty("sc-id")[0].getString();
        host.createUser("group-activity-user", "dana@example.com", "Dana", "Dean");
        List<String> notes = new CopyOnWriteArrayList<String>();
        // Port 0 takes a free port; each notification body is kept and answered with 200 and no
        // body.
        HttpServer callback = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        callback.createContext("/", ex -> {
            notes.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        callback.start();
        SCConnection cc = host.ccUser("alice@example.com", "alice-pass");
        String subscription = cc.subscribe(new URL("http://127.0.0.1:" + callback.getAddress().getPort() + "/"));
        try {
            ActivityManager mgr = host.service(ActivityManager.class);
            // This activity already carries an SC location, so it counts as coming from SC and
            // must not be posted.
            mgr.getStream(host.resolver(), group, null, true).append(mgr.newActivity(
                activity("group-activity-user", "sc-location", host.sc().getScEndpoint() + "/groups/x/activitystream/y")));
            mgr.getStream(host.resolver(), group, null, true).append(mgr.newActivity(
                activity("group-activity-user", "content", "hello")));

            List<JSONObject> posted = new ArrayList<JSONObject>();
            // Each poll rebuilds the list from every note so far. Bodies not starting with an
            // opening brace are skipped, and each Message whose activity_stream ends with this
            // group's stream path is fetched from its location.
            waitFor("activity in SC group", () -> {
                posted.clear();
                for (String note : notes) {
                    JSONArray messages = note.startsWith("{") ? new JSONObject(note).getJSONArray("Messages") : null;
                    for (int i = 0; messages != null && i < messages.length(); i++) {
                        JSONObject m = messages.getJSONObject(i).getJSONObject("Message");
                        if (m.optString("activity_stream").endsWith("/groups/" + groupId + "/activitystream")) {
                            posted.add(cc.getActivity(m.getString("location")));
                        }
                    }
                }
                return posted.toString().contains("hello");
            });
            // A single posted activity shows that the one carrying sc-location was skipped.
            assertEquals(1, posted.size());
            assertEquals("hello", posted.get(0).getString("content"));
            assertEquals("group-activity-user", posted.get(0).getJSONObject("actor").getString("id"));
        } finally {
            // Unsubscribes and stops the server whatever the outcome of the test.
            cc.unsubscribe(subscription);
            callback.stop(0);
        }
    }

    @Test
    public void commentOnSyncedAssetBecomesSCAnnotation() throws Exception {
        share("commented");
        String assetId = host.scId("/content/dam/commented/a.png");
        host.createUser("commented-user", "erin@example.com", "Erin", "Evans");
        Session admin = host.resolver().adaptTo(Session.class);
        // Comment node with text, author and annotation data, which the activity below points at
        // by path.
        Node comment = JcrUtils.getOrCreateByPath("/content/dam/commented/a.png/jcr:content/comments/c1",
            "nt:unstructured", admin);
        comment.setProperty("jcr:description", "Nice");
        comment.setProperty("jcr:createdBy", "commented-user");
        comment.setProperty("annotationData", "{\"x\":1}");
        admin.save();

        HostActivityManager mgr = (HostActivityManager) host.service(ActivityManager.class);
        // The activity names the comment path as its object; the handler turns it into an
        // annotation and writes its id back on the comment as sc-id.
        mgr.getStream(host.resolver().getResource("/content/dam/commented/a.png"), true).append(mgr.newActivity(
            activity("commented-user", "object", new JSONObject().put("id", comment.getPath()))));

        waitFor("sc-id on comment", () -> host.resolver().getResource(comment.getPath()).getValueMap()
            .containsKey("sc-id"));
        String annId = host.resolver().getResource(comment.getPath()).getValueMap().get("sc-id", String.class);
        SCAnnotation[] anns = conn.getAsset(assetId).getMetadata().getAnnotations();
        assertEquals(1, anns.length);
        assertEquals(annId, anns[0].getId());
        // The sender is the author's user id, while the name and email come from the user created
        // above.
        assertEquals("commented-user", anns[0].getFrom());
        assertEquals("Erin Evans", anns[0].getFromName());
        assertEquals("erin@example.com", anns[0].getFromEmail());
        assertEquals("Nice", anns[0].getComment());
        assertEquals("{\"x\":1}", anns[0].getData());
    }
}
