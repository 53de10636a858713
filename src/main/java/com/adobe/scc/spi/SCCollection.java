/*
 * Declares a collection item that creates and lists child assets and collections, exposes its ACL
 * and a JSON data object, and deletes itself, with a flag for recursion.
 */
package com.adobe.scc.spi;

import com.day.cq.dam.api.Asset;

import org.apache.sling.commons.json.JSONObject;

public interface SCCollection extends SCItem {

    SCAsset createAsset(Asset asset);

    SCAsset[] getAssets();

    SCCollection createCollection(String name, JSONObject data);

    SCCollection[] getCollections();

    SCACL getACL();

    JSONObject getData();
    void setData(JSONObject data);

    boolean delete(boolean recursive);

}
