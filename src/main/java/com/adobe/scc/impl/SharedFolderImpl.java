/*
 * Maps a repository folder onto a remote group and collection reached through SCDataSource
 * connections, and mirrors the group's member emails in the folder's cc-users property.
 * fromResource builds an instance from the folder's sc_c_ child node name and the sc-id property
 * of the group named by its sc-share property. addUser and removeUser first read the current
 * emails through listUsers, then change the remote group, then rewrite cc-users. Each public
 * method opens its own connection and closes it in finally, and methods that write to the
 * repository log out the session they obtained. unshare deletes the group, the collection and the
 * folder's cc-users and sc-* properties.
 */
package com.adobe.scc.impl;

import com.adobe.scc.api.SCException;
import com.adobe.scc.api.SharedFolder;
import com.adobe.scc.api.UserNotFoundException;
import com.adobe.scc.spi.SCAsset;
import com.adobe.scc.spi.SCCollection;
import com.adobe.scc.spi.SCConnection;
import com.adobe.scc.spi.SCDataSource;
import com.adobe.scc.spi.SCGroup;
import com.adobe.scc.spi.SCUser;

import java.util.HashSet;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedFolderImpl implements SharedFolder {
    private static final Logger logger =
        LoggerFactory.getLogger(SharedFolderImpl.class);
    /**
     * Multi-valued list of member emails; updateUsersProperty rewrites it whole and
     * removeProperties drops it.
     */
    private static final String PROPERTY_CC_USERS = "cc-users";

    private final SCDataSource scds;
    private final String path;
    private final String groupId;
    private final String collectionId;

    /**
     * path is the folder's repository path; groupId and collectionId are the remote ids looked up
     * again on every call.
     */
    public SharedFolderImpl(SCDataSource scds, String path, String groupId, String collectionId) {
        this.scds = scds;
        this.path = path;
        this.groupId = groupId;
        this.collectionId = collectionId;
    }

    /**
     * Returns false with no change when the group is gone (listUsers gives null) or the email is
     * already listed. Throws UserNotFoundException or SCException when the user or group cannot be
     * resolved.
     */
    public boolean addUser(String userEmail) {
        // confirm that user isn't already in group
        Set<String> users = listUsers();
        if (users == null || users.contains(userEmail)) {
            return false;
        }

        // The session is obtained only after the early return, so the finally block always has a
        // session to log out.
        Session session = scds.getSCSession();
        SCConnection conn = null;
        try {
            conn = scds.createConnection();
            SCUser user = conn.findUser(userEmail);
            if (user == null) {
                throw new UserNotFoundException(
                    "Unable to map creative user to IMS GUID for user: " + userEmail);
            }

            SCGroup group = conn.getGroup(groupId);
            if (group == null) {
                throw new SCException("Group no longer available: " + groupId);
            }

            // listUsers leaves out the owner, so the owner's email passes the contains check above
            // and has to be caught here.
            if (user.getId().equals(group.getOwnerId())) {
                return false; // already in group, but as the owner
            }

            group.addMember(user.getId());
            logger.debug("{} added to {}", user, group);

            // update the users property to retain a copy of the list
            users.add(userEmail);
            // Runs only after addMember returned, so if addMember throws, cc-users keeps its old
            // value.
            updateUsersProperty(session, users);
        } finally {
            if (conn != null) {
                conn.close();
            }
            session.logout();
        }

        return true;
    }

    /**
     * Repository failures are only logged, so addUser and removeUser still return true when the
     * mirrored list was not saved.
     */
    private void updateUsersProperty(Session session, Set<String> users) {
        try {
            Node folder = session.getNode(path);
            if (folder.hasProperty(PROPERTY_CC_USERS)) {
                // Dropping the old property first lets a multi-valued value be set even if the
                // existing property was single-valued.
                folder.getProperty(PROPERTY_CC_USERS).remove();
            }
            // The stored order follows HashSet iteration and is arbitrary; an empty set stores an
            // empty array.
            folder.setProperty(PROPERTY_CC_USERS, users.toArray(new String[0]));
            folder.getSession().save();
        } catch (RepositoryException e) {
            logger.warn("Unable to update cc-users", e);
        }
    }

    /**
     * Returns null only when the group no longer exists; otherwise returns a new mutable set that
     * addUser and removeUser edit in place. The owner is skipped, and members whose lookup returns
     * null are skipped with a warning, so the set can be smaller than the member list.
     */
    public Set<String> listUsers() {
        SCConnection conn = null;
        try {
            conn = scds.createConnection();
            SCGroup group = conn.getGroup(groupId);
            if (group == null) {
                return null;
            }

            String ownerId = group.getOwnerId();
            Set<String> emails = new HashSet<String>();
            Set<String> memberUids = group.getMembers();
            for (String memberUid : memberUids) {
                if (memberUid.equals(ownerId)) continue;
                SCUser user = conn.getUser(memberUid);
                if (user == null) {
                    logger.warn("Unable to lookup user with IMS GUID: {}", memberUid);
                    continue;
                }

                emails.add(user.getEmail());
            }

            return emails;
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Same flow as addUser: false when the group is gone or the email is not listed, with no owner
     * check because listUsers never returns the owner's email.
     */
    public boolean removeUser(String userEmail) {
        Set<String> users = listUsers();
        if (users == null || !users.contains(userEmail)) {
            return false;
        }

        Session session = scds.getSCSession();
        SCConnection conn = null;
        try {
            conn = scds.createConnection();
            SCUser user = conn.findUser(userEmail);
            if (user == null) {
                throw new UserNotFoundException(
                    "Unable to map creative user to IMS GUID for user: " + userEmail);
            }

            SCGroup group = conn.getGroup(groupId);
            if (group == null) {
                throw new SCException("Group no longer available: " + groupId);
            }

            group.removeMember(user.getId());
            logger.debug("{} removed from {}", user, group);

            // update the users property to retain a copy of the list
            users.remove(userEmail);
            updateUsersProperty(session, users);
        } finally {
            if (conn != null) {
                conn.close();
            }
            session.logout();
        }

        return true;
    }

    /**
     * A null thumbnail clears the thumbnail id. The new data is set before the old asset is
     * deleted, so a failed delete leaves the collection already pointing at the new thumbnail.
     * JSON errors are rethrown as SCException.
     */
    public void updateThumbnail(Resource thumbnail) throws SCException {
        SCConnection conn = null;
        try {
            conn = scds.createConnection();
            SCCollection coll = conn.getCollection(collectionId);
            if (coll == null) {
                throw new SCException("Collection no longer available: " + collectionId);
            }

            SCAsset asset = null;
            if (thumbnail != null) {
                // first map the resource to a Creative Cloud asset
                asset = SCUtil.getOrCreateAsset(conn, thumbnail);
            }

            // create a new data object with just the group id and thumbnail id
            JSONObject oldData = coll.getData();
            // Copies only the listed key. For example, {group-id: g1, thumbnail-id: t1, x: 5}
            // becomes {group-id: g1} before the new thumbnail-id is added.
            JSONObject newData = new JSONObject(oldData, new String[] {"group-id"});
            if (asset != null) {
                newData.put("thumbnail-id", asset.getId());
            }
            coll.setData(newData);

            // remove the older thumbnail
            String oldThumbnailId = oldData.optString("thumbnail-id", null);
            if (oldThumbnailId != null) {
                SCAsset oldAsset = conn.getAsset(oldThumbnailId);
                if (oldAsset != null) {
                    oldAsset.delete();
                }
            }
        } catch (JSONException e) {
            throw SCException.wrap(e);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
     }

    /**
     * Remote deletes happen before the local properties are removed. A RepositoryException in
     * removeProperties surfaces as SCException after the group and collection are already gone.
     */
    public void unshare() {
        Session session = scds.getSCSession();
        SCConnection conn = null;
        try {
            conn = scds.createConnection();
            SCGroup group = conn.getGroup(groupId);
            if (group != null) {
                group.delete();
            }

            SCCollection coll = conn.getCollection(collectionId);
            if (coll != null) {
                coll.delete(true);
            }

            removeProperties(session);
        } finally {
            if (conn != null) {
                conn.close();
            }
            session.logout();
        }
    }

    /**
     * Unlike updateUsersProperty, failures here propagate to the caller.
     */
    private void removeProperties(Session session) {
        try {
            Node folder = session.getNode(path);
            if (folder.hasProperty(PROPERTY_CC_USERS)) {
                folder.getProperty(PROPERTY_CC_USERS).remove();
            }
            // The glob matches sc-share, which fromResource requires, so after this the folder no
            // longer resolves to a SharedFolder.
            PropertyIterator iter = folder.getProperties("sc-*");
            while (iter.hasNext()) {
                iter.nextProperty().remove();
            }
            folder.getSession().save();
        } catch (RepositoryException e) {
            throw SCException.wrap(e);
        }
     }

    /**
     * Returns null instead of throwing when there is no sc_c_ child, no sc-share value, the named
     * authorizable is not a group, or sc-id does not hold exactly one value. Repository errors are
     * logged and also give null. Uses the resource's own resolver session rather than scds.
     */
    public static SharedFolder fromResource(Resource resource, SCDataSource scds) {
        Node node = resource.adaptTo(Node.class);
        String collectionId;
        try {
            // Only the first matching child is used. A name such as sc_c_abc splits on '_' into
            // {sc, c, abc}, so an id that itself contains '_' keeps only its first segment.
            NodeIterator iter = node.getNodes("sc_c_*");
            if (!iter.hasNext()) {
                // the collection node should exist, but if it doesn't
                // then the folder isn't fully a shared folder
                return null;
            }

            // exploded name = {sc, c, collectionId}
            collectionId = Text.explode(iter.nextNode().getName(), '_')[2];
        } catch (RepositoryException e) {
            logger.error("Unable to get children nodes: {}", e.getMessage());
            if (logger.isTraceEnabled()) {
                logger.trace("Stack trace: ", e);
            }
            return null;
        }

        SharedFolder folder = null;
        ValueMap values = resource.adaptTo(ValueMap.class);
        String groupName = values.get("sc-share", String.class);
        if (groupName == null) {
            return null;
        }

        try {

            Session session = resource.getResourceResolver()
                .adaptTo(Session.class);

            UserManager um = ((JackrabbitSession)session).getUserManager();
            Authorizable auth = um.getAuthorizable(groupName);
            if (auth == null || !auth.isGroup()) {
                return null;
            }

            // Zero or several sc-id values give null. getString on the single value can still
            // throw, which the catch below handles.
            Value[] ids = auth.getProperty("sc-id");
            if (ids == null || ids.length != 1) {
                return null;
            }

            folder = new SharedFolderImpl(scds, resource.getPath(),
                ids[0].getString(), collectionId);
        } catch (RepositoryException e) {
            logger.error("Unable to find authorizable: {}", e.getMessage());
            if (logger.isTraceEnabled()) {
                logger.trace("Stack trace: ", e);
            }
            return null;
        }

        return folder;
    }

}
