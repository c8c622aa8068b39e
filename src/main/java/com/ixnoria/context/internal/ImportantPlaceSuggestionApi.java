/*
 * Lists a user's pending important-place suggestions and records whether the user accepted or
 * rejected a HOME or WORKPLACE suggestion. getPendingSuggestions GETs the collection filtered to
 * the pending state and turns the returned array into suggestion models one element at a time.
 * acceptSuggestion and rejectSuggestion build a suggestion model holding the chosen place and the
 * new state, serialize it, and pass it to postSuggestionState. postSuggestionState chooses the URL
 * from the suggestion type through suggestionPath and sends it as a PUT. Every result, including
 * local JSON failures, is delivered only through the caller's callback.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.api.AcxServiceManager.AcxServerCallback;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.AcxImportantPlaceSuggestion;
import com.ixnoria.context.api.model.AcxImportantPlaceSuggestion.AcxImportantPlaceSuggestionState;
import com.ixnoria.context.api.model.AcxImportantPlaceSuggestion.AcxImportantPlaceSuggestionType;
import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.internal.RestApiClient.RestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportantPlaceSuggestionApi {
    static final String TAG = ImportantPlaceSuggestionApi.class.getSimpleName();

    /**
     * Get pending suggestions
     *
     * @param userId   The user id
     * @param token    The token for authentication
     * @param callback Callback for result
     * @throws IllegalArgumentException when one of the parameters is wrong
     */
    public static void getPendingSuggestions(final long userId, final String token,
        final AcxServerCallback<List<AcxImportantPlaceSuggestion>> callback)
        throws IllegalArgumentException {
        Preconditions.checkNotNegative(userId, "userId");
        Preconditions.checkNotNull(token, "token");
        Preconditions.checkNotNull(callback, "callback");

        // For example, userId 42 gives "/users/42/important-place-suggestions/".
        String path = String.format(Locale.US, "/users/%d/important-place-suggestions/", userId);
        Map<String, Object> headerParams = new HashMap<>();
        headerParams.put("Authorization", "TOKEN " + token);
        Map<String, Object> queryParams = new HashMap<>();
        // The pending filter travels as a query parameter, so the server does the filtering and no
        // state check is done on the parsed list.
        queryParams.put("state", "pending");

        RestCallback httpCallback = new RestCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // optJSONArray yields null both when the key is missing and when it holds
                // something other than an array; either case is reported as a missing key.
                JSONArray jArr = jsonResponse.optJSONArray("important_place_suggestions");
                if (jArr != null) {
                    try {
                        // A single malformed element throws inside parseSuggestions and fails the
                        // whole request, so the caller never gets a partial list.
                        callback.onSuccess(parseSuggestions(jArr));
                    } catch (JSONException e) {
                        callback.onError(ErrorFactory.createJsonError(e.getMessage()));
                    }
                } else {
                    callback.onError(ErrorFactory.createMissingKeyError
                            ("important_place_suggestions"));
                }
            }

            @Override
            public void onError(AcxError error) {
                callback.onError(error);
            }
        };

        RestApiClient.getWithHeaders(path, headerParams, queryParams, httpCallback);
    }

    /**
     * Accept an important place suggestion
     *
     * @param userId         The user id
     * @param token          The token for authentication
     * @param suggestionType The type of prediction to be sent to the server, either
     *                       {@link com.ixnoria.context.api.model.AcxImportantPlaceSuggestion.AcxImportantPlaceSuggestionType#HOME} or
     *                       {@link com.ixnoria.context.api.model.AcxImportantPlaceSuggestion.AcxImportantPlaceSuggestionType#WORKPLACE}
     * @param placeId        The place id
     * @param placeName      The place name
     * @param callback       Callback for result
     * @throws IllegalArgumentException when one of the parameters is wrong
     */
    public static void acceptSuggestion(final long userId,
        final String token,
        final AcxImportantPlaceSuggestionType suggestionType,
        final long placeId,
        final String placeName,
        final AcxServerCallback<AcxImportantPlaceSuggestion> callback)
        throws IllegalArgumentException {
        Preconditions.checkNotNegative(userId, "userId");
        Preconditions.checkNotNull(token, "token");
        Preconditions.checkNotNull(suggestionType, "suggestionType");
        Preconditions.checkNotNegative(placeId, "placeId");
        Preconditions.checkNotNull(callback, "callback");

        // An accepted suggestion carries the place id and name. The suggestion type is not put in
        // the body; it only selects the URL in postSuggestionState.
        AcxPlace place = new AcxPlace.Builder().id(placeId).name(placeName).build();
        AcxImportantPlaceSuggestion suggestionAccepted = new AcxImportantPlaceSuggestion.Builder
                (null, place, AcxImportantPlaceSuggestionState.ACCEPTED).
                build();
        try {
            JSONObject jObj = suggestionAccepted.toJson();
            postSuggestionState(userId, token, suggestionType, jObj, callback);
        } catch (JSONException e) {
            // A serialization failure is reported here, and postSuggestionState is never reached,
            // so no request is sent.
            callback.onError(ErrorFactory.createJsonError(e.getMessage()));
        }
    }

    /**
     * Reject an important place suggestion
     *
     * @param userId         The user id
     * @param token          The token for authentication
     * @param suggestionType The type of prediction to be sent to the server, either
     *                       {@link com.ixnoria.context.api.model.AcxImportantPlaceSuggestion.AcxImportantPlaceSuggestionType#HOME} or
     *                       {@link com.ixnoria.context.api.model.AcxImportantPlaceSuggestion.AcxImportantPlaceSuggestionType#WORKPLACE}
     * @param placeId        The place id
     * @param callback       Callback for result
     * @throws IllegalArgumentException when one of the parameters is wrong
     */
    public static void rejectSuggestion(final long userId,
        final String token,
        final AcxImportantPlaceSuggestionType suggestionType,
        final long placeId,
        final AcxServerCallback<AcxImportantPlaceSuggestion> callback)
        throws IllegalArgumentException {
        Preconditions.checkNotNegative(userId, "userId");
        Preconditions.checkNotNull(token, "token");
        Preconditions.checkNotNull(suggestionType, "suggestionType");
        Preconditions.checkNotNegative(placeId, "placeId");
        Preconditions.checkNotNull(callback, "callback");

        // A rejection sends only the place id, with no name, together with the REJECTED state.
        AcxPlace place = new AcxPlace.Builder().id(placeId).build();
        AcxImportantPlaceSuggestion suggestionRejected = new AcxImportantPlaceSuggestion.Builder
                (null, place, AcxImportantPlaceSuggestionState.REJECTED).
                build();
        try {
            JSONObject jObj = suggestionRejected.toJson();
            postSuggestionState(userId, token, suggestionType, jObj, callback);
        } catch (JSONException e) {
            callback.onError(ErrorFactory.createJsonError(e.getMessage()));
        }
    }

    /**
     * Keeps the array's order and returns an empty list for an empty or null array. getJSONObject
     * throws a JSONException for any element that is not an object, and the caller turns that
     * exception into a JSON error.
     */
    private static List<AcxImportantPlaceSuggestion> parseSuggestions(JSONArray jArr)
        throws JSONException {
        List<AcxImportantPlaceSuggestion> suggestions = new ArrayList<>();
        if (jArr != null) {
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jObj = jArr.getJSONObject(i);
                suggestions.add(AcxImportantPlaceSuggestion.fromJson(jObj));
            }
        }
        return suggestions;
    }

    /**
     * Shared by accept and reject. It repeats the argument checks because the body and the type
     * arrive here from both callers.
     */
    private static void postSuggestionState(final long userId, final String token,
        final AcxImportantPlaceSuggestionType suggestionType, final JSONObject
        body, final AcxServerCallback<AcxImportantPlaceSuggestion> callback) {
        Preconditions.checkNotNegative(userId, "userId");
        Preconditions.checkNotNull(token, "token");
        Preconditions.checkNotNull(suggestionType, "suggestionType");
        Preconditions.checkNotNull(body, "body");
        Preconditions.checkNotNull(callback, "callback");

        String path = suggestionPath(userId, suggestionType);
        // suggestionPath returns null for any type other than HOME or WORKPLACE, so this check
        // stops such a type before headers or a request are built.
        Preconditions.checkNotNull(path, "suggestion path");

        Map<String, Object> headerParams = new HashMap<>();
        headerParams.put("Authorization", "TOKEN " + token);

        RestCallback httpCallback = new RestCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    // Unlike the list call, the whole response object is parsed as the suggestion,
                    // not a value nested under a key.
                    callback.onSuccess(AcxImportantPlaceSuggestion.fromJson(jsonResponse));
                } catch (JSONException e) {
                    callback.onError(ErrorFactory.createJsonError(e.getMessage()));
                }
            }

            @Override
            public void onError(AcxError error) {
                callback.onError(error);
            }
        };

        RestApiClient.put(path, headerParams, null, body, false, httpCallback);
    }

    /**
     * Maps the type to its sub-resource; for example HOME with userId 42 gives
     * "/users/42/important-place-suggestions/home/". Switching on a null enum throws, which is why
     * callers check the type first.
     */
    private static String suggestionPath(long userId, AcxImportantPlaceSuggestionType
        suggestionType) {
        String path = null;
        switch (suggestionType) {
            case HOME:
                path = String.format(Locale.US, "/users/%d/important-place-suggestions/home/",
                        userId);
                break;
            case WORKPLACE:
                path = String.format(Locale.US, "/users/%d/important-place-suggestions/workplace/",
                        userId);
                break;
        }
        return path;
    }
}
