/*
 * Stands in for AEM, the host that loads this bundle; written from this project's callers.
 * Starts the SC stand-in, a Jackrabbit 2 repository in memory behind Sling, the DAM, user and
 * activity services, an HttpService on Jetty, then the bundle's four components.
 */
package com.adobe.scc.stubs.host;

import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.scc.impl.SCConfigImpl;
import com.adobe.scc.impl.SCConnectionFactory;
import com.adobe.scc.osgi.OSGIEventHandler;
import com.adobe.scc.osgi.SCAdapterFactory;
import com.adobe.scc.osgi.SCSubscriptionServlet;
import com.adobe.scc.osgi.SCSyncServiceImpl;
import com.adobe.scc.spi.SCConnection;
import com.adobe.scc.stubs.sc.SCServer;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.AssetManager;
import com.day.cq.dam.api.DamEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.jcr.Credentials;
import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.commons.jackrabbit.authorization.AccessControlUtils;
import org.apache.jackrabbit.commons.repository.ProxyRepository;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.adapter.AdapterManager;
import org.apache.sling.api.adapter.SlingAdaptable;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.jcr.resource.internal.helper.jcr.JcrResourceProvider;
import org.apache.sling.testing.mock.sling.NodeTypeDefinitionScanner;
import org.apache.sling.testing.mock.sling.NodeTypeMode;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.http.HttpService;
import org.xml.sax.InputSource;

public class AemHost extends SlingContextImpl implements TestRule {

    public static final String DAM = "/content/dam", CONFIG = "/etc/sharedcloud", SC_USER = "sharedcloud";

    private static final String JR = "org.apache.jackrabbit.core.", MEMORY_FS = "<FileSystem class='" + JR
        + "fs.mem.MemoryFileSystem'/>", MEMORY_PM = "<PersistenceManager class='" + JR
        + "persistence.mem.InMemBundlePersistenceManager'/>";
    private static final String REPOSITORY_XML = "<!DOCTYPE Repository PUBLIC '-//The Apache Software Foundation"
        + "//DTD Jackrabbit 2.6//EN' 'http://jackrabbit.apache.org/dtd/repository-2.6.dtd'><Repository>" + MEMORY_FS
        + "<Security appName='Jackrabbit'><SecurityManager class='" + JR + "DefaultSecurityManager'>"
        + "<UserManager class='" + JR + "security.user.UserPerWorkspaceUserManager'><param name='usersPath' "
        + "value='/home/users'/><param name='groupsPath' value='/home/groups'/></UserManager></SecurityManager>"
        + "<AccessManager class='" + JR + "security.DefaultAccessManager'/>"
        + "<LoginModule class='" + JR + "security.authentication.DefaultLoginModule'>"
        + "<param name='anonymousId' value='anonymous'/><param name='adminId' value='admin'/></LoginModule></Security>"
        + "<Workspaces rootPath='${rep.home}/workspaces' defaultWorkspace='default'/>"
        + "<Workspace name='${wsp.name}'>" + MEMORY_FS + MEMORY_PM
        + "<SearchIndex class='" + JR + "query.lucene.SearchIndex'><param name='path' value='${wsp.home}/index'/>"
        + "<param name='directoryManagerClass' value='" + JR + "query.lucene.directory.RAMDirectoryManager'/>"
        + "</SearchIndex></Workspace><Versioning rootPath='${rep.home}/version'>" + MEMORY_FS + MEMORY_PM
        + "</Versioning></Repository>";

    private static final String DAM_CND = "<dam = 'http://www.day.com/dam/1.0'>\n[dam:Asset] > nt:hierarchyNode\n"
        + " - * (undefined) multiple\n - * (undefined)\n + * (nt:base) = nt:unstructured version\n";

    private SCServer sc;
    private Path home;
    private RepositoryImpl repository;
    private Session session; // the host's own: set-up, then the DAM listener
    private JettyHttpService http;
    private AdapterManager mockAdapters;
    private boolean started;

