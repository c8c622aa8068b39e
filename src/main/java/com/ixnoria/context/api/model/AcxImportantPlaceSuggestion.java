/*
 * Converts a home or workplace suggestion between its JSON form and an immutable object whose
 * three fields are set once by the Builder. fromJson reads upper-cased enum names and delegates
 * the nested place to AcxPlace.fromJson. toJson writes the same keys back with lower-case enum
 * names, so the two methods round-trip.
 */
package com.ixnoria.context.api.model;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place the server suggests as the user's home or workplace, and whether the user accepted it.
 */
public final class AcxImportantPlaceSuggestion {

    public enum AcxImportantPlaceSuggestionType {
        HOME, WORKPLACE
    }

    public enum AcxImportantPlaceSuggestionState {
        PENDING, ACCEPTED, REJECTED
    }

    private final AcxImportantPlaceSuggestionType type;
    private final AcxPlace place;
    private final AcxImportantPlaceSuggestionState state;

    private AcxImportantPlaceSuggestion(Builder builder) {
        this.type = builder.type;
        this.place = builder.place;
        this.state = builder.state;
    }

    public AcxImportantPlaceSuggestionType getType() { return type; }

    public AcxPlace getPlace() { return place; }

    public AcxImportantPlaceSuggestionState getState() { return state; }

    /**
     * A missing or empty "type" yields a null type instead of an error, while "place" and "state"
     * are required and raise JSONException when absent. Names are matched case-insensitively:
     * "home" becomes HOME. An unknown name makes valueOf throw IllegalArgumentException.
     */
    public static AcxImportantPlaceSuggestion fromJson(JSONObject jObj) throws JSONException {
        String type = jObj.optString("type", "");
        return new Builder(type.isEmpty() ? null : AcxImportantPlaceSuggestionType.valueOf(type.toUpperCase(Locale.US)),
                AcxPlace.fromJson(jObj.getJSONObject("place")),
                AcxImportantPlaceSuggestionState.valueOf(jObj.getString("state").toUpperCase(Locale.US)))
                .build();
    }

    /**
     * The "type" key is left out when the type is null, which matches how fromJson reads a missing
     * type back as null. The state and place must be non-null here, because both are dereferenced.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jObj = new JSONObject();
        if (type != null) {
            jObj.put("type", type.name().toLowerCase(Locale.US));
        }
        jObj.put("state", state.name().toLowerCase(Locale.US));
        jObj.put("place", place.toJson());
        return jObj;
    }

    @Override
    public String toString() {
        return "AcxImportantPlaceSuggestion[type=" + type + ",state=" + state + ",place=" + place + "]";
    }

    public static final class Builder {
        private final AcxImportantPlaceSuggestionType type;
        private final AcxPlace place;
        private final AcxImportantPlaceSuggestionState state;

        public Builder(AcxImportantPlaceSuggestionType type, AcxPlace place, AcxImportantPlaceSuggestionState state) {
            this.type = type;
            this.place = place;
            this.state = state;
        }

        public AcxImportantPlaceSuggestion build() {
            return new AcxImportantPlaceSuggestion(this);
        }
    }
}
