/*
 * Exercises sharing a DAM folder with Creative Cloud end to end, using the AemHost rule both as
 * the content repository and as the gateway to the Creative Cloud side (host.sc(), host.scId).
 * Each test seeds assets and a group through the host, then shares a folder in one of two ways: by
 * calling SCSyncService.shareFolder, or by writing the sc-share and cc-users properties and
 * polling. It then checks both sides: the remote collection, group and ACL, read through an
 * SCConnection, and the properties left on the DAM folder. One AemHost instance serves every test
 * in the class, so each test works under its own folder, group and thumbnail names.
 */
package com.adobe.scc.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.scc.api.SCException;
import com.adobe.scc.api.SCSyncService;
import com.adobe.scc.api.SharedFolder;
import com.adobe.scc.api.UserNotFoundException;
import com.adobe.scc.spi.SCAsset;
import com.adobe.scc.spi.SCCollection;
import com.adobe.scc.spi.SCConnection;
import com.adobe.scc.spi.SCDataSource;
import com.adobe.scc.spi.SCGroup;
import com.adobe.scc.stubs.host.AemHost;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.commons.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Sharing a DAM folder with Creative Cloud, and managing the share.
 */
public class SharingTest {

    @ClassRule
    public static AemHost host = new AemHost();

    /**
     * Asset bodies are three arbitrary bytes labelled image/png; the tests compare names and ids,
     * never content.
     */
    private static final byte[] DATA = {1, 2, 3};

    /**
     * JUnit builds a new instance for each test method, so each test gets its own connection; only
     * tokensAreStoredAndReused closes it.
     */
    private final SCConnection conn = host.service(SCDataSource.class).createConnection();

    private static Resource resource(String path) {
        return host.resolver().getResource(path);
    }

    /**
     * Builds <name>/a.png and b.png plus <name>/sub/c.png, creates the group <name>-team and
     * shares the folder with it; a null thumbnail path passes a null thumbnail resource rather
     * than looking one up.
     */
    private static SharedFolder share(String name, String thumbnail) throws Exception {
        host.createAsset("/content/dam/" + name + "/a.png", DATA, "image/png");
        host.createAsset("/content/dam/" + name + "/b.png", DATA, "image/png");
        host.createAsset("/content/dam/" + name + "/sub/c.png", DATA, "image/png");
        Group group = host.createGroup(name + "-team");
        return host.service(SCSyncService.class).shareFolder(resource("/content/dam/" + name),
                thumbnail == null ? null : resource(thumbnail), group);
    }

    /**
     * Collects names into a set, so the assertions ignore listing order and collapse duplicates.
     */
    private static Set<String> names(SCAsset[] assets) {
        Set<String> names = new HashSet<String>();
        for (SCAsset asset : assets) {
            names.add(asset.getName());
        }
        return names;
    }

    @Test
    public void shareFolderMirrorsTheFolderAndGroup() throws Exception {
        host.createAsset("/content/dam/thumbs/t1.png", DATA, "image/png");
        share("shared", "/content/dam/thumbs/t1.png");

        SCCollection coll = conn.getCollection(host.scId("/content/dam/shared"));
        assertEquals("shared", coll.getName());
        // Only the folder's direct children land in its collection; c.png is expected in the
        // separate collection mirroring the sub folder.
        assertEquals(new HashSet<String>(Arrays.asList("a.png", "b.png")), names(coll.getAssets()));
        assertEquals(host.scId("/content/dam/thumbs/t1.png"), coll.getData().getString("thumbnail-id"));
        assertEquals(new HashSet<String>(Arrays.asList("c.png")),
                names(conn.getCollection(host.scId("/content/dam/shared/sub")).getAssets()));

        // The shared folder records the group's name, not its remote id, in sc-share.
        assertEquals("shared-team", resource("/content/dam/shared").getValueMap().get("sc-share", String.class));
        SCGroup group = conn.getGroup(coll.getData().getString("group-id"));
        assertEquals("shared-team", group.getName());
        // createGroup is called again with the existing name to reach the sc-id property stored on
        // "shared-team", which must be the remote group named in the collection's group-id.
        assertEquals(group.getId(), host.createGroup("shared-team").getProperty("sc-id")[0].getString());

        // The ACL is fetched with a raw GET on /sc/collections/<id>/acl, authorised with the user
        // token's header value; its first entry must name the group and grant exactly four items.
        HttpURLConnection acl = (HttpURLConnection) new URL(host.sc().getUrl() + "/sc/collections/"
                + coll.getId() + "/acl").openConnection();
        acl.setRequestProperty("Authorization", conn.getUserToken().getAuthorizationHeaderValue());
        JSONObject ace = new JSONObject(IOUtils.toString(acl.getInputStream(), "UTF-8"))
                .getJSONArray("aces").getJSONObject(0);
        assertEquals(group.getId(), ace.getString("principalId"));
        assertEquals(4, ace.getJSONArray("grant").length());

        // Sharing an asset instead of a folder must fail with an SCException whose message
        // contains "not a subtype".
        try {
            host.service(SCSyncService.class).shareFolder(resource("/content/dam/shared/a.png"), null,
                    host.createGroup("shared-team"));
            fail("not a folder");
        } catch (SCException e) {
            assertTrue(e.getMessage().contains("not a subtype"));
        }
    }

