package com.ixnoria.context.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a object that can be converted to a JSONObject.
 *
 */
public interface JsonSerializable {

    /** convert to a json */
    public JSONObject toJson() throws JSONException;
}
