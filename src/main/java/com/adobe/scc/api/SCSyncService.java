package com.adobe.scc.api;

import org.apache.jackrabbit.api.security.user.Group;
import org.apache.sling.api.resource.Resource;

/**
 * Shares DAM folders with Creative Cloud.
 */
public interface SCSyncService {

    SharedFolder shareFolder(Resource folder, Resource thumbnail, Group group);

}
