/*
 * Stand-in for AEM's activity streams API (com.adobe.granite.activitystreams.ActivityObject),
 * written from this project's callers; the AEM host stand-in (stubs/host) implements it.
 */
package com.adobe.granite.activitystreams;

public interface ActivityObject {

    String getId();

}
