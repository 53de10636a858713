/*
 * Runs as an OSGi component published both as a data source and as a sync service; at activation
 * it reads a config root, a DAM root and a user name, then loads a config object from the
 * repository. createConnection loads two bearer tokens from the `.tokens` folder under the config
 * root the first time they are needed. It passes them to the connection factory and writes back
 * any token the connection replaced, so the cached fields and the stored nodes stay in step.
 * shareFolder uses all of this: it opens an impersonated session, finds or creates a remote group
 * and collection for a folder, grants the group privileges on the collection, and records the
 * group id in the folder's sc-share property.
 */
package com.adobe.scc.osgi;

import com.adobe.scc.api.SCException;
import com.adobe.scc.api.SCSyncService;
import com.adobe.scc.api.SharedFolder;
import com.adobe.scc.impl.IMSTokenImpl;
import com.adobe.scc.impl.SCConfigImpl;
import com.adobe.scc.impl.SCConnectionFactory;
import com.adobe.scc.impl.SCUtil;
import com.adobe.scc.impl.SharedFolderImpl;
import com.adobe.scc.spi.IMSToken;
import com.adobe.scc.spi.SCACE;
import com.adobe.scc.spi.SCAsset;
import com.adobe.scc.spi.SCCollection;
import com.adobe.scc.spi.SCConfig;
import com.adobe.scc.spi.SCConnection;
import com.adobe.scc.spi.SCDataSource;
import com.adobe.scc.spi.SCGroup;

import java.util.Calendar;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.commons.osgi.OsgiUtil;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service({SCDataSource.class, SCSyncService.class})
public class SCSyncServiceImpl implements SCDataSource, SCSyncService {

    private static final Logger logger = LoggerFactory.getLogger(SCSyncServiceImpl.class);

    private static final String DEFAULT_CONFIG_ROOT = "/etc/sharedcloud";
    // Annotating the key constant declares this key with the default value, which setup then reads
    // back from its configuration map.
    @Property(value = DEFAULT_CONFIG_ROOT)
    private static final String PROPERTY_CONFIG_ROOT = "sc.sync.config.root";

    private static final String DEFAULT_DAM_ROOT = "/content/dam";
    @Property(value = DEFAULT_DAM_ROOT)
    private static final String PROPERTY_DAM_ROOT = "sc.sync.dam.root";

    private static final String DEFAULT_SC_USER = "sharedcloud";
    // The same default is also passed as the fallback in setup, so scUser is blank only when
    // explicitly configured blank.
    @Property(value = DEFAULT_SC_USER)
    private static final String PROPERTY_SC_USER = "sc.sync.user";

    // Folder property holding the id of the group the folder was last shared with; written by
    // updateShareProperty and checked in shareFolder.
    private static final String PROPERTY_SC_SHARE = "sc-share";

    @Reference
    private ResourceResolverFactory resolverFactory;

    @Reference
    private SlingRepository repository;

    // Built by the component itself rather than injected, so every connection comes from this one
    // factory instance.
    private SCConnectionFactory factory = new SCConnectionFactory();

    private String configRoot;
    private SCConfig config;
    private String damRoot;
    private String scUser;
    // Only createConnection reads or writes these, and it is synchronized; each starts null and is
    // filled from the repository on first use.
    private IMSToken serviceToken, userToken;

    // Checks each setting in order and returns at the first failure after logging an error, so
    // every field after that point stays null; for example, a missing config root leaves config,
    // damRoot and scUser all unset.
    @Activate
    private void setup(final Map<String, Object> configuration) {

        // Get and check configuration settings

        String configRoot = OsgiUtil.toString(configuration.get(PROPERTY_CONFIG_ROOT), null);
        // isBlank treats null, empty and whitespace-only values alike, so a property such as "  "
        // is rejected here.
        if (StringUtils.isBlank(configRoot)) {
            logger.error("Configuration root not specified.");
            return;
        }
        this.configRoot = configRoot;

        // Load configuration and check for correctness

        SCConfig config = loadConfig(configRoot);
        // loadConfig returns null only when no resource exists at the path; a login failure throws
        // instead and ends activation.
        if (config == null) {
            logger.error("No SC configuration found at {}.", configRoot);
            return;
        }
        this.config = config;

        String damRoot = OsgiUtil.toString(configuration.get(PROPERTY_DAM_ROOT), null);
        if (StringUtils.isBlank(damRoot)) {
            logger.error("DAM root not specified.");
            return;
        }
        this.damRoot = damRoot;

        String scUser = OsgiUtil.toString(configuration.get(PROPERTY_SC_USER), DEFAULT_SC_USER);
        if (StringUtils.isBlank(scUser)) {
            logger.error("Shared Cloud user not specified.");
            return;
        }
        this.scUser = scUser;

    }

