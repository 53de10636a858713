package com.adobe.scc.osgi;

import com.adobe.granite.activitystreams.Activity;
import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.activitystreams.ActivityStream;
import com.adobe.scc.api.SCException;
import com.adobe.scc.api.SCSyncService;
import com.adobe.scc.api.SharedFolder;
import com.adobe.scc.impl.SCUtil;
import com.adobe.scc.spi.SCAnnotation;
import com.adobe.scc.spi.SCAsset;
import com.adobe.scc.spi.SCCollection;
import com.adobe.scc.spi.SCConnection;
import com.adobe.scc.spi.SCDataSource;
import com.adobe.scc.spi.SCGroup;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.DamEvent;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.event.jobs.JobProcessor;
import org.apache.sling.event.jobs.JobUtil;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for DAM, activity, and JCR repository events.  Events are
 * processed so that the corresponding resource can be pushed to the
 * Creative Cloud.
 */
@Component
@Service(EventHandler.class)
@Property(name = EventConstants.EVENT_TOPIC, value = {
    DamEvent.EVENT_TOPIC, "com/adobe/granite/activitystreams/activity/ADDED" })
public class OSGIEventHandler implements EventHandler, JobProcessor,
    EventListener {
    @Reference
    protected ResourceResolverFactory resolverFactory;

    @Reference
    private ActivityManager activityMgr;

    @Reference
    private SCDataSource scds;

    @Reference
    private SCSyncService scsync;

    private Session session;

    private static final Logger logger =
        LoggerFactory.getLogger(OSGIEventHandler.class);

    // A false return from process marks the job for retry; true ends it.
    public void handleEvent(Event event) {
        // forward the event to a job processor providing retry logic
        JobUtil.processJob(event, this);
    }

    // Activity events always return true, so their failures are logged in processActivity but
    // never retried. Only the asset branch of a DAM event can return false.
    public boolean process(Event event) {
        String topic = event.getTopic();
        if (DamEvent.EVENT_TOPIC.equals(topic)) {
            return process(DamEvent.fromEvent(event));
        } else if ("com/adobe/granite/activitystreams/activity/ADDED".equals(topic)) {
            processActivity(event);
        }

        return true;
    }

    private boolean process(DamEvent event) {
        // skip any events triggered by creative cloud
        String userId = event.getUserId();
        if (scds.getSCUser().equals(userId)) {
            return true;
        }

        switch (event.getType()) {
        case ASSET_CREATED:
            String path = event.getAssetPath();
            if (path.startsWith(scds.getDamRoot())) {
                return onAssetCreated(path);
            }
            break;
        default:
            if (logger.isTraceEnabled()) {
                logger.trace("Unprocessed DAM event: {} for {}",
                    event.getType(), event.getAssetPath());
            }

            break;
        }

        return true;
    }

    // Uses an administrative resolver, closed in finally. A resource that is neither an asset nor
    // a folder is ignored; login failures and folder errors return true and are not retried.
    private boolean onAssetCreated(String assetPath) {
        // get an admin session to access the asset
        ResourceResolver resolver = null;
        try {
            resolver = resolverFactory.getAdministrativeResourceResolver(null);
            Resource resource = resolver.getResource(assetPath);
            Asset asset = resource.adaptTo(Asset.class);
            if (asset != null) {
                return onAssetCreated(resource, asset, assetPath);
            } else if (SCUtil.isFolder(resource)) {
                onFolderCreated(resource, assetPath);
            }
        } catch (LoginException e) {
            logger.error("Unable to get administrative resolver", e);
        } finally {
            if (resolver != null) {
                resolver.close();
            }
        }

        return true;
    }

    // Any failure, including a parent item that is not a collection, returns false so the job is
    // retried; a parent that is not mapped returns true and the event is dropped.
    private boolean onAssetCreated(Resource resource, Asset asset,
        String assetPath) {
        SCConnection conn = null;
        try {
            conn = scds.createConnection();  // get an admin connection

            // get the parent collection
            SCCollection coll = (SCCollection) SCUtil.getItem(conn, resource.getParent());
            if (coll == null) {
                return true;  // didn't find the parent, so bail
            }

            SCAsset scasset = coll.createAsset(asset);
            logger.debug("Asset created: {}", scasset);

            // save the id so this asset isn't processed twice
            SCUtil.storeItemId(resource, scasset, true);
            return true;
        } catch (Exception e) {
            logger.error("Unable to push asset", e);
            return false;  // the job is retried
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    // Unlike assets, folder failures are only logged and never retried, since this method returns
    // nothing.
    private void onFolderCreated(Resource resource, String assetPath) {
        SCConnection conn = null;
        try {
            conn = scds.createConnection(); // get an admin connection

            // get the parent collection
            SCCollection coll = (SCCollection) SCUtil.getItem(conn, resource.getParent());
            if (coll == null) {
                return;  // didn't find the parent, so bail
            }

            SCCollection sccoll = coll.createCollection(resource.getName(), null);
            logger.debug("Collection created: {}", sccoll);

            // save the id so this folder isn't processed twice
            SCUtil.storeItemId(resource, sccoll, false);
        } catch (Exception e) {
            logger.error("Unable to create collection", e);
        } finally {
            if (conn != null) {
                conn.close();
            }
       }
    }

    // Dispatches by the container of the activity's stream: a group gets a group activity, an
    // asset gets an annotation if the activity object resolves to a resource. Any exception,
    // including from the pushes below, is logged and swallowed.
    private void processActivity(Event event) {
        String id = (String) event.getProperty("id");
        String path = (String) event.getProperty("path");

        // get an admin session to access the group
        ResourceResolver resolver = null;
        try {
            resolver = resolverFactory.getAdministrativeResourceResolver(null);

            Activity activity = activityMgr.getActivity(resolver, path);
            if (activity.getProperties().containsKey("sc-location")) {
                // guard against infinite loop; logical if we were the actor
                return;
            }

            logger.debug("Activity received: id={},path={}", id, path);

            ActivityStream stream = activity.getStream();
            Resource containerResource = stream.getContainerResource();

            Group group = containerResource.adaptTo(Group.class);
            if (group != null) {
                // activity was added to a group, so associate it with the
                // corresponding group in the CC
                processGroupActivity(group, activity);
                return;
            }

            Asset asset = containerResource.adaptTo(Asset.class);
            if (asset == null) {
                // we only support annotations on groups and assets
                return;
            }

            Resource comment = resolver.getResource(activity.getObject().getId());
            if (comment == null) {
                return; // this is not an annotation
            }

            // look up the activity by id to get the container resource of
            // its stream, which is the acting user
            Resource userResource = activityMgr.getActivity(resolver, id)
                .getStream().getContainerResource();
            // The activity is looked up a second time by id rather than path; adaptTo gives null
            // when that container is not a user.
            processAnnotation(asset, comment, userResource.adaptTo(User.class));
        } catch (Exception e) {
            logger.error("Unable to process activity", e);
        } finally {
            if (resolver != null) {
                resolver.close();
            }
        }
    }

    // No catch here: errors propagate to processActivity, which logs them.
    private void processGroupActivity(Group group, Activity activity) {
        SCConnection conn = null;
        try {
            conn = scds.createConnection(); // get an admin connection

            // get the SCGroup (that maps to this group)
            SCGroup scgroup = SCUtil.getGroup(conn, group);
            if (scgroup == null) {
                return;  // didn't find the group, so bail
            }

            scgroup.addActivity(activity);
            logger.info("Activity added to group {}", scgroup);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    // Errors propagate to processActivity, which logs them.
    private void processAnnotation(Asset asset, Resource comment, User actor) {
        SCConnection conn = null;
        try {
            conn = scds.createConnection(); // get an admin connection

            // get the SCAsset (that maps to this asset)
            SCAsset scasset = (SCAsset) SCUtil.getItem(conn, asset);
            if (scasset == null) {
                return;  // didn't find the asset, so bail
            }

            // now push the annotation
            SCAnnotation ann = SCUtil.pushAnnotation(scasset, comment, actor);
            logger.info("{} added to {}", ann, scasset);

            // save the id so this annotation isn't processed twice
            SCUtil.storeAnnotationId(comment.adaptTo(Node.class),
                ann);
        } finally {
            if (conn != null) {
                conn.close();
            }
       }
    }

    // Receives only node removals and property additions under the DAM root, as registered in
    // setup. Events of the SC user are skipped; any other event type passes through the switch
    // unhandled.
    public void onEvent(EventIterator eventIterator) {
        while (eventIterator.hasNext()) {
            javax.jcr.observation.Event event = eventIterator.nextEvent();

            // only process events from other users
            String userId = event.getUserID();
            if (scds.getSCUser().equals(userId)) {
                continue;
            }
            switch (event.getType()) {
            case javax.jcr.observation.Event.NODE_REMOVED:
                onNodeRemoved(event);
                break;
            case javax.jcr.observation.Event.PROPERTY_ADDED:
                onPropertyAdded(event);
            }
        }
    }

    // Reacts only to removal of marker nodes named sc_a_<id> for assets and sc_c_<id> for
    // collections; removing sc_a_42 deletes remote asset 42. The parent path of the marker is
    // passed along with the id.
    private void onNodeRemoved(javax.jcr.observation.Event event) {
        try {
            // ASSUME: node name is sc_<a|c>_<id>
            String path = event.getPath();
            if (!path.startsWith(scds.getDamRoot())) {
                return; // not under DAM root, so bail
            }

            String name = Text.getName(path);
            if (!name.startsWith("sc_")) {
                return; // doesn't have the sc prefix, so bail
            }

            String[] parts = Text.explode(name, '_');
            // Names with more or fewer underscore-separated parts are ignored, so an id containing
            // an underscore is never handled.
            if (parts == null || parts.length != 3) {
                return; // doesn't appear to be a file or folder, so bail
            }

            // A second part other than a or c is ignored.
            if ("a".equals(parts[1])) {
                onAssetDeleted(Text.getRelativeParent(path, 1), parts[2]);
            } else if ("c".equals(parts[1])) {
                onFolderDeleted(Text.getRelativeParent(path, 1), parts[2]);
            }
        } catch (RepositoryException e) {
            logger.error("Unable to access event path", e);
        }
    }

    // A missing asset or a 404 from the remote call is treated as already deleted and logged at
    // debug only.
    private void onAssetDeleted(String path, String id) {
        SCConnection conn = null;
        try {
            conn = scds.createConnection(); // get admin connection

            // find this asset
            SCAsset asset = conn.getAsset(id);
            if (asset != null) {
                asset.delete(); // ok to delete no matter how it was removed
                logger.debug("Asset deleted: {}", asset);
            }
        } catch (SCException e) {
            if (e.getStatus() == 404) {
                logger.debug("Asset no longer exists: {}", id);
            } else {
                logger.error("Unable to delete asset", e);
            }
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    // Same handling as onAssetDeleted; a 404 means the collection is already gone.
    private void onFolderDeleted(String path, String id) {
        SCConnection conn = null;
        try {
            conn = scds.createConnection(); // get admin connection

            // find this collection
            SCCollection coll = conn.getCollection(id);
            if (coll != null) {
                 // ok to delete no matter how it was removed
                coll.delete(true);
                logger.debug("Collection deleted: {}", coll);
            }
        } catch (SCException e) {
            if (e.getStatus() == 404) {
                logger.debug("Collection no longer exists: {}", id);
            } else {
                logger.error("Unable to delete collection", e);
            }
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    // The event path is a property path, so its last segment is the property name and its parent
    // is the folder to share. Sharing needs sc-share naming an existing group and a cc-users
    // property; the folder is then shared and each listed email added, with addUser skipping
    // emails already present.
    private void onPropertyAdded(javax.jcr.observation.Event event) {
        try {
            // only the sc-share property is of interest
            String path = event.getPath();
            String name = Text.getName(path);
            if (!name.equals("sc-share")) {
                return;
            }

            if (!path.startsWith(scds.getDamRoot())) {
                return; // not under DAM root, so bail
            }

            // getting the parent of the event path is the folder root
            // to share in the creative cloud
            String parentPath = Text.getRelativeParent(path, 1);

            ResourceResolver resolver = null;
            try {
                resolver = resolverFactory.getAdministrativeResourceResolver(null);

                Resource resource = resolver.getResource(parentPath);
                ValueMap values = resource.adaptTo(ValueMap.class);
                String groupName = values.get("sc-share", String.class);
                if (groupName == null) {
                    // nothing to do because there is no valid value for group
                    logger.info("Event received, but node has no property sc-share: {}", parentPath);
                    return;
                }

                // now check that the value is a group
                Session session = resolver.adaptTo(Session.class);

                // The resolver's session must be a JackrabbitSession, or this cast throws
                // ClassCastException.
                UserManager um = ((JackrabbitSession)session).getUserManager();
                Authorizable auth = um.getAuthorizable(groupName);
                if (auth == null || !auth.isGroup()) {
                    logger.warn(String.format("Unable to share folder %s: \"%s\" is not a group.", resource.getPath(), groupName));
                    return;
                }

                // check for multi-value property cc-users
                String[] creativeUsers = values.get("cc-users", String[].class);
                if (creativeUsers == null) {
                    // nothing to do because there are no user emails
                    logger.info("Event received, but node has no mulit-valued property cc-users: {}", parentPath);
                    return;
                }

                // do actual work to share the folder in the creative cloud
                SharedFolder folder = scsync.shareFolder(resource, null,
                    (Group) auth);
                for (String user : creativeUsers) {
                    folder.addUser(user);
                }
            } catch (LoginException e) {
                logger.error("Unable to get administrative resolver", e);
            } catch (RepositoryException e) {
                logger.error("Unable to access repository", e);
            } finally {
                if (resolver != null) {
                    resolver.close();
                }
            }
        } catch (RepositoryException e) {
            logger.error("Unable to access event path", e);
        }
    }

    // Registers on the SC user's session, which stays open in the field until cleanup. The two
    // event constants are distinct bits, so adding them equals OR-ing them. Per JCR, the node type
    // filter applies to the event's parent node: the node whose child was removed, or the node
    // that gained the property. noLocal true drops events from this session; onEvent still filters
    // other sessions of the same user.
    @Activate
    private void setup(ComponentContext context) throws RepositoryException {
        session = scds.getSCSession();
        session.getWorkspace().getObservationManager().
            addEventListener(this,
                javax.jcr.observation.Event.NODE_REMOVED +
                javax.jcr.observation.Event.PROPERTY_ADDED, // what events
                scds.getDamRoot(), // where
                true,   // isDeep
                null,   // no UUID filter
                new String[] { "dam:Asset", "sling:OrderedFolder", "sling:Folder" },  // node types
                true);  // no local info
        logger.debug("Event listener registered");
    }

    // The session is logged out even when unregistering fails.
    @Deactivate
    private void cleanup() {
        if (null != session) {
            try {
                session.getWorkspace().getObservationManager().removeEventListener(this);
                logger.debug("Event listener unregistered");
            } catch (RepositoryException e) {
                logger.warn("Error while unregistering observation: ", e);
            }

            session.logout();
        }
    }

    // Each unbind clears its field only if it still holds the instance being unbound, so a
    // replacement bound before the old one is released is kept.
    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }

    protected void bindActivityMgr(ActivityManager activityMgr) {
        this.activityMgr = activityMgr;
    }

    protected void unbindActivityMgr(ActivityManager activityMgr) {
        if (this.activityMgr == activityMgr) {
            this.activityMgr = null;
        }
    }

    protected void bindScds(SCDataSource scds) {
        this.scds = scds;
    }

    protected void unbindScds(SCDataSource scds) {
        if (this.scds == scds) {
            this.scds = null;
        }
    }

    protected void bindScsync(SCSyncService scsync) {
        this.scsync = scsync;
    }

    protected void unbindScsync(SCSyncService scsync) {
        if (this.scsync == scsync) {
            this.scsync = null;
        }
    }
}
