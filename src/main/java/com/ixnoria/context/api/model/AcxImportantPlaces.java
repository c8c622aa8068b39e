/*
 * Holds the user's home and workplace places, read once from JSON and never changed; either may be
 * null.
 */
package com.ixnoria.context.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's important places: home and workplace, each null when not known.
 */
public final class AcxImportantPlaces {

    private final AcxPlace home;
    private final AcxPlace workplace;

    private AcxImportantPlaces(AcxPlace home, AcxPlace workplace) {
        this.home = home;
        this.workplace = workplace;
    }

    public AcxPlace getHome() { return home; }

    public AcxPlace getWorkplace() { return workplace; }

    /**
     * optJSONObject returns null both when a key is absent and when its value is not an object.
     * Either case becomes a null place instead of an exception, whereas a present object that
     * lacks an "id" still fails inside AcxPlace.fromJson.
     */
    public static AcxImportantPlaces fromJson(JSONObject jObj) throws JSONException {
        JSONObject home = jObj.optJSONObject("home");
        JSONObject workplace = jObj.optJSONObject("workplace");
        return new AcxImportantPlaces(home == null ? null : AcxPlace.fromJson(home),
                workplace == null ? null : AcxPlace.fromJson(workplace));
    }

    @Override
    public String toString() {
        return "AcxImportantPlaces[home=" + home + ",workplace=" + workplace + "]";
    }
}
