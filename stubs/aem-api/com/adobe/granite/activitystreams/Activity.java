/*
 * Stand-in for AEM's activity streams API (com.adobe.granite.activitystreams.Activity), written
 * from this project's callers; the AEM host stand-in (stubs/host) implements it.
 */
package com.adobe.granite.activitystreams;

import java.util.Map;

import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

public interface Activity {

    JSONObject toJSON() throws JSONException;

    Map<String, Object> getProperties();

    ActivityStream getStream();

    ActivityObject getObject();

}