    // Uses a short-lived administrative resolver that finally closes on every path, including the
    // early null return.
    private SCConfig loadConfig(String configRoot) {

        ResourceResolver resolver = null;

        try {
            resolver = resolverFactory.getAdministrativeResourceResolver(null);

            Resource resource = resolver.getResource(configRoot);
            if (resource == null) {
                return null;
            }

            return new SCConfigImpl(resource);
        } catch (LoginException e) {
            // Unlike loadToken, which only logs a login failure, this method treats it as fatal
            // and throws.
            throw new SCException("Unable to get administrative resolver", e);
        } finally {
            if (resolver != null) {
                resolver.close();
            }
        }

    }

    // Reads the node at configRoot/.tokens/name.environment; for example, name svc with
    // environment stage under /etc/sharedcloud gives /etc/sharedcloud/.tokens/svc.stage. Returns
    // null when the node, its access-token or its expires date is missing, and also after a logged
    // login failure. It needs config to be set, since the path uses its environment.
    private IMSToken loadToken(String name) {

        ResourceResolver resolver = null;
        IMSTokenImpl token = null;

        try {
            resolver = resolverFactory.getAdministrativeResourceResolver(null);

            Resource resource = resolver.getResource(String.format("%s/.tokens/%s.%s",
                configRoot, name, config.getEnvironment()));

            if (resource == null) {
                return null;
            }

            ValueMap map = resource.adaptTo(ValueMap.class);
            String accessToken = map.get("access-token", String.class);

            Calendar expires = map.get("expires", Calendar.class);
            // A missing expires date becomes 0, which the next check handles the same way as a
            // missing token.
            long expirationTimeMs = expires != null ? expires.getTimeInMillis() : 0L;

            if (accessToken == null || expirationTimeMs == 0) {
                return null;
            }

            token =
                new IMSTokenImpl(IMSToken.TokenType.BEARER, accessToken, expirationTimeMs);

            // user-id is optional; without it the token is returned with no user id set.
            String userId = map.get("user-id", String.class);

            if (userId != null) {
                token.setUserId(userId);
            }
        } catch (LoginException e) {
            logger.warn("Error while loading token at {}/{}: {}",
                new Object[]{configRoot, name, e.getMessage()});
        } finally {
            if (resolver != null) {
                resolver.close();
            }
        }

        return token;
    }

    // Writes to the same configRoot/.tokens/name.environment path that loadToken reads, creating
    // .tokens and the token node as sling:Folder when absent. It runs in a session impersonating
    // the configured user. Repository errors are only logged, so the in-memory token that
    // createConnection already cached stays updated even when this store fails.
    private void storeToken(String configRoot, String name, IMSToken token) {

        Session session = getSCSession();

        try {
            String tokenName = String.format("%s.%s", name, config.getEnvironment());
            Node configNode = session.getNode(configRoot);
            Node tokensNode = JcrUtils.getOrAddNode(configNode, ".tokens", "sling:Folder");
            Node tokenNode = JcrUtils.getOrAddNode(tokensNode, tokenName, "sling:Folder");
            tokenNode.setProperty("access-token", token.getAccessToken());
            tokenNode.setProperty("expires", token.getExpirationDate());
            tokenNode.setProperty("user-id", token.getUserId());

            // Saving through the node's session saves the session obtained above.
            configNode.getSession().save();
        } catch (RepositoryException e) {
            logger.warn("Unable to store token at {}/{}: {}",
                new Object[]{configRoot, name, e.getMessage()});
        } finally {
            session.logout();
        }

    }

    public SCConfig getConfig() {
        return this.config;
    }

    public String getDamRoot() {
        return this.damRoot;
    }

    // The factory may return a connection holding other token objects. Each cached token that
    // differs by reference is replaced and persisted, so a new token is reused by later calls. A
    // token is loaded only while its field is null, so a null result from loadToken leads to
    // another repository read on the next call.
    public synchronized SCConnection createConnection() {
        if (serviceToken == null) {
            serviceToken = loadToken(config.getService());
        }

        if (userToken == null) {
            userToken = loadToken(config.getUser());
        }

        SCConnection conn = factory.createConnection(config, serviceToken, userToken);

        // This compares references, not equals; a token object that is equal but distinct still
        // counts as changed and is stored.
        if (serviceToken != conn.getServiceToken()) {
            serviceToken = conn.getServiceToken();
            storeToken(configRoot, config.getService(), serviceToken);
        }

        if (userToken != conn.getUserToken()) {
            userToken = conn.getUserToken();
            storeToken(configRoot, config.getUser(), userToken);
        }

        return conn;
    }

    public String getSCUser() {
        return this.scUser;
    }

