/*
 * Stand-in for AEM's activity streams API (com.adobe.granite.activitystreams.ActivityStream),
 * written from this project's callers; the AEM host stand-in (stubs/host) implements it.
 */
package com.adobe.granite.activitystreams;

import org.apache.sling.api.resource.Resource;

public interface ActivityStream {

    Resource getContainerResource();

    Resource getResource();

    Activity append(Activity activity);

}