    public AemHost() {
        setResourceResolverType(ResourceResolverType.NONE);
        setResourceResolverFactoryActivatorProps(Map.of("resource.resolver.optimize.alias.resolution", false,
            "resource.resolver.enable.vanitypath", false));
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    start();
                    base.evaluate();
                } finally {
                    stop();
                }
            }
        };
    }

    public void start() throws Exception {
        Path classes = Paths.get(AemHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        sc = SCServer.start(0, classes.resolve("../../stubs/sc/users.json").normalize().toFile());

        home = Files.createTempDirectory("aem-host");
        repository = RepositoryImpl.create(RepositoryConfig.create(
            new InputSource(new StringReader(REPOSITORY_XML)), home.toString()));
        SlingRepository slingRepository = new HostRepository();
        session = slingRepository.loginAdministrative(null);
        NodeTypeDefinitionScanner.get().register(session, List.of("SLING-INF/nodetypes/folder.cnd",
            "SLING-INF/nodetypes/resource.cnd"), NodeTypeMode.NODETYPES_REQUIRED);
        CndImporter.registerNodeTypes(new StringReader(DAM_CND), session);
        registerService(SlingRepository.class, slingRepository);
        registerInjectActivateService(JcrResourceProvider.class);
        setUp();
        started = true;
        resourceResolver();
        // AEM adapts on every thread; sling-mock's adapter manager serves only the thread that set it up
        Field adapters = SlingAdaptable.class.getDeclaredField("ADAPTER_MANAGER");
        adapters.setAccessible(true);
        mockAdapters = (AdapterManager) adapters.get(null);
        SlingAdaptable.setAdapterManager(getService(AdapterManager.class));
        createContent();

        EventAdmin eventAdmin = getService(EventAdmin.class);
        registerService(AdapterFactory.class, new HostAdapterFactory(), AdapterFactory.ADAPTABLE_CLASSES,
            new String[] {Resource.class.getName(), ResourceResolver.class.getName()},
            AdapterFactory.ADAPTER_CLASSES, new String[] {Asset.class.getName(), AssetManager.class.getName(),
                UserPropertiesManager.class.getName(), Group.class.getName(), User.class.getName()});
        registerService(ActivityManager.class, new HostActivityManager(eventAdmin));
        session.getWorkspace().getObservationManager().addEventListener(
            events -> postDamEvents(events, eventAdmin), Event.NODE_ADDED, DAM, true, null, null, false);
        http = new JettyHttpService();
        registerService(HttpService.class, http);

        registerInjectActivateService(SCSyncServiceImpl.class,
            "sc.sync.config.root", CONFIG, "sc.sync.dam.root", DAM, "sc.sync.user", SC_USER);
        registerInjectActivateService(SCAdapterFactory.class);
        registerInjectActivateService(OSGIEventHandler.class);
        registerInjectActivateService(SCSubscriptionServlet.class,
            "sc.subscription.host", "127.0.0.1", "sc.subscription.port", http.port());
    }

    public void stop() throws Exception {
        if (started) {
            started = false;
            tearDown();
            SlingAdaptable.setAdapterManager(mockAdapters);
        }
        if (http != null) {
            http.stop();
            http = null;
        }
        if (session != null) {
            session.logout();
            session = null;
        }
        if (repository != null) {
            repository.shutdown();
            repository = null;
        }
        if (home != null) {
            try (Stream<Path> paths = Files.walk(home)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
            home = null;
        }
        if (sc != null) {
            sc.stop();
            sc = null;
        }
    }

    private void createContent() throws RepositoryException {
        JcrUtils.getOrCreateByPath(DAM, "sling:OrderedFolder", session);
        Node config = JcrUtils.getOrCreateByPath(CONFIG, "sling:Folder", "nt:unstructured", session, false);
        String[] settings = {"environment", "stage", "ims-endpoint", sc.getUrl() + "/ims", "sc-endpoint",
            sc.getUrl() + "/sc", "service", "service", "client-id", "aem-service", "client-secret", "aem-secret",
            "code", "aem-code", "user", "user", "username", "sharedcloud@example.com", "password", "sc-pass",
            "user-client-id", "aem-user"};
        for (int i = 0; i < settings.length; i += 2) {
            config.setProperty(settings[i], settings[i + 1]);
        }
        UserManager users = ((JackrabbitSession) session).getUserManager();
        User scUser = (User) users.getAuthorizable(SC_USER);
        if (scUser == null) {
            scUser = users.createUser(SC_USER, SC_USER);
        }
        for (String admins : new String[] {"UserAdmin", "GroupAdmin"}) {
            Group group = (Group) users.getAuthorizable(admins);
            (group != null ? group : users.createGroup(admins)).addMember(scUser);
        }
        if (users.getAuthorizable("CreativeCloud") == null) {
            users.createUser("CreativeCloud", "CreativeCloud");
        }
        AccessControlUtils.addAccessControlEntry(session, "/", scUser.getPrincipal(), new String[] {"jcr:all"}, true);
        session.save();
    }

    private void postDamEvents(EventIterator events, EventAdmin eventAdmin) {
        while (events.hasNext()) {
            Event event = events.nextEvent();
            try {
                Node node = session.getNode(event.getPath());
                if (node.isNodeType(Asset.RESOURCE_TYPE) || node.isNodeType("sling:Folder")) {
                    eventAdmin.postEvent(new DamEvent(DamEvent.Type.ASSET_CREATED, event.getPath(),
                        event.getUserID()).toEvent());
                }
            } catch (RepositoryException e) {
                // removed since
            }
        }
    }

    public SCServer sc() {
        return sc;
    }

    public ResourceResolver resolver() {
        resourceResolver().refresh();
        return resourceResolver();
    }

    /** The SC id that the bundle stored under an asset or folder (its sc_a_ or sc_c_ node), or null. */
    public String scId(String path) {
        for (Resource child : resolver().getResource(path).getChildren()) {
            if (child.getName().startsWith("sc_")) {
                return child.getName().substring(5);
            }
        }
        return null;
    }

    public <T> T service(Class<T> type) {
        return getService(type);
    }

    /** The user (made if missing) with its profile. */
    public User createUser(String id, String email, String givenName, String familyName) {
        try {
            Session admin = resolver().adaptTo(Session.class);
            UserManager users = ((JackrabbitSession) admin).getUserManager();
            User user = users.getAuthorizable(id) != null ? (User) users.getAuthorizable(id) : users.createUser(id, id);
            Node profile = JcrUtils.getOrAddNode(admin.getNode(user.getPath()), "profile", "nt:unstructured");
            profile.setProperty("email", email);
            profile.setProperty("givenName", givenName);
            profile.setProperty("familyName", familyName);
            admin.save();
            return user;
        } catch (RepositoryException e) {
            throw new IllegalStateException("Unable to create user " + id, e);
        }
    }

    /** The group, made if missing. */
    public Group createGroup(String id) {
        try {
            Session admin = resolver().adaptTo(Session.class);
            UserManager users = ((JackrabbitSession) admin).getUserManager();
            Group group = users.getAuthorizable(id) != null ? (Group) users.getAuthorizable(id) : users.createGroup(id);
            admin.save();
            return group;
        } catch (RepositoryException e) {
            throw new IllegalStateException("Unable to create group " + id, e);
        }
    }

    public Asset createAsset(String path, byte[] data, String mime) {
        return resolver().adaptTo(AssetManager.class).createAsset(path, new ByteArrayInputStream(data), mime, true);
    }

    /** A Creative Cloud user's own connection (client cc-desktop), configured at /etc/ccuser. */
    public SCConnection ccUser(String email, String password) {
        ResourceResolver resolver = resolver();
        try {
            Session admin = resolver.adaptTo(Session.class);
            if (admin.nodeExists("/etc/ccuser")) {
                admin.removeItem("/etc/ccuser");
                admin.save();
            }
            admin.getWorkspace().copy(CONFIG, "/etc/ccuser");
            Node config = admin.getNode("/etc/ccuser");
            config.setProperty("user-client-id", "cc-desktop");
            config.setProperty("username", email);
            config.setProperty("password", password);
            admin.save();
        } catch (RepositoryException e) {
            throw new IllegalStateException("Unable to configure /etc/ccuser", e);
        }
        return new SCConnectionFactory().createConnection(
            new SCConfigImpl(resolver.getResource("/etc/ccuser")), null, null);
    }

    /** Polls the condition until it holds, for 20 s at most. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("Interrupted waiting for " + what, e);
            }
        }
        throw new AssertionError("Timed out waiting for " + what, last);
    }

    /** The repository as Sling sees it: administrative and service logins are admin's. */
    private class HostRepository extends ProxyRepository implements SlingRepository {

        @Override
        protected Repository getRepository() {
            return repository;
        }

        public String getDefaultWorkspace() {
            return "default";
        }

        public Session loginAdministrative(String workspace) throws RepositoryException {
            return repository.login(new SimpleCredentials("admin", "admin".toCharArray()), workspace);
        }

        public Session loginService(String subService, String workspace) throws RepositoryException {
            // Returns an administrative session, whereas Sling's loginService gives a session for
            // the service user mapped to the calling bundle and sub-service, with only that user's
            // permissions.
            return loginAdministrative(workspace);
        }

        public Session impersonateFromService(String subService, Credentials credentials, String workspace)
                throws RepositoryException {
            // Impersonates from an admin session rather than from the mapped service user's
            // session, so no service-user mapping or permission is checked, unlike Sling.
            Session admin = loginAdministrative(workspace);
            try {
                return admin.impersonate(credentials);
            } finally {
                admin.logout();
            }
        }
    }
}
