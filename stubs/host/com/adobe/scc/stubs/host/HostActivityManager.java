/*
 * Stands in for AEM, the host that loads this bundle; written from this project's callers.
 * Activity streams over JCR: a stream is the node activities/<name> ("default" when unnamed)
 * below its container (a user's or group's node, an asset); an activity is a node in it holding
 * the activity's JSON ("json") and its top-level plain values as properties.
 */
package com.adobe.scc.stubs.host;

import com.adobe.granite.activitystreams.Activity;
import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.activitystreams.ActivityObject;
import com.adobe.granite.activitystreams.ActivityStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class HostActivityManager implements ActivityManager {

    public static final String TOPIC = "com/adobe/granite/activitystreams/activity/ADDED";

    private final EventAdmin eventAdmin;

    HostActivityManager(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    public Activity getActivity(ResourceResolver resolver, String path) {
        Resource resource = resolver.getResource(path);
        return resource == null ? null : new HostActivity(resource, null);
    }

    public ActivityStream getStream(ResourceResolver resolver, Authorizable container, String name, boolean create) {
        try {
            return getStream(resolver.getResource(container.getPath()), name, create);
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The default stream of any container, e.g. an asset. */
    public ActivityStream getStream(Resource container, boolean create) {
        return getStream(container, null, create);
    }

    public Activity newActivity(JSONObject json) throws JSONException {
        return new HostActivity(null, new JSONObject(json.toString()));
    }

    private ActivityStream getStream(Resource container, String name, boolean create) {
        String relPath = "activities/" + (name == null ? "default" : name);
        Resource stream = container.getChild(relPath);
        if (stream == null && create) {
            try {
                Node node = JcrUtils.getOrCreateByPath(container.adaptTo(Node.class), relPath, false,
                    "nt:unstructured", "nt:unstructured", true);
                stream = container.getResourceResolver().getResource(node.getPath());
            } catch (RepositoryException e) {
                throw new IllegalStateException(e);
            }
        }
        return stream == null ? null : new HostStream(container, stream);
    }

    private class HostStream implements ActivityStream {

        private final Resource container, resource;

        HostStream(Resource container, Resource resource) {
            this.container = container;
            this.resource = resource;
        }

        public Resource getContainerResource() {
            return container;
        }

        public Resource getResource() {
            return resource;
        }

        public Activity append(Activity activity) {
            try {
                JSONObject json = activity.toJSON();
                JSONObject actor = json.optJSONObject("actor");
                String actorId = actor != null ? actor.optString("id", null) : json.optString("actorId", null);
                if (actorId != null) {
                    json.put("actorId", actorId);
                }
                ResourceResolver resolver = resource.getResourceResolver();
                Session session = resolver.adaptTo(Session.class);
                Authorizable user = actorId == null ? null
                    : ((JackrabbitSession) session).getUserManager().getAuthorizable(actorId);
                String id = null;
                if (user != null && !user.isGroup()) {
                    id = store(getStream(resolver.getResource(user.getPath()), null, true).getResource(), json);
                }
                String path = store(resource, json);
                session.save();
                eventAdmin.postEvent(new Event(TOPIC, Map.of("id", id != null ? id : path, "path", path)));
                return new HostActivity(resolver.getResource(path), null);
            } catch (RepositoryException | JSONException e) {
                throw new IllegalStateException("Unable to append activity", e);
            }
        }

        private String store(Resource stream, JSONObject json) throws RepositoryException, JSONException {
            Node node = stream.adaptTo(Node.class).addNode(UUID.randomUUID().toString(), "nt:unstructured");
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String key = keys.next();
                Object value = json.get(key);
                if (!(value instanceof JSONObject || value instanceof JSONArray || value == JSONObject.NULL)) {
                    node.setProperty(Text.escapeIllegalJcrChars(key), String.valueOf(value));
                }
            }
            node.setProperty("json", json.toString());
            return node.getPath();
        }
    }

    private class HostActivity implements Activity {

        private final Resource resource;
        private final JSONObject json;

        HostActivity(Resource resource, JSONObject json) {
            this.resource = resource;
            this.json = json;
        }

        public JSONObject toJSON() throws JSONException {
            return new JSONObject(json != null ? json.toString() : resource.getValueMap().get("json", "{}"));
        }

        public Map<String, Object> getProperties() {
            JSONObject json = json();
            Map<String, Object> properties = new HashMap<>();
            json.keys().forEachRemaining(key -> properties.put(key, json.opt(key)));
            return properties;
        }

        public ActivityStream getStream() {
            if (resource == null) {
                return null;
            }
            Resource stream = resource.getParent();
            return new HostStream(stream.getParent().getParent(), stream);
        }

        public ActivityObject getObject() {
            JSONObject object = json().optJSONObject("object");
            return object == null ? null : () -> object.optString("id", null);
        }

        private JSONObject json() {
            try {
                return toJSON();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
