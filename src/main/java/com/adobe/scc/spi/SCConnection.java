/*
 * Defines what one remote connection offers: assets, collections, groups, users, subscriptions and
 * activity, plus the two tokens it holds.
 */
package com.adobe.scc.spi;

import com.day.cq.dam.api.Asset;

import java.net.URL;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.commons.json.JSONObject;

public interface SCConnection {

    String getId();

    /**
     * SCSyncServiceImpl compares these by reference with the tokens it passed to the factory and
     * stores any that differ.
     */
    IMSToken getServiceToken();
    IMSToken getUserToken();

    SCAsset createAsset(Asset asset);
    SCAsset createAsset(Resource resource);
    SCAsset getAsset(String assetId);
    SCAsset[] getAssets();

    SCCollection createCollection(String name, JSONObject data);
    SCCollection getCollection(String collectionId);
    SCCollection[] getCollections();

    String subscribe(URL callbackUrl);
    void unsubscribe(String subscriptionId);

    SCGroup createGroup(String name);
    SCGroup getGroup(String groupId);

    JSONObject getActivity(String location);

    SCUser findUser(String email);
    SCUser getUser(String userId);

    /**
     * Callers in SCSyncServiceImpl call this in a finally block once done.
     */
    void close();

}
