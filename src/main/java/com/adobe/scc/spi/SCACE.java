/*
 * Builds an access control entry that grants and denies privileges to one group or user, and turns
 * it into JSON using the wire names held by its two enums. Instances come only from the two create
 * factories. Each factory takes the principal id from the given group or user and sets the
 * matching principal type. toJSON then writes that type's value, the id, and the optional grant
 * and deny lists.
 */
package com.adobe.scc.spi;

import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

public class SCACE {

    public enum PrincipalType {
        GROUP("group"),
        USER("user");

        private final String value;

        PrincipalType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Privilege {
        ADD_CHILDREN("addChildren"),
        MODIFY_CHILDREN("modifyChildren"),
        READ_METADATA("readMetadata"),
        MODIFY_METADATA("modifyMetadata");

        private final String value;

        Privilege(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final PrincipalType principalType;
    private final String principalId;

    /**
     * Either array may be null, and toJSON then leaves out its key; both arrays are stored and
     * returned as given, not copied.
     */
    private final Privilege[] granted;
    private final Privilege[] denied;

    public PrincipalType getPrincipalType() { return principalType; }

    public String getPrincipalId() {
        return principalId;
    }

    public Privilege[] getGranted() {
        return granted;
    }

    public Privilege[] getDenied() {
        return denied;
    }

    /**
     * Example: a group entry granting READ_METADATA with denied null gives
     * {"principalType":"group","principalId":<group id>,"grant":["readMetadata"]} and no deny key.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("principalType", principalType.getValue());
        json.put("principalId", principalId);

        if (granted != null) {
            JSONArray array = new JSONArray();
            // An empty array still yields an empty list under its key, unlike null.
            for (Privilege privilege : granted) {
                array.put(privilege.getValue());
            }
            json.put("grant", array);
        }

        if (denied != null) {
            JSONArray array = new JSONArray();
            for (Privilege privilege : denied) {
                array.put(privilege.getValue());
            }
            json.put("deny", array);
        }

        return json;
    }


    private SCACE(PrincipalType principalType, String principalId, Privilege[] granted, Privilege[] denied) {
        this.principalType = principalType;
        this.principalId = principalId;

        this.granted = granted;
        this.denied = denied;
    }

    /**
     * The group must not be null, since its id is read here.
     */
    public static SCACE create(SCGroup group, Privilege[] granted, Privilege[] denied) {
        return new SCACE(PrincipalType.GROUP, group.getId(), granted, denied);
    }

    public static SCACE create(SCUser user, Privilege[] granted, Privilege[] denied) {
        return new SCACE(PrincipalType.USER, user.getId(), granted, denied);
    }

}
