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
import org.apache.sling.api.resource.ResourceResolver;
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

    private static final byte[] DATA = {1, 2, 3};

    private final SCConnection conn = host.service(SCDataSource.class).createConnection();

    private static Resource resource(String path) {
        ResourceResolver resolver = host.resolver();
        resolver.refresh();
        return resolver.getResource(path);
    }

    private static String scId(String path) {
        for (Resource child : resource(path).getChildren()) {
            if (child.getName().startsWith("sc_")) {
                return child.getName().substring(5);
            }
        }
        return null;
    }

    private static SharedFolder share(String name, String thumbnail) throws Exception {
        host.createAsset("/content/dam/" + name + "/a.png", DATA, "image/png");
        host.createAsset("/content/dam/" + name + "/b.png", DATA, "image/png");
        host.createAsset("/content/dam/" + name + "/sub/c.png", DATA, "image/png");
        Group group = host.createGroup(name + "-team");
        return host.service(SCSyncService.class).shareFolder(resource("/content/dam/" + name),
                thumbnail == null ? null : resource(thumbnail), group);
    }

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
        share("j1", "/content/dam/thumbs/t1.png");

        SCCollection coll = conn.getCollection(scId("/content/dam/j1"));
        assertEquals("j1", coll.getName());
        assertEquals(new HashSet<String>(Arrays.asList("a.png", "b.png")), names(coll.getAssets()));
        assertEquals(scId("/content/dam/thumbs/t1.png"), coll.getData().getString("thumbnail-id"));
        assertEquals(new HashSet<String>(Arrays.asList("c.png")),
                names(conn.getCollection(scId("/content/dam/j1/sub")).getAssets()));

        String groupId = host.service(SCDataSource.class).getSCSession().getNode("/content/dam/j1")
                .getProperty("sc-share").getString();
        assertEquals("j1-team", groupId);
        SCGroup group = conn.getGroup(coll.getData().getString("group-id"));
        assertEquals("j1-team", group.getName());
        assertEquals(group.getId(), host.createGroup("j1-team").getProperty("sc-id")[0].getString());

        HttpURLConnection acl = (HttpURLConnection) new URL(host.sc().getUrl() + "/sc/collections/"
                + coll.getId() + "/acl").openConnection();
        acl.setRequestProperty("Authorization", conn.getUserToken().getAuthorizationHeaderValue());
        JSONObject ace = new JSONObject(IOUtils.toString(acl.getInputStream(), "UTF-8"))
                .getJSONArray("aces").getJSONObject(0);
        assertEquals(group.getId(), ace.getString("principalId"));
        assertEquals(4, ace.getJSONArray("grant").length());

        try {
            host.service(SCSyncService.class).shareFolder(resource("/content/dam/j1/a.png"), null,
                    host.createGroup("j1-team"));
            fail("not a folder");
        } catch (SCException e) {
            assertTrue(e.getMessage().contains("not a subtype"));
        }
    }
}
