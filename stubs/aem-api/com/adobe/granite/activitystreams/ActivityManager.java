/*
 * Stand-in for AEM's activity streams API (com.adobe.granite.activitystreams.ActivityManager),
 * written from this project's callers; the AEM host stand-in (stubs/host) implements it.
 */
package com.adobe.granite.activitystreams;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

public interface ActivityManager {

    Activity getActivity(ResourceResolver resolver, String path);

    ActivityStream getStream(ResourceResolver resolver, Authorizable container, String name, boolean create);

    Activity newActivity(JSONObject json) throws JSONException;

}