    // Logs in administratively, impersonates the configured user with an empty password, and
    // returns the impersonated session for the caller to log out. The administrative session is
    // logged out in finally whether or not impersonation succeeds. Repository errors are rethrown
    // wrapped as SCException.
    public Session getSCSession() {

        Session session = null;

        try {
            session = repository.loginAdministrative(null);
            return session.impersonate(new SimpleCredentials(getSCUser(), new char[0]));
        } catch (RepositoryException e) {
            throw SCException.wrap(e);
        } finally {
            if (session != null) {
                session.logout();
            }
        }

    }

    // The resource must be a folder, or SCException is thrown. A folder already shared with
    // another group only gets a warning, and sc-share is then overwritten with the new group id.
    // The thumbnail may be null. finally always logs out the session, and closes the connection
    // only if one was created, since conn is still null when the type check throws.
    public SharedFolder shareFolder(Resource resource, Resource thumbnail, Group group) {

        Session session = getSCSession();
        SCConnection conn = null;

        try {
            if (!SCUtil.isFolder(resource)) {
                throw new SCException("Resource " + resource.getPath()
                    + " not a subtype of: " + SCUtil.NT_SLING_FOLDER);
            }

            String groupId = group.getID();

            ValueMap props = resource.adaptTo(ValueMap.class);
            String shareName = props.get(PROPERTY_SC_SHARE, String.class);
            if (shareName != null && !shareName.equals(groupId)) {
                logger.warn("Folder already shared with group {}, consider unsharing it first.", groupId);
            }

            conn = createConnection();

            SCGroup scgroup = getOrCreateGroup(session, conn, group);

            // With no thumbnail, the collection data is created without a thumbnail-id.
            SCAsset scasset = thumbnail != null ? SCUtil.getOrCreateAsset(conn, thumbnail) : null;

            SCCollection coll = getOrCreateCollection(conn, resource, scgroup, scasset);

            String path = resource.getPath();
            // The property is written only after the remote group and collection exist; its
            // failure is only logged, so a SharedFolder is still returned.
            updateShareProperty(session, path, groupId);

            return new SharedFolderImpl(this, path, scgroup.getId(), coll.getId());
        } catch (RepositoryException e) {
            throw SCException.wrap(e);
        } finally {
            if (conn != null) {
                conn.close();
            }
            session.logout();
        }

    }

    // Creates a remote group named after the local group id only when SCUtil finds none, then
    // stores the new remote id against the local group; an existing group is returned as found.
    private SCGroup getOrCreateGroup(Session session, SCConnection conn, Group group) {

        try {
            SCGroup scgroup = SCUtil.getGroup(conn, group);

            if (scgroup == null) {
                scgroup = conn.createGroup(group.getID());

                logger.debug("Group created: {}", scgroup);

                SCUtil.storeGroupId(session, group, scgroup);
            }

            return scgroup;
        } catch (RepositoryException e) {
            throw SCException.wrap(e);
        }

    }

    // Reuses the collection already linked to the folder; otherwise syncFolder creates one with
    // JSON data holding group-id and, when given, thumbnail-id. On a JSON error the data keeps
    // whatever was added before it, and only a warning is logged.
    private SCCollection getOrCreateCollection(SCConnection conn, Resource folder, SCGroup group, SCAsset thumbnail) {

        SCCollection coll = (SCCollection) SCUtil.getItem(conn, folder);

        if (coll == null) {
            JSONObject data = new JSONObject();

            try {
                data.put("group-id", group.getId());

                if (thumbnail != null) {
                    data.put("thumbnail-id", thumbnail.getId());
                }
            } catch (JSONException e) {
                logger.warn("Unable to store auxiliary data: {}", e.getMessage());
            }

            coll = SCUtil.syncFolder(folder, conn, data);
        }

        // Add shared group ACE to allowed ACL

        SCACE ace = SCACE.create(group, new SCACE.Privilege[]{
            SCACE.Privilege.ADD_CHILDREN,
            SCACE.Privilege.MODIFY_CHILDREN,
            SCACE.Privilege.READ_METADATA,
            SCACE.Privilege.MODIFY_METADATA
        }, null);

        // Runs whether the collection was found or just created, so every share call extends the
        // ACL with this entry.
        coll.getACL().extendACL(ace);

        logger.debug("{} added to allowed ACL of {}", group, coll);

        return coll;
    }

    // Uses the caller's session and saves right away; errors are logged with their stack trace
    // instead of being thrown.
    private void updateShareProperty(Session session, String path, String groupId) {

        try {
            Node folder = session.getNode(path);

            // Update 'sc-share' property

            folder.setProperty(PROPERTY_SC_SHARE, groupId);

            folder.getSession().save();
        } catch (RepositoryException e) {
            logger.warn("Unable to update sc-share", e);
        }

    }

    // Each unbind clears its field only when the departing instance is the one held, so a newer
    // binding is not lost to a late unbind of the old one.
    protected void bindResolverFactory(final ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(final ResourceResolverFactory factory) {
        if (this.resolverFactory == factory) {
            this.resolverFactory = null;
        }
    }

    protected void bindRepository(final SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(final SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

}
