/*
 * Stand-in for AEM's DAM API (com.day.cq.dam.api.DamEvent), written from this project's callers:
 * the event AEM posts on the topic com/day/cq/dam when an asset or folder is added to the DAM.
 */
package com.day.cq.dam.api;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

public class DamEvent {

    public static final String EVENT_TOPIC = "com/day/cq/dam";

    public enum Type {
        ASSET_CREATED
    }

    private final Type type;
    private final String assetPath;
    private final String userId;

    public DamEvent(Type type, String assetPath, String userId) {
        this.type = type;
        this.assetPath = assetPath;
        this.userId = userId;
    }

    public static DamEvent fromEvent(Event event) {
        return new DamEvent(Type.valueOf((String) event.getProperty("type")),
            (String) event.getProperty("path"), (String) event.getProperty("userId"));
    }

    public Event toEvent() {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("type", type.name());
        props.put("path", assetPath);
        props.put("userId", userId);
        return new Event(EVENT_TOPIC, props);
    }

    public Type getType() {
        return type;
    }

    public String getAssetPath() {
        return assetPath;
    }

    public String getUserId() {
        return userId;
    }

}
