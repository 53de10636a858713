package com.adobe.scc.osgi;

import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.activitystreams.ActivityStream;
import com.adobe.scc.impl.SCUtil;
import com.adobe.scc.spi.SCAnnotation;
import com.adobe.scc.spi.SCAsset;
import com.adobe.scc.spi.SCCollection;
import com.adobe.scc.spi.SCConnection;
import com.adobe.scc.spi.SCDataSource;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.AssetManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.commons.osgi.OsgiUtil;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SCSubscriptionServlet implements a servlet that is invoked by
 * SC to deliver notification on various changes in
 * the items of interest to this SC connection.
 * <p>
 * The servlet will also register itself to receive these notifications.
 */
@Component(immediate = true)
public class SCSubscriptionServlet extends HttpServlet {

    /**
     * Default protocol to use for this listener as callback
     */
    private static final String PROTOCOL_DEFAULT    = "http";

    /**
     * Configuration property to obtain the fully qualified HTTP protocol this servlet runs on
     */
    @Property(value = PROTOCOL_DEFAULT)
    private static final String PROPERTY_PROTOCOL   = "sc.subscription.protocol";

    /**
     * Configuration property to obtain the public DNS host this servlet is running on
     */
    @Property
    private static final String PROPERTY_HOST       = "sc.subscription.host";

    /**
     * Default port for this servlet
     */
    private static final int    PORT_DEFAULT        = 4502;

    /**
     * Configuration property to obtain the port this listener will be registered with
     * on SC. This is the external port, not necessarily the port this listener is listening on.
     */
    @Property(intValue = PORT_DEFAULT)
    private static final String PROPERTY_PORT       = "sc.subscription.port";

    /**
     * Default alias for this servlet
     */
    private static final String ALIAS_DEFAULT       = "/content/scc/notifications";

    /**
     * Configuration property to specify the alias this servlet is running on
     */
    @Property(value = ALIAS_DEFAULT)
    private static final String PROPERTY_ALIAS      = "sc.subscription.alias";

    /**
     * Servlet logger
     */
    private static final Logger logger = LoggerFactory.getLogger(SCSubscriptionServlet.class);

    private static final String FORM_CONTENT_TYPE   = "application/x-www-form-urlencoded";
    private static final String KEY_MESSAGES        = "Messages";
    /**
     * Not final. While true, notifications are processed even when no subscription id was
     * obtained.
     */
    private static boolean      DEBUG_MODE          = true;
    
    @Reference
    protected HttpService httpService;

    @Reference
    protected ResourceResolverFactory resolverFactory;

    @Reference
    private ActivityManager activityMgr;

    @Reference
    private SCDataSource scds;

    @Reference
    private SlingRepository repository;

    /**
     * Kept so cleanup unregisters exactly the alias used in setup.
     */
    private String alias;
    private String subscriptionId;
    private boolean registered;

