package com.adobe.scc.impl;

import com.adobe.granite.security.user.UserProperties;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.scc.api.SCException;
import com.adobe.scc.spi.SCAnnotation;
import com.adobe.scc.spi.SCAsset;
import com.adobe.scc.spi.SCCollection;
import com.adobe.scc.spi.SCConnection;
import com.adobe.scc.spi.SCGroup;
import com.adobe.scc.spi.SCItem;
import com.day.cq.commons.ImageHelper;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Rendition;
import com.day.cq.dam.commons.util.DamUtil;
import com.day.image.Layer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.query.Query;
import javax.jcr.query.RowIterator;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.util.ISO9075;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.adapter.Adaptable;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class providing CRISP specific utility methods.
 */

public class SCUtil {

	/** 
	 * Name of folder node type.
	 */
	public static final String NT_SLING_FOLDER = "sling:Folder";

	private static final Logger logger = 
	        LoggerFactory.getLogger(SCUtil.class);
	
	private static final String NN_COMMENTS = "comments";
	private static final String RESOURCE_TYPE_COMMENT = "dam/components/comment";

	/**
	 * Extracts an id from an item URL.
	 * 
	 * @param url URL to extract from 
	 * @return the id
	 * @throws IllegalArgumentException if a valid id could not be extracted 
	 */
	public static String getIdFromURL(String url) 
			throws IllegalArgumentException {
		int sep = url.lastIndexOf('/');
		if (sep == -1) {
			throw new IllegalArgumentException(
					"URL does not contain a / separator");
		}
		return url.substring(sep+1);
	}

	/**
	 * Stores information about a CRISP item buried in an asset or folder node.
	 * 
	 * @param adaptable asset or folder adaptable
	 * @param item CRISP item
	 * @param isAsset true if adaptable is an asset, false if its a folder
	 */
	public static void storeItemId(Adaptable adaptable, SCItem item, 
	        boolean isAsset) {
		storeItemId(adaptable.adaptTo(Node.class), item, isAsset);
	}

	/**
	 * Stores information about a CRISP item buried in an asset or folder node.
	 * 
	 * @param node node of asset or folder 
	 * @param item CRISP item
	 * @param isAsset true if adaptable is an asset, false if its a folder
	 */
	public static void storeItemId(Node node, SCItem item, 
	        boolean isAsset) {
		try {
			// The marker child is named sc_a_<id> for assets and sc_c_<id> for collections, e.g.
			// "sc_a_42". getItem, findAsset and findCollection all rely on this pattern. Saving
			// commits every pending change in the session, not just this node. Failures are only
			// logged.
			String name = String.format("sc_%c_%s", 
			        isAsset ? 'a': 'c', item.getId());
			Node subNode = node.addNode(name, "nt:unstructured");
			subNode.setProperty("etag", item.getETag());
			subNode.getSession().save();
		} catch (RepositoryException e) {
			logger.error("Unable to store auxiliary data", e);
		}
	}

	/**
	 * Stores information about a CRISP group buried in a group node.
	 * 
	 * @param session JCR session
	 * @param group group authorizable
	 * @param scgroup CRISP group info
	 */
	public static void storeGroupId(Session session, Group group, 
	        SCGroup scgroup) {
		try {
			// A null scgroup passes a null value for sc-id. Unlike the other store methods,
			// nothing is saved here.
			Value v = (scgroup != null) ? 
					session.getValueFactory().createValue(scgroup.getId()): 
						null;
			group.setProperty("sc-id", v);
		} catch (RepositoryException e) {
			logger.error("Unable to store auxiliary data", e);
		}
	}

	/**
	 * Stores information about a CRISP annotation in an asset comment node.
	 * 
	 * @param node comment node
	 * @param ann CRISP annotation
	 */
	public static void storeAnnotationId(Node node, SCAnnotation ann) {
		try {
			// Saves the whole session, including any other pending changes on it.
			node.setProperty("sc-id", ann.getId());
			node.getSession().save();
		} catch (RepositoryException e) {
			logger.error("Unable to store auxiliary data", e);
		}
	}

	/**
	 * Gets the item information buried in a node.
	 * 
	 * @param conn service connection 
	 * @param adaptable adaptable object (folder or asset)
	 * @return item if found or null
	 * @throws SCException if error
	 */
	public static SCItem getItem(SCConnection conn, Adaptable adaptable) {
		String path = null;
		try {
			Node node = adaptable.adaptTo(Node.class);
			path = node.getPath();

			// Only the first matching marker child is used, even if several exist.
			NodeIterator iter = node.getNodes("sc_*_*");
			if (!iter.hasNext()) {
				return null;
			}

			// Found info node, parse name: sc_<c|a>_<id>
			String name = ((Node) iter.next()).getName();
			// Splitting on '_' means an id that itself contains '_' gives more than three parts,
			// e.g. "sc_a_x_y" gives four, and the method returns null.
			String[] parts = Text.explode(name, '_');
			if (parts == null || parts.length != 3) {
				return null;
			}
			String id = parts[2];
			switch (parts[1].charAt(0)) {
			case 'a':
				return conn.getAsset(id);
			case 'c':
				return conn.getCollection(id);
			default:
				return null;
			}
		} catch (RepositoryException e) {
			throw new SCException(
					"Unable to find SC item associated to: " + path, e);
		}
	}

