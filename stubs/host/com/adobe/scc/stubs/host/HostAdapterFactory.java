/*
 * Stands in for AEM, the host that loads this bundle; written from this project's callers.
 * The host's adapters: Resource to Asset (a dam:Asset node, holding jcr:content/renditions/<name>
 * as nt:file) and to Group/User (an authorizable's node); ResourceResolver to AssetManager and to
 * UserPropertiesManager (reading the user's profile node).
 */
package com.adobe.scc.stubs.host;

import com.adobe.granite.security.user.UserProperties;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.AssetManager;
import com.day.cq.dam.api.Rendition;

import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

class HostAdapterFactory implements AdapterFactory {

    public <T> T getAdapter(Object adaptable, Class<T> type) {
        try {
            if (adaptable instanceof ResourceResolver) {
                ResourceResolver resolver = (ResourceResolver) adaptable;
                if (type == AssetManager.class) {
                    AssetManager manager = (path, in, mime, save) -> createAsset(resolver, path, in, mime, save);
                    return type.cast(manager);
                }
                Session session = resolver.adaptTo(Session.class);
                return type == UserPropertiesManager.class ? type.cast(profiles(session)) : null;
            }
            // Any adaptable that is not a ResourceResolver is cast to Resource, so another type
            // throws ClassCastException here, whereas a Sling AdapterFactory gives null for what
            // it cannot adapt.
            Resource resource = (Resource) adaptable;
            Node node = resource.adaptTo(Node.class);
            if (node == null) {
                return null;
            } else if (type == Asset.class) {
                return node.isNodeType(Asset.RESOURCE_TYPE) ? type.cast(new HostAsset(resource)) : null;
            } else if (node.isNodeType("rep:Authorizable")) {
                Authorizable authorizable = ((JackrabbitSession) node.getSession()).getUserManager()
                    .getAuthorizableByPath(node.getPath());
                return type.isInstance(authorizable) ? type.cast(authorizable) : null;
            }
            return null;
        } catch (RepositoryException e) {
            return null;
        }
    }

    private static Asset createAsset(ResourceResolver resolver, String path, InputStream in, String mimeType,
            boolean doSave) {
        try {
            Session session = resolver.adaptTo(Session.class);
            Node folder = JcrUtils.getOrCreateByPath(Text.getRelativeParent(path, 1), "sling:OrderedFolder", session);
            Node asset = JcrUtils.getOrAddNode(folder, Text.getName(path), Asset.RESOURCE_TYPE);
            Node content = JcrUtils.getOrAddNode(asset, "jcr:content", "nt:unstructured");
            JcrUtils.putFile(JcrUtils.getOrAddNode(content, "renditions", "nt:folder"), "original", mimeType, in);
            if (doSave) {
                session.save();
            }
            return new HostAsset(resolver.getResource(path));
        } catch (RepositoryException e) {
            throw new IllegalStateException("Unable to create asset " + path, e);
        }
    }

    private static UserPropertiesManager profiles(Session session) {
        return (authorizable, relPath) -> {
            String path = authorizable.getPath() + "/" + relPath, id = authorizable.getID();
            if (!session.nodeExists(path)) {
                return null;
            }
            Node node = session.getNode(path);
            return new UserProperties() {
                public String getAuthorizableID() {
                    return id;
                }

                public String getDisplayName() throws RepositoryException {
                    String given = getProperty("givenName"), family = getProperty("familyName");
                    String name = ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
                    return name.isEmpty() ? id : name;
                }

                public String getProperty(String relPath) throws RepositoryException {
                    return node.hasProperty(relPath) ? node.getProperty(relPath).getString() : null;
                }
            };
        };
    }

    private static class HostAsset implements Asset {

        private final Resource resource;

        HostAsset(Resource resource) {
            this.resource = resource;
        }

        public String getPath() {
            return resource.getPath();
        }

        public String getName() {
            return resource.getName();
        }

        public String getMimeType() {
            Resource original = resource.getChild("jcr:content/renditions/original/jcr:content");
            return original == null ? null : original.getValueMap().get("jcr:mimeType", String.class);
        }

        public Rendition getOriginal() {
            return getRendition("original");
        }

        public Rendition getRendition(String name) {
            Resource rendition = resource.getChild("jcr:content/renditions/" + name);
            return rendition == null ? null : () -> rendition.adaptTo(InputStream.class);
        }

        @SuppressWarnings("unchecked")
        public <A> A adaptTo(Class<A> type) {
            return type == Resource.class ? (A) resource : resource.adaptTo(type);
        }
    }
}