    @Test
    public void sharingByPropertiesSharesWithTheUsers() throws Exception {
        host.createAsset("/content/dam/by-props/a.png", DATA, "image/png");
        host.createGroup("by-props-team");
        ModifiableValueMap props = resource("/content/dam/by-props").adaptTo(ModifiableValueMap.class);
        props.put("sc-share", "by-props-team");
        props.put("cc-users", new String[] {"alice@example.com", "bob@example.com"});
        // Committing the two properties is all this test does to request a share; the sharing
        // happens without a direct call, hence the polling below.
        host.resolver().commit();

        // Polls until the folder adapts to a SharedFolder that lists both users; a null adaptation
        // counts as not yet shared.
        AemHost.waitFor("folder shared with alice and bob", () -> {
            SharedFolder shared = resource("/content/dam/by-props").adaptTo(SharedFolder.class);
            return shared != null && shared.listUsers().size() == 2;
        });
        SCGroup group = conn.getGroup(host.createGroup("by-props-team").getProperty("sc-id")[0].getString());
        // The remote group holds the two users' ids and the group owner, who stays a member.
        assertEquals(new HashSet<String>(Arrays.asList("U-ALICE", "U-BOB", group.getOwnerId())),
                group.getMembers());
        assertEquals("by-props", conn.getCollection(host.scId("/content/dam/by-props")).getName());
    }

    @Test
    public void sharedFolderManagesItsUsers() throws Exception {
        share("managed", null);
        SharedFolder shared = resource("/content/dam/managed").adaptTo(SharedFolder.class);
        assertTrue(shared.listUsers().isEmpty());

        // addUser returns true only for a newly added address; a repeat of carol, or the
        // sharedcloud address, returns false.
        assertTrue(shared.addUser("carol@example.com"));
        assertEquals(new HashSet<String>(Arrays.asList("carol@example.com")), shared.listUsers());
        assertFalse(shared.addUser("carol@example.com"));
        assertFalse(shared.addUser("sharedcloud@example.com"));
        // An address the Creative Cloud side doesn't know throws UserNotFoundException naming the
        // address.
        try {
            shared.addUser("nobody@example.com");
            fail("unknown e-mail");
        } catch (UserNotFoundException e) {
            assertTrue(e.getMessage().contains("nobody@example.com"));
        }
        // cc-users mirrors the user list: the refused and failed additions leave only carol.
        assertEquals(Arrays.asList("carol@example.com"),
                Arrays.asList(resource("/content/dam/managed").getValueMap().get("cc-users", String[].class)));

        assertTrue(shared.removeUser("carol@example.com"));
        assertFalse(shared.removeUser("carol@example.com"));
        assertTrue(shared.listUsers().isEmpty());
        // After the last removal cc-users stays on the folder as an empty array, unlike unshare,
        // which removes the property.
        assertEquals(0, resource("/content/dam/managed").getValueMap().get("cc-users", String[].class).length);
    }

    @Test
    public void updateThumbnailReplacesTheOldOne() throws Exception {
        host.createAsset("/content/dam/thumbs/t4a.png", DATA, "image/png");
        host.createAsset("/content/dam/thumbs/t4b.png", DATA, "image/png");
        SharedFolder shared = share("thumbnailed", "/content/dam/thumbs/t4a.png");
        // Captured before the update so the old thumbnail's remote asset can be checked
        // afterwards.
        String oldId = host.scId("/content/dam/thumbs/t4a.png");

        shared.updateThumbnail(resource("/content/dam/thumbs/t4b.png"));
        JSONObject data = conn.getCollection(host.scId("/content/dam/thumbnailed")).getData();
        assertEquals(host.scId("/content/dam/thumbs/t4b.png"), data.getString("thumbnail-id"));
        assertNotNull(data.getString("group-id"));
        assertNull(conn.getAsset(oldId));
    }

    @Test
    public void unshareRemovesTheShare() throws Exception {
        SharedFolder shared = share("unshared", null);
        shared.addUser("alice@example.com");
        // Both ids are captured first so the remote group and collection can be looked up once
        // unshare has run.
        String groupId = host.createGroup("unshared-team").getProperty("sc-id")[0].getString();
        String collectionId = host.scId("/content/dam/unshared");

        shared.unshare();
        assertNull(conn.getGroup(groupId));
        assertNull(conn.getCollection(collectionId));
        ValueMap props = resource("/content/dam/unshared").getValueMap();
        // Unsharing removes both sharing properties from the folder, not just their values.
        assertFalse(props.containsKey("cc-users"));
        assertFalse(props.containsKey("sc-share"));
    }

    @Test
    public void tokensAreStoredAndReused() throws Exception {
        // After close, the service and user tokens must be stored under /etc/sharedcloud/.tokens;
        // the user token also records the user id U-AEM.
        conn.close();
        ValueMap service = resource("/etc/sharedcloud/.tokens/service.stage").getValueMap();
        ValueMap user = resource("/etc/sharedcloud/.tokens/user.stage").getValueMap();
        assertEquals(conn.getServiceToken().getAccessToken(), service.get("access-token", String.class));
        assertEquals(conn.getUserToken().getAccessToken(), user.get("access-token", String.class));
        assertEquals("U-AEM", user.get("user-id", String.class));

        // a new instance loads them instead of asking IMS
        SCDataSource fresh = host.registerInjectActivateService(new SCSyncServiceImpl(),
                "sc.sync.config.root", "/etc/sharedcloud", "sc.sync.dam.root", "/content/dam");
        SCConnection next = fresh.createConnection();
        assertEquals(conn.getUserToken().getAccessToken(), next.getUserToken().getAccessToken());
        assertEquals(conn.getServiceToken().getAccessToken(), next.getServiceToken().getAccessToken());
    }
}
