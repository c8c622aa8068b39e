/*
 * Base for timestamped context records that can be rendered as JSON: subclasses pass a time in UTC
 * milliseconds, a type and an optional JSON payload to the constructor, and toJson and toString
 * both render those three fields.
 */
package com.ixnoria.context.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents context data that appears at a specific instant in time.
 */
public abstract class TimedContent implements JsonSerializable {

    private final long timeInUtcMillis;
    private final String type;
    private final JSONObject content;

    /**
     * Throws IllegalArgumentException when the key is absent, or when optString returns null for
     * it; subclasses can call it to validate input before constructing.
     */
    protected static void checkKeyPresent(JSONObject jObj, String key) {
        if (!jObj.has(key)) {
            throw new IllegalArgumentException("missing a key: " + key);
        }
        if (jObj.optString(key, null) == null) {
            throw new IllegalArgumentException("value as to be string.");
        }
    }

    protected TimedContent(long timeInUtcMillis, String type, JSONObject content) {
        this.timeInUtcMillis = timeInUtcMillis;
        this.type = type;
        this.content = content;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("time", timeInUtcMillis);
        jObj.put("type", type);
        // The content key is left out of the JSON when content is null, whereas toString prints
        // null for it.
        if (content != null) {
            jObj.put("content", content);
        }
        return jObj;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        sb.append("time=");
        sb.append(timeInUtcMillis);
        sb.append(",type=");
        sb.append(type);
        sb.append(",content=");
        if (content != null) {
            sb.append(content.toString());
        } else {
            sb.append("null");
        }
        sb.append(']');
        return sb.toString();
    }
}
