/*
 * Declares a group item with an owner, a member set edited by user id, activity posting and a
 * delete that returns a boolean.
 */
package com.adobe.scc.spi;

import com.adobe.granite.activitystreams.Activity;

import java.util.Set;

public interface SCGroup extends SCItem {

    String getId();
    String getName();

    String getOwnerId();

    void addMember(String userId);
    Set<String> getMembers();
    void removeMember(String userId);

    void addActivity(Activity activity);

    boolean delete();

}
