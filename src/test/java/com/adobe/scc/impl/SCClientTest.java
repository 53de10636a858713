/*
 * Exercises SCConnectionFactory and its connections against the SC and IMS services that the host
 * rule runs. It covers token reuse and refresh, null answers for unknown ids, annotations added
 * through separate metadata objects, and recursive collection delete. Each test makes fresh
 * connections from the factory of its test instance, using the settings of the host's
 * SCDataSource.
 */
package com.adobe.scc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.scc.api.SCException;
import com.adobe.scc.spi.IMSToken;
import com.adobe.scc.spi.SCAnnotation;
import com.adobe.scc.spi.SCAsset;
import com.adobe.scc.spi.SCCollection;
import com.adobe.scc.spi.SCConfig;
import com.adobe.scc.spi.SCConnection;
import com.adobe.scc.spi.SCDataSource;
import com.adobe.scc.spi.SCMetadata;
import com.adobe.scc.stubs.host.AemHost;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The SC client against the SC + IMS stand-in.
 */
public class SCClientTest {

    @ClassRule
    public static AemHost host = new AemHost();

    private final SCConfig config = host.service(SCDataSource.class).getConfig();
    private final SCConnectionFactory factory = new SCConnectionFactory();

    /**
     * Passes only if the call throws an SCException with the given status. A normal return hits
     * fail, whose AssertionError is not caught here, and any other exception propagates.
     */
    private static void assertStatus(int status, Runnable call) {
        try {
            call.run();
            fail("SCException " + status + " expected");
        } catch (SCException e) {
            assertEquals(status, e.getStatus());
        }
    }

    @Test
    public void tokensAreFetchedWhenMissingOrExpiredAndKeptWhileValid() {
        // Both tokens are null, so both are requested; the user token carries the user_id that IMS
        // returned.
        SCConnection first = factory.createConnection(config, null, null);
        assertEquals("U-AEM", first.getUserToken().getUserId());

        // Same access token but an expiry one millisecond in the past, so hasExpired is true. The
        // factory requests a new user token and keeps the still-valid service token instance.
        IMSToken expired = new IMSTokenImpl(IMSToken.TokenType.BEARER,
                first.getUserToken().getAccessToken(), System.currentTimeMillis() - 1);
        SCConnection second = factory.createConnection(config, first.getServiceToken(), expired);
        assertSame(first.getServiceToken(), second.getServiceToken());
        assertNotSame(expired, second.getUserToken());
        assertFalse(second.getUserToken().hasExpired());
        // The ids match because both connections come from one factory.
        assertEquals(first.getId(), second.getId());
        // A real call shows that the refreshed user token is accepted.
        assertEquals("tokens", second.createCollection("tokens", null).getName());

        // An expiry at Long.MAX_VALUE never counts as expired, so the factory passes the token on
        // unchanged. The refusal only shows on the first request, as status 401.
        IMSToken unknown = new IMSTokenImpl(IMSToken.TokenType.BEARER, "a.b.c", Long.MAX_VALUE);
        SCConnection refused = factory.createConnection(config, unknown, unknown);
        assertStatus(401, () -> refused.getCollections());
        assertStatus(401, () -> host.ccUser("alice@example.com", "wrong"));
    }

    @Test
    public void getOnUnknownIdAnswersNull() {
        SCConnection conn = factory.createConnection(config, null, null);
        // Each lookup gets a 404, which execute turns into null for a GET.
        assertNull(conn.getAsset("unknown"));
        assertNull(conn.getCollection("unknown"));
        assertNull(conn.getGroup("unknown"));
        assertNull(conn.getUser("unknown"));
        assertNull(conn.findUser("nobody@example.com"));
        assertEquals("alice@example.com", conn.findUser("alice@example.com").getEmail());
    }

    @Test
    public void annotationsAddedThroughOneMetadataAreAllKept() {
        SCConnection conn = factory.createConnection(config, null, null);
        SCCollection coll = conn.createCollection("annotated", null);
        SCAsset asset = coll.createAsset(host.createAsset("/content/dam/loose/a.png",
                new byte[] {1, 2, 3}, "image/png"));
        // The first metadata object is used again after a second one has added an annotation; a
        // count of three shows that no addition overwrote another.
        SCMetadata metadata = asset.getMetadata();
        assertEquals(0, metadata.getAnnotations().length);
        metadata.addAnnotation("1", "U-AEM", "Shared", "s@example.com", "{}", "first", 1, 1);
        asset.getMetadata().addAnnotation("2", "U-AEM", "Shared", "s@example.com", "{}", "other", 2, 2);
        metadata.addAnnotation("3", "U-AEM", "Shared", "s@example.com", "{}", "second", 3, 3);
        SCAnnotation[] annotations = asset.getMetadata().getAnnotations();
        assertEquals(3, annotations.length);
        // Annotations come back in the order they were added.
        assertEquals("second", annotations[2].getComment());
    }

    @Test
    public void recursiveCollectionDeleteRemovesWhatItHolds() {
        SCConnection conn = factory.createConnection(config, null, null);
        SCCollection coll = conn.createCollection("parent", null);
        SCCollection child = coll.createCollection("child", null);
        SCAsset asset = coll.createAsset(host.createAsset("/content/dam/loose/b.png",
                new byte[] {4, 5}, "image/png"));
        assertEquals(child.getId(), coll.getCollections()[0].getId());

        // A non-recursive delete of a collection that still holds a child and an asset is refused
        // with 409.
        assertStatus(409, () -> coll.delete(false));
        assertTrue(coll.delete(true));
        assertNull(conn.getCollection(coll.getId()));
        assertNull(conn.getCollection(child.getId()));
        assertNull(conn.getAsset(asset.getId()));
        // A second delete answers false because the collection is already gone.
        assertFalse(coll.delete(true));
    }
}
