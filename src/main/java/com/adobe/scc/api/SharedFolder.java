package com.adobe.scc.api;

import java.util.Set;

import org.apache.sling.api.resource.Resource;

/**
 * A DAM folder shared with Creative Cloud.
 */
public interface SharedFolder {

    boolean addUser(String userEmail);

    Set<String> listUsers();

    boolean removeUser(String userEmail);

    void updateThumbnail(Resource thumbnail);

    void unshare();

}