    /**
     * Methods that handles notifications from SC, which it expects in the form
     * of JSon arrays of objects.
     *
     * {@inheritDoc}
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Authentication runs before the content-type check, so even acknowledged form posts need
        // a bearer token.
        if(!checkAuthentication(request, response)) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        // Form encoded requests are acknowledged without being processed
        String contentType = request.getContentType();
        if(FORM_CONTENT_TYPE.equals(contentType)) {
            response.setStatus(HttpServletResponse.SC_OK);
            return;
        }

        // Check if we're in production mode
        if(subscriptionId == null && !DEBUG_MODE) {
            // Service is not subscribed, return service unavailable
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }

        JSONObject json;
        SCConnection conn = null;

        try {
            String body = IOUtils.toString(request.getReader());
            if (logger.isTraceEnabled()) {
                logger.trace("Received notification: " + body);
            }
            // An empty or non-JSON body throws here and is answered with 500. An IOException while
            // reading is not caught and leaves doPost.
            json = new JSONObject(body);
        } catch(JSONException e) {
            logger.error("Unable to convert request body to json object: {}", e.getMessage());
            if (logger.isTraceEnabled()) {
                logger.trace("Stack trace", e);
            }

            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        try {
            // Create connection once for processing all messages in this payload
            conn = scds.createConnection();

            // A payload without a Messages array, or with a non-object element at 183, fails the
            // whole request with 500.
            JSONArray messages = json.getJSONArray(KEY_MESSAGES);
            for(int i=0; i < messages.length(); i++) {
                JSONObject message = (JSONObject)messages.get(i);

                // Messages whose RequestId starts with the id of our connection originated
                // from our connection and are skipped.
                String requestId = message.getString("RequestId");
                // The prefix test uses the id of the single connection created above, so every
                // message in the payload is compared against the same id. A message without
                // RequestId throws here. Messages already handled earlier in the array stay
                // applied, and the whole payload is answered with 500.
                if(requestId.startsWith(conn.getId())) {
                    logger.trace("Message {} originated from our connection ({}), ignored.", message.getString("MessageId"), conn.getId());
                } else {
                    process(message);
                }
            }
        } catch(Exception e) {
            logger.error("Error while processing messages: {}", e.getMessage());
            if (logger.isTraceEnabled()) {
                logger.trace("Stack trace", e);
            }

            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } finally {
            if(conn != null) {
                conn.close();
            }
        }

        // Handlers log and swallow their own failures, so 200 is sent even when an individual
        // update was not applied. Only parse errors, malformed messages and runtime exceptions
        // escaping a handler produce 500.
        response.setStatus(HttpServletResponse.SC_OK);
    }

    private boolean checkAuthentication(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String auth = request.getHeader("Authorization");

        if(auth == null) {
            return false;
        }

        // Splits on single whitespace characters, so exactly "Bearer <token>" passes. Two spaces
        // or a token containing whitespace gives more than two parts and is rejected.
        String[] parts = auth.split("\\s");
        // The scheme is matched case-insensitively, so "BEARER" and "bearer" are both accepted.
        if(parts.length != 2 || !parts[0].equalsIgnoreCase("bearer")) {
            return false;
        }

        Session session = null;
        try {
            // Parse JSon payload
            CryptoToken token = CryptoToken.fromBearerToken(parts[1]);
            JSONObject payload = new JSONObject(token.getPayload());

            // "Login" to AEM to check if this user is allowed in
            // A more thorough check is prudent
            session = repository.loginAdministrative(null);
            UserManager userManager = ((JackrabbitSession)session).getUserManager();

            String client = payload.optString("client_id");
            if(client == null) {
                logger.debug("No client in payload: {}", token.getPayload());
                return false;
            }

            // Any authorizable with this id passes, whether user or group.
            Authorizable authorizable = userManager.getAuthorizable(client);
            if(authorizable == null) {
                logger.debug("Client in payload not found in repository: {}", client);
                return false;
            }

            return true;
        } catch (Exception e) {
            logger.warn("Unable to lookup user in repository: {}", e.getMessage());
            return false;
        } finally {
            if(session != null) {
                session.logout();
            }
        }
    }

    /**
     * Processes a single message (JSONObject) that was received in the notification call
     *
     * @param message notification message received from SC
     * @throws JSONException
     */
    private void process(JSONObject message) throws JSONException {
        // Unknown subjects are ignored. A known subject without a Message object throws, which
        // fails the whole payload in doPost.
        logger.trace("message: {}", message);

        String subject = message.getString("Subject");
        if(subject.equals("collection_updated")) {
            JSONObject data = (JSONObject)message.get("Message");
            onCollectionUpdated(data.getString("collection_id"), data.getString("user_id"));
        } else if(subject.equals("collection_deleted")) {
            JSONObject data = (JSONObject)message.get("Message");
            onCollectionDeleted(data.getString("collection_id"), data.getString("user_id"));
        } else if(subject.equals("asset_deleted")) {
            JSONObject data = (JSONObject)message.get("Message");
            onAssetDeleted(data.getString("asset_id"), data.getString("user_id"));
        } else if(subject.equals("asset_updated")) {
            JSONObject data = (JSONObject)message.get("Message");
            onAssetUpdated(data.getString("asset_id"), data.getString("user_id"));
        } else if(subject.equals("group_update_completed")) {
            JSONObject data = (JSONObject)message.get("Message");
            onGroupUpdated(data.getString("group_id"), data.getString("user_id"));
        } else if(subject.equals("activity_created")) {
            JSONObject data = (JSONObject)message.get("Message");
            onActivityCreated(data.getString("activity_stream"), data.getString("location"), data.getString("user_id"));
        } else if(subject.equals("metadata_updated")) {
            JSONObject data = (JSONObject)message.get("Message");

            // In the case of metadata_updated notifications, we need to check if the notification is
            // related to annotations, and then process those.
            JSONArray categories = data.optJSONArray("categories");
            if(categories != null) {
                for(int i=0; i < categories.length(); i++) {
                    String category = categories.getString(i);
                    if("annotations".equals(category)) {
                        onAnnotationsUpdated(data.getString("asset_id"), data.getString("user_id"));
                        // Stops at the first "annotations" entry, so a repeated category does not
                        // process the asset twice.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Method called when a collection was updated in SC.
     *
     * @param collectionId the collection id that was received in the notification message
     * @param userId the user id that was received in the notification message
     */
    private void onCollectionUpdated(String collectionId, String userId) {
        String damRoot = scds.getDamRoot();
        // Each handler takes its own SC session and always logs it out in finally, so no session
        // outlives one message.
        Session session = scds.getSCSession();
        ResourceResolver resolver = null;
        SCConnection conn = null;

        try {
            // Check of the collection that was updated, exists in DAM
            Node collection = SCUtil.findCollection(session, damRoot, collectionId);
            // Collections not mirrored in the DAM are ignored, so only already-synced collections
            // receive new items.
            if(collection == null) {
                return;
            }

            // Create a connection to retrieve details on the updated collection
            conn = scds.createConnection();
            SCCollection coll = conn.getCollection(collectionId);
            if(coll == null) {
                return;
            }

            logger.info("Updating: {}", coll);
            // The resolver wraps the SC session, so AssetManager writes go through that session.
            // It is closed before the session is logged out.
            resolver = resolverFactory.getResourceResolver(Collections.singletonMap("user.jcr.session", session));
            AssetManager mgr = resolver.adaptTo(AssetManager.class);

            // Check for new assets in the collection, based on SC Id in the assets in AEM
            SCAsset[] scassets = coll.getAssets();
            for(SCAsset scasset : scassets) {
                // Lookup is by SC id across the whole DAM root, not only inside this collection.
                // An asset already mirrored in another folder is therefore not copied into this
                // one.
                Node existing = SCUtil.findAsset(session, damRoot, scasset.getId());
                if(existing == null) {
                    // Asset cannot be found in AEM, so it's new, let's add it
                    Asset asset = mgr.createAsset(collection.getPath()+"/"+scasset.getName(), scasset.getInputStream(), scasset.getMimeType(), true);
                    // The id is written after the asset is saved. Until it is stored, findAsset
                    // cannot match this asset by SC id.
                    SCUtil.storeItemId(asset, scasset, true);
                }
            }

            // Check for new collection in the collection, based on SC Id of the collection items in AEM
            SCCollection[] sccolls = coll.getCollections();
            for(SCCollection sccoll : sccolls) {
                Node existing = SCUtil.findCollection(session, damRoot, sccoll.getId());
                if(existing == null) {
                    // Collection cannot be found in AEM, so it's new, let's add it
                    Node folder = collection.addNode(sccoll.getName(), "sling:OrderedFolder");
                    // The folder is persisted before its SC id is stored, so it exists even if
                    // storing the id fails.
                    folder.getSession().save();
                    SCUtil.storeItemId(folder, sccoll, false);
                }
            }

        } catch(Exception e) {
            logger.warn("Unable to process event", e);
        } finally {
            if(conn != null) {
                conn.close();
            }
            if(resolver != null) {
                resolver.close();
            }
            session.logout();
        }
    }

    /**
     * Method called when a collection was deleted in SC.
     *
     * @param collectionId the collection id that was received in the notification message
     * @param userId the user id that was received in the notification message
     */
    private void onCollectionDeleted(String collectionId, String userId) {
        Session session = scds.getSCSession();
        try {
            Node collection = SCUtil.findCollection(session, scds.getDamRoot(), collectionId);
            if(collection == null) {
                return;
            }

            logger.info("Deleting {}", collection.getPath());
            // Removes the whole folder subtree, including every asset mirrored into it.
            collection.remove();
            session.save();
        } catch (RepositoryException e) {
            logger.warn("Unable to process event", e);
        } finally {
            session.logout();
        }
    }

    /**
     * Method called when an asset in SC was deleted
     *
     * @param assetId the asset id that was received in the notification message
     * @param userId the user id that was received in the notification message
     */
    private void onAssetDeleted(String assetId, String userId) {
        Session session = scds.getSCSession();
        try {
            Node asset = SCUtil.findAsset(session, scds.getDamRoot(), assetId);
            if(asset == null) {
                return;
            }

            logger.info("Deleting {}", asset.getPath());
            asset.remove();
            session.save();
        } catch (RepositoryException e) {
            logger.warn("Unable to process event", e);
        } finally {
            session.logout();
        }
    }

    /**
     * Method called when an asset in SC was updated
     *
     * @param assetId the asset id that was received in the notification message
     * @param userId the user id that was received in the notification message
     */
    private void onAssetUpdated(String assetId, String userId) {
        Session session = scds.getSCSession();
        SCConnection conn = null;
        ResourceResolver resolver = null;
        try {
            Node assetNode = SCUtil.findAsset(session, scds.getDamRoot(), assetId);
            if(assetNode == null) {
                return;
            }

            conn = scds.createConnection();
            // A null result means the asset is gone in SC. The local copy is left untouched here.
            SCAsset scasset = conn.getAsset(assetId);
            if(scasset == null) {
                logger.info("Updated asset no longer exists: {}", assetId);
                return;
            }

            resolver = resolverFactory.getResourceResolver(Collections.singletonMap("user.jcr.session", session));
            AssetManager mgr = resolver.adaptTo(AssetManager.class);

            // blunty replace of asset node; createAsset saves the removal
            // with the new asset, so a failure leaves the old one
            String assetPath = assetNode.getPath();
            logger.info("Replacing {}", assetPath);
            // Removing the node drops its whole subtree, so anything stored under the old asset,
            // not only the binary, is replaced. storeItemId below restores the SC id that
            // findAsset relies on.
            assetNode.remove();

            Asset asset = mgr.createAsset(assetPath, scasset.getInputStream(), scasset.getMimeType(), true);
            SCUtil.storeItemId(asset, scasset, true);
        } catch (Exception e) {
            logger.warn("Unable to process event", e);
        } finally {
            if(conn != null) {
                conn.close();
            }
            if(resolver != null) {
                resolver.close();
            }
            session.logout();
        }
    }

    /**
     * Method called when a group was updated in SC
     *
     * @param groupId the group id that was received in the notification message
     * @param userId the user id that was received in the notification message
     */
    private void onGroupUpdated(String groupId, String userId) {
        // A synced group may no longer exist in SC; in that case
        // its stored group id is cleared

        Session session = scds.getSCSession();
        SCConnection conn = null;

        try {
            Group group = SCUtil.findGroup(session, groupId);
            if(group == null) {
                return;
            }

            // Create connection to SC to check if it knows the groupId
            // If this group was deleted, it won't exist in SC
            conn = scds.createConnection();
            // Only the stored association is cleared. The AEM group itself is kept.
            if(conn.getGroup(groupId) == null) {
                logger.info("Deleting assocation with group {}", group.getID());
                SCUtil.storeGroupId(session, group, null);
            }
        } catch (RepositoryException e) {
            logger.warn("Unable to process event", e);
        } finally {
            if(conn != null) {
                conn.close();
            }
            session.logout();
        }
    }

    /**
     * Method called when an activity was created for a group in SC
     *
     * @param activityStream the URL of the activity stream to whcih the activity was appended
     * @param location the URL of the activity created
     * @param userId the user id that was received in the notification message
     */
    private void onActivityCreated(String activityStream, String location, String userId) {
        // The activity is copied from SC into the activity stream of the
        // associated AEM group

        String groupId = getGroupIdFromActivityStream(activityStream);
        if(groupId == null) {
            return;
        }

        Session session = scds.getSCSession();
        ResourceResolver resolver = null;
        SCConnection conn = null;
        try {
            // Try to find group for which the activity was created
            Group group = SCUtil.findGroup(session, groupId);
            if(group == null) {
                return;
            }

            // Get the activity stream for this group and for our current session
            // The activity stream will be created by the following function
            resolver = resolverFactory.getResourceResolver(Collections.singletonMap("user.jcr.session", session));
            ActivityStream stream = activityMgr.getStream(resolver, group, null, true);
            if(stream == null) {
                logger.warn("Unable to synchronize activity: group {} has no default stream", group.getPrincipal().getName());
                return;
            }

            // Try to get the activity as described in the location parameter from SC
            conn = scds.createConnection();
            JSONObject activity = conn.getActivity(location);
            if(activity == null) {
                logger.warn("Newly created activity not found in SC: {}", location);
                return;
            }

            // Check whether the activity already exists
            Node existing = SCUtil.findActivity(session, stream.getResource().getPath(), location);
            if(existing != null) {
                logger.debug("Created activity already exists: {}", existing.getPath());
                return;
            }

            // Mutates the fetched JSON in place. It must run before newActivity, which receives
            // the converted object.
            convertActivityProperties(session, activity);

            // Assign SC Location to activity, so we know where it came from
            activity.put("sc-location", location);

            // Append the activity to the group's AEM activity stream
            stream.append(activityMgr.newActivity(activity));

            logger.info("Appended Activity({}) from SC to group {}", location, group.getID());
        } catch(Exception e) {
            logger.warn("Unable to process event", e);
        } finally {
            if(conn != null) {
                conn.close();
            }
            if(resolver != null) {
                resolver.close();
            }
            session.logout();
        }
    }

    /**
     * Converts the object properties in the activity so that AEM is happy
     */
    private void convertActivityProperties(Session session, JSONObject activity) throws JSONException, RepositoryException {

        // SC ids in the activity are replaced by the paths of their AEM counterparts

        String verb = activity.getString("verb");
        JSONObject parent;
        JSONObject props;
        if(verb.equals("post")) {
            JSONObject object = activity.getJSONObject("object");
            Node node = SCUtil.findAnnotation(session, scds.getDamRoot(), object.getString("id"));
            if(node != null) {
                object.put("id", node.getPath());
            }

            parent = activity.getJSONObject("target");
            // A post without target or _additionalProperties throws, and onActivityCreated then
            // logs and skips the activity.
            props = parent.getJSONObject("_additionalProperties");
        } else if(verb.equals("share")) {
            parent = activity.getJSONObject("object");
            props = parent.getJSONObject("_additionalProperties");
        } else {
            // Other verbs from SC not implemented
            logger.warn("Unknown verb: {}", verb);
            // An unknown verb returns before the merge, so the activity is still appended by the
            // caller, with SC ids and _additionalProperties left as received.
            return;
        }

        // A missing subType gives an empty string and falls into the items branch, where a missing
        // "items" property throws and the activity is not appended.
        String subType = props.optString("subType");
        if(subType.equals("sc-asset")) {
            // Put the AEM asset path as the ID of the object to be shared
            Node node = SCUtil.findAsset(session, scds.getDamRoot(), parent.getString("id"));
            if(node != null) {
                parent.put("id", node.getPath());
            }
        } else if(subType.equals("sc-collection")) {
            // Put the AEM folder path as the ID of the folder that was shared
            Node node = SCUtil.findCollection(session, scds.getDamRoot(), parent.getString("id"));
            if(node != null) {
                parent.put("id", node.getPath());
            }
        } else {
            // For the other cases, we have to modify the properties object
            JSONArray items = new JSONArray(props.getString("items"));
            for(int i = 0; i < items.length(); i++) {
                JSONObject item = (JSONObject) items.get(i);
                // Only items of subType sc-asset get an AEM path. An item without subType throws.
                if(item.getString("subType").equals("sc-asset")) {
                    Node node = SCUtil.findAsset(session, scds.getDamRoot(), item.getString("id"));
                    if(node != null) {
                        item.put("id", node.getPath());
                    }
                }
            }
            props.put("items", items.toString());
        }

        // Add all additional properties into the parent object
        Iterator<String> keys = props.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            parent.put(key, props.get(key));
        }
        parent.remove("_additionalProperties");
    }

    /**
     * Retrieves the SC Id of the group for which the provided activity stream was created
     */
    private String getGroupIdFromActivityStream(String activityStream) {
        // Expects the group id two segments before the end of the URL. For
        // ".../groups/G1/activities" the last segment is cut, "G1" becomes the item id and
        // "groups" the collection name, so "G1" is returned. A trailing slash shifts every segment
        // by one: ".../groups/G1/activities/" yields collection name "G1" and returns null.
        int sep = activityStream.lastIndexOf('/');
        if(sep == -1) {
            logger.warn("No '/' separator found in stream URL: {}", activityStream);
            return null;
        }
        String itemURL = activityStream.substring(0, sep);
        sep = itemURL.lastIndexOf('/');
        if(sep == -1) {
            logger.warn("No '/' separator found in item URL: {}", itemURL);
            return null;
        }
        String itemId = itemURL.substring(sep + 1);
        String itemsURL = itemURL.substring(0, sep);
        sep = itemsURL.lastIndexOf('/');
        if(sep == -1) {
            logger.warn("No '/' separator found in items URL: {}", itemsURL);
            return null;
        }
        String items = itemsURL.substring(sep + 1);
        if(!"groups".equals(items)) {
            logger.debug("Not an activity stream related to a group: {}", activityStream);
            return null;
        }
        return itemId;
    }

    /**
     * Processes annotations attached to an asset
     *
     * @param assetId SC Id of the asset to which annotations were attached
     * @param userId SC Id of the user
     */
    private void onAnnotationsUpdated(String assetId, String userId) {
        Session session = scds.getSCSession();
        SCConnection conn = null;
        ResourceResolver resolver = null;
        try {
            Node assetNode = SCUtil.findAsset(session, scds.getDamRoot(), assetId);
            if(assetNode == null) {
                return;
            }

            conn = scds.createConnection();
            SCAsset scasset = conn.getAsset(assetId);

            if(scasset == null) {
                logger.warn("Updated asset no longer available in SC: {}", assetId);
                return;
            }

            resolver = resolverFactory.getResourceResolver(Collections.singletonMap("user.jcr.session", session));
            // A path that no longer resolves yields a resource that adapts to null, which is
            // handled just below.
            Asset asset = resolver.resolve(assetNode.getPath()).adaptTo(Asset.class);
            if(asset == null) {
                logger.warn("Node is not an asset: {}", assetNode.getPath());
                return;
            }

            // For each annotation on the corresponding SC asset, check if we have a counterpart in AEM, if not, create it
            SCAnnotation[] annotations = scasset.getMetadata().getAnnotations();
            // Only annotations with no AEM counterpart under this asset are pulled. Existing ones
            // are not updated, and annotations removed in SC are not removed here.
            for(SCAnnotation ann : annotations) {
                // Unlike convertActivityProperties, the annotation lookup is scoped to this
                // asset's path, not the whole DAM root.
                Node annotationNode = SCUtil.findAnnotation(session, asset.getPath(), ann.getId());
                if(annotationNode == null) {
                    annotationNode = SCUtil.pullAnnotation(asset, ann);
                    SCUtil.storeAnnotationId(annotationNode, ann);
                    logger.info("Appended {} to asset {}", ann, asset.getPath());
                }
            }
        } catch(Exception e) {
            logger.warn("Unable to process event", e);
        } finally {
            if(resolver != null) {
                resolver.close();
            }
            if(conn != null) {
                conn.close();
            }
            session.logout();
        }
    }

    // methods related to OSGI configuration and lifecycle

    /**
     * Performs initial servlet setup by registering it on the HttpService with the provided
     * alias, and then subscribing for notifications to SC
     *
     * @param configuration used to initialize hte servlet
     */
    @Activate
    private void setup(Map<String, Object> configuration) throws RepositoryException, ServletException, NamespaceException {

        // Tears down any earlier registration and subscription first, so reactivating with a new
        // alias or host leaves nothing behind.
        cleanup();

        // If we don't have a public hostname, skip registering servlet
        String host = OsgiUtil.toString(configuration.get(PROPERTY_HOST), null);
        // Without a host nothing is registered or subscribed. registered stays false, so cleanup
        // has nothing to undo.
        if(StringUtils.isBlank(host)) {
            logger.error("Property not configured: {}, unable to continue.", PROPERTY_HOST);
            return;
        }

        alias = OsgiUtil.toString(configuration.get(PROPERTY_ALIAS), ALIAS_DEFAULT);
        // The callback path is served before SC is told about it. If registerServlet throws,
        // registered stays false and activation fails.
        httpService.registerServlet(alias, this, null, null);
        logger.debug("Servlet registered at: {}", alias);
        registered = true;

        // If all config is ok, we can set the servlet up by subscribing it for notification
        String protocol = OsgiUtil.toString(configuration.get(PROPERTY_PROTOCOL), PROTOCOL_DEFAULT);
        int port = OsgiUtil.toInteger(configuration.get(PROPERTY_PORT), PORT_DEFAULT);
        URL callbackURL;
        try {
            callbackURL = new URL(protocol, host, port, alias);
        } catch (MalformedURLException e) {
            logger.error(String.format("URL malformed: %s://%s:%d%s", protocol, host, port, alias), e);
            // On a bad URL the servlet stays registered but unsubscribed, with subscriptionId
            // null.
            return;
        }

        SCConnection conn = null;
        try {
            conn = scds.createConnection();
            // On failure subscriptionId stays null, and doPost answers 503 once debug mode is off.
            subscriptionId = conn.subscribe(callbackURL);
            logger.info("Listener subscribed: {}, on {}", subscriptionId, conn);
        } catch(Exception e) {
            logger.error("Unable to subscribe to events at \"{}\": {}", callbackURL, e.getMessage());
            if (logger.isTraceEnabled()) {
                logger.trace("Stack trace", e);
            }
        } finally {
            if(conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Reverts the actions performed in the setup, i.e. the servlet will be unsubscribed from
     * SC notifications and de-registered on its alias
     */
    @Deactivate
    private void cleanup() {
        // A subscription only exists after registration, so an unregistered instance has nothing
        // to unsubscribe either.
        if(!registered) {
            return;
        }

        try {
            httpService.unregister(alias);
            logger.debug("Servlet unregistered from: {}", alias);
        } finally {
            // Reset the flag even if unregister fails, to avoid calling
            // unregister again on the next setup
            registered = false;
        }

        if(subscriptionId == null) {
            return;
        }

        try {
            SCConnection conn = null;
            try {
                conn = scds.createConnection();
                conn.unsubscribe(subscriptionId);
                logger.debug("Listener unsubscribed: {}", subscriptionId);
            } catch(Exception e) {
                logger.error("Unable to unsubscribe from events with id {}: {}", subscriptionId, e.getMessage());
                if (logger.isTraceEnabled()) {
                    logger.trace("Stack trace", e);
                }
            } finally {
                if(conn != null) {
                    conn.close();
                }
            }
        } finally {
            // Cleared whatever the outcome of unsubscribe, so a later setup starts from a fresh
            // subscription.
            subscriptionId = null;
        }
    }

    protected void bindHttpService(HttpService httpService) {
        this.httpService = httpService;
    }

    /**
     * Clears the field only when the departing service is the one held. This way a late unbind
     * after a replacement bind does not null the new service. The other unbind methods follow the
     * same rule.
     */
    protected void unbindHttpService(HttpService service) {
        if(this.httpService ==  service) {
            this.httpService = null;
        }
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        if(this.resolverFactory ==  factory) {
            this.resolverFactory = null;
        }
    }

    protected void bindActivityMgr(ActivityManager activityMgr) {
        this.activityMgr = activityMgr;
    }

    protected void unbindActivityMgr(ActivityManager manager) {
        if(this.activityMgr ==  manager) {
            this.activityMgr = null;
        }
    }

    protected void bindScds(SCDataSource scds) {
        this.scds = scds;
    }

    protected void unbindScds(SCDataSource source) {
        if(this.scds ==  source) {
            this.scds = null;
        }
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        if(this.repository ==  repository) {
            this.repository = null;
        }
    }
}