	/**
	 * Gets the group information buried in a node.
	 * 
	 * @param conn service connection
	 * @param group user group
	 * @return group if found, else null
	 * @throws SCException if error
	 */
	public static SCGroup getGroup(SCConnection conn, Group group) {
		String id = null;
		try {
			id = group.getID();
			// A missing property yields null here, and only the first value is used.
			Value[] v = group.getProperty("sc-id");
			if (v == null) {
				return null;
			}
			return conn.getGroup(v[0].getString());
		} catch (RepositoryException e) {
			throw new SCException(
					"Unable to find SC group associated to: " + id, e);
		}
	}

	/**
	 * Escapes a value for use inside a single quoted XPath string literal.
	 */
	private static String escapeLiteral(String value) {
		// Doubles single quotes, e.g. O'Neil becomes O''Neil, so the value cannot end the quoted
		// literal early.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Finds the named shadowed asset buried in the given parent directory.
	 * 
	 * @param session JCR session
	 * @param parentPath parent folder against which to search
	 * @param itemId id of asset to find
	 * @return asset node or null if not found
	 * @throws RepositoryException if error
	 */
	public static Node findAsset(Session session, String parentPath, 
			String itemId) throws RepositoryException {

		// Construct and execute XPATH query which will find name 
		// sc_a_<assetid> under parent folder path
		String statement = String.format(
				"/jcr:root%s//*[fn:name() = 'sc_a_%s']", 
				ISO9075.encodePath(parentPath), escapeLiteral(itemId));
		// Matches the marker name at any depth below parentPath. Only the first row is examined;
		// its parent must be a DAM asset, otherwise null is returned without checking further
		// rows.
		Query query = session.getWorkspace().getQueryManager().createQuery(
				statement, Query.XPATH);

		// Return if no results.
		RowIterator iter = query.execute().getRows();
		if (iter.hasNext()) {
			Node parent = iter.nextRow().getNode().getParent();
			if (parent.isNodeType(Asset.RESOURCE_TYPE)) {
				return parent;
			} else {
				logger.info(String.format(
				        "Shadow asset(%s) at path %s not of type %s", 
						itemId, parent.getPath(), Asset.RESOURCE_TYPE));
			}
		}
		return null;
	}

	/**
	 * Finds the named shadowed collection buried in the given parent directory.
	 * 
	 * @param session JCR session
	 * @param parentPath parent folder against which to search
	 * @param itemId id of collection to find
	 * @return folder node or null if not found
	 * @throws RepositoryException if error
	 */
	public static Node findCollection(Session session, String parentPath, 
		String itemId) throws RepositoryException {

		// Construct and execute XPATH query which will find name 
		// sc_c_<collectionid> under parent folder path
		String statement = String.format(
				"/jcr:root%s//*[fn:name() = 'sc_c_%s']", 
				ISO9075.encodePath(parentPath), escapeLiteral(itemId));
		Query query = session.getWorkspace().getQueryManager().createQuery(
				statement, Query.XPATH);

		// Return if no results.
		RowIterator iter = query.execute().getRows();
		if (iter.hasNext()) {
			Node parent = iter.nextRow().getNode().getParent();
			// Only sling:Folder is accepted here, while isFolder also accepts sling:OrderedFolder.
			if (parent.isNodeType(NT_SLING_FOLDER)) {
				return parent;
			}
		}
		return null;
	}

	/**
	 * Finds the group with the given CRISP command center GUID.
	 * 
	 * @param session JCR session
	 * @param groupId command center id
	 * @return first user group found or null if none
	 * @throws RepositoryException if there is a problem finding the group
	 */
	public static Group findGroup(Session session, String groupId) 
	        throws RepositoryException {
		// The session must be a JackrabbitSession. The first authorizable carrying this sc-id is
		// returned and cast to Group.
		UserManager mgr = ((JackrabbitSession)session).getUserManager();
		Iterator<Authorizable> iter = mgr.findAuthorizables("sc-id", groupId);
		if (iter.hasNext()) {
			return (Group) iter.next();
		}
		return null;
	}

	/**
	 * Finds the annotation buried in the comments node of an asset.
	 * 
	 * @param session JCR session
	 * @param parentPath parent folder against which to search
	 * @param itemId id of annotation to find
	 * @return comment node or null if not found
	 * @throws RepositoryException
	 */
	public static Node findAnnotation(Session session, String parentPath, 
			String itemId) throws RepositoryException {

		// Matches any node below parentPath that has this sc-id value. The first row wins.
		String statement = String.format(
				"/jcr:root%s//element(*)[@sc-id='%s']", 
				ISO9075.encodePath(parentPath), escapeLiteral(itemId));
		Query query = session.getWorkspace().getQueryManager().createQuery(
				statement, Query.XPATH);
		RowIterator iter = query.execute().getRows();
		if (iter.hasNext()) {
			return iter.nextRow().getNode();
		}
		return null;
	}

	/**
	 * Finds the activity buried in the activitystream node of a group.
	 * 
	 * @param session JCR session
	 * @param parentPath parent folder against which to search
	 * @param location activity location
	 * @return activity node or null if not found
	 * @throws RepositoryException
	 */
	public static Node findActivity(Session session, String parentPath, 
			String location) throws RepositoryException {

		// Same lookup pattern as findAnnotation, keyed on sc-location instead of sc-id.
		String statement = String.format(
				"/jcr:root%s//element(*)[@sc-location='%s']", 
				ISO9075.encodePath(parentPath), escapeLiteral(location));
		Query query = session.getWorkspace().getQueryManager().createQuery(
				statement, Query.XPATH);
		RowIterator iter = query.execute().getRows();
		if (iter.hasNext()) {
			return iter.nextRow().getNode();
		}
		return null;
	}

	/**
	 * Creates an asset comment from the CRISP annotation.
	 * 
	 * @param asset DAM asset
	 * @param ann CRISP annotation
	 * @return new comment node
	 * @throws RepositoryException if error
	 */
	public static Node pullAnnotation(Asset asset, 
	        SCAnnotation ann) throws RepositoryException {
		Node assetNode = asset.adaptTo(Node.class);
		Session session = assetNode.getSession();

		// Find or create comment folder if doesn't exist
		Node assetComments;
		// The asset must have jcr:content, otherwise getNode throws. The comments folder is
		// created on first use.
		Node jcrContent = assetNode.getNode("jcr:content");
		if (jcrContent.hasNode(NN_COMMENTS)) {
			assetComments = jcrContent.getNode(NN_COMMENTS);
		} else {
			assetComments = jcrContent.addNode(NN_COMMENTS);
		}

		// Create comment node for asset and set properties
		Node commentNode = JcrUtil.createUniqueNode(assetComments, 
				JcrUtil.createValidName(ann.getComment()), 
				"nt:unstructured", session);
		commentNode.setProperty("sc-id", ann.getId());

		Calendar cal = Calendar.getInstance();
		// getCreated is taken as epoch milliseconds.
		cal.setTimeInMillis(ann.getCreated());
		commentNode.setProperty("jcr:created", cal);

		commentNode.setProperty("jcr:createdBy", 
				ann.getFromEmail());
		commentNode.setProperty("jcr:description", 
				ann.getComment());
		commentNode.setProperty("annotationData", ann.getData());
		commentNode.setProperty("sling:resourceType", 
				RESOURCE_TYPE_COMMENT);

		// Saved before the preview is built, so the comment persists even if preview creation
		// fails; such failures are only logged.
		session.save();

		// Add the annotation as a preview if present
		byte[] preview = ann.getPreview();
		if (preview != null) {
			try {
				storeCombinedPreview(asset, commentNode, ann.getData(), 
				        preview);
			} catch(Exception e) {
				logger.warn("Unable to create preview: {}", e.getMessage());
			}
		}

		return commentNode;
	}

	private static void storeCombinedPreview(Asset asset, Node commentNode, 
	        String annotationData, byte[] overlay) throws IOException, 
	        RepositoryException {
		// The overlay bytes must decode as an image. The base layer comes from the original
		// rendition, falling back to the thumbnail.
		Layer layer = new Layer(new ByteArrayInputStream(overlay));
		Layer image = ImageHelper.createLayer(asset.getOriginal());
		if (null == image) {
		    image = ImageHelper.createLayer(SCUtil.getThumbnail(asset));
		}
		try {
  		    JSONObject obj = new JSONObject(annotationData);
		    // Resizes the base image to the annotation's own dimensions, e.g.
		    // {"dimension":{"w":800,"h":600}} gives 800x600, so the overlay lines up. Without a
		    // dimension it is merged at the base image's size.
		    int width = obj.getJSONObject("dimension").getInt("w");
		    int height = obj.getJSONObject("dimension").getInt("h");
		    image.resize(width, height);
		} catch (JSONException e) {
		    logger.warn("Unable to resize image: {}", e.getMessage());
		}
		
		image.merge(layer);
		// Written as preview.png under the comment node at quality 1.0.
		ImageHelper.saveLayer(image, "image/png", 1.0, 
				commentNode, "preview.png", false);
	}
	
	private static Rendition getThumbnail(Asset asset) {
        // Prefers the 319x319 thumbnail rendition and falls back to the original.
        Rendition rendition = 
            asset.getRendition(DamUtil.getThumbnailName(319, 319));
        if (rendition == null) {
            rendition = asset.getOriginal();
        }
        return rendition;		
	}
	

	/**
	 * Creates a CRISP annotation from an asset comment. The id, display 
	 * name and email of the actor will be used if known.
	 * 
	 * @param asset CRISP asset
	 * @param comment comment node
	 * @param actor user creating the annotation
	 * @return CRISP annotation
	 */
	public static SCAnnotation pushAnnotation(SCAsset asset, 
	        Resource comment, User actor) {
		// When the actor has a profile, its id, display name and email are used. Otherwise
		// jcr:createdBy fills all three. Every call makes a fresh UUID and stamps created and
		// modified with the current time.
		ValueMap map = comment.adaptTo(ValueMap.class); 
		try {
			UserPropertiesManager mgr = comment.getResourceResolver()
					.adaptTo(UserPropertiesManager.class);

			UserProperties props = mgr.getUserProperties(actor, 
					UserProperties.PROFILE);

			// Extract info from comment or primary source user props
			String defaultName = (String) map.get("jcr:createdBy");
			return asset.getMetadata().addAnnotation(
					UUID.randomUUID().toString(),
					(props != null) ? 
							props.getAuthorizableID(): defaultName,
					(props != null) ? 
							props.getDisplayName(): defaultName,
					(props != null) ? 
							props.getProperty("email"): defaultName, 
					(String) map.get("annotationData"),
					(String) map.get("jcr:description"),
					System.currentTimeMillis(), System.currentTimeMillis());
		} catch(RepositoryException e) {
			throw SCException.wrap(e);
		}
	}

	/**
	 * Creates a CRISP collection from an existing folder including its 
	 * child assets and subfolders.
	 * 
	 * @param folder DAM folder resource
	 * @param conn connection
	 * @param data JSON data for creating collection
	 * @return created CRISP collection
	 * @throws SCException if unable to create collection
	 */
	public static SCCollection syncFolder(Resource folder, SCConnection conn, 
			JSONObject data) {
		// A folder that already has a marker is returned as is, and its children are not synced
		// again.
		SCCollection coll = (SCCollection) SCUtil.getItem(conn, folder);
		if (coll != null) {
			return coll;
		}

		// Create and record collection id
		coll = conn.createCollection(folder.getName(), data);
		logger.debug("Collection created: {}", coll);
		SCUtil.storeItemId(folder, coll, false);

		// Create shadow assets
		Iterator<Resource> resources = folder.listChildren(); 
		// Asset children get shadow assets in this collection. Folder children recurse with null
		// data, and other children are ignored.
		while (resources.hasNext()) {
			Resource resource = resources.next();
			Asset asset = resource.adaptTo(Asset.class);
			if (asset != null) {
				SCAsset scasset = coll.createAsset(asset);
				logger.debug("Asset created: {}", scasset);
				SCUtil.storeItemId(resource, scasset, true);
			} else if (isFolder(resource)) {
				syncFolder(resource, conn, null);
			}
		}
		return coll;
	}

	/**
	 * Tests if a resource is an AEM folder.
	 * 
	 * @param folder resource
	 * @return true if a folder, else false
	 */
	public static boolean isFolder(Resource folder) {
		// Both plain and ordered Sling folders count.
		return folder.isResourceType(NT_SLING_FOLDER) || 
				folder.isResourceType(
				        "sling:OrderedFolder");
	}

	/**
	 * Gets the underlying CRISP asset for the resource. If the 
	 * CRISP asset does not exist it is created.
	 * 
	 * @param conn SC connection
	 * @param resource DAM resource
	 * @return CRISP asset
	 */
	public static SCAsset getOrCreateAsset(SCConnection conn, 
			Resource resource) {
		// Only the Asset branch stores a marker node here; the branch for plain resources records
		// nothing.
		SCAsset scasset = (SCAsset) SCUtil.getItem(conn, resource);
		if (scasset == null) {
			Asset asset = resource.adaptTo(Asset.class);
			if (asset != null) {
				scasset = conn.createAsset(asset);
				SCUtil.storeItemId(resource, scasset, true);
			} else {
				scasset = conn.createAsset(resource);
			}
		}
		return scasset;
	}
}
