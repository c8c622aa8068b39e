/*
 * Wraps the server's user-stay REST endpoints as static, stateless asynchronous calls. Each public
 * method validates its arguments through Preconditions before any request, builds a path and
 * parameter maps, and hands a RestApiClient.RestCallback to RestApiClient. Most of these callbacks
 * pull one expected key from the response, turn it into model objects through a private parser or
 * a fromJson method, and forward the result or an AcxError to the caller's AcxServerCallback.
 * Endpoints under /users/ authenticate with an Authorization header, while the others send userId
 * and token as query parameters.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.api.model.AcxPlaceStatistics;
import com.ixnoria.context.api.model.AcxUserStay;
import com.ixnoria.context.api.model.internal.AcxUserStayInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client handles {@link AcxUserStay} related functionality, including
 * <ul>
 * <li>Retrieve user stays</li>
 * <li>Get last user stay</li>
 * <li>Get places for the user stay</li>
 * <li>correct user stay</li>
 * <li>delete user stay</li>
 * <li>create personal place for a user stay</li>
 * <li>get top places</li>
 * </ul>
 *
 */
public class UserStayClient {

    static final String tag = UserStayClient.class.getSimpleName();

    /**
     * Get the user stays by start and end time.
     */
    public static void getUserStays(final long userId, String token, long minTimeInUtcMillis,
            long maxTimeInUtcMillis, final AcxServiceManager.AcxServerCallback<List<AcxUserStay>> callback)
            throws IllegalArgumentException {
        AcxLog.logWithThread(tag, "[restapi] GET user stays by start and end time.");
        // Ids and times go through checkNotNegative here, so zero is accepted, whereas the POST
        // and DELETE methods below use checkPositive.
        Preconditions.checkNotNegative(userId, "userId");
        Preconditions.checkNotNull(token, "token");
        Preconditions.checkNotNegative(minTimeInUtcMillis, "minTimeInUtcMillis");
        Preconditions.checkNotNegative(maxTimeInUtcMillis, "maxTimeInUtcMillis");
        Preconditions.checkNotNull(callback, "callback");

        // Locale.US keeps the formatted id in ASCII digits whatever the device locale, so userId
        // 42 gives /users/42/userstays/.
        String path = String.format(Locale.US, "/users/%d/userstays/", userId);
        // query params
        Map<String, Object> queryParams = new HashMap<String, Object>();
        // The server takes whole seconds, and integer division truncates: 1,500 ms and 1,999 ms
        // both become 1, so any sub-second part of either bound is dropped.
        long minTimeInUtcSeconds = minTimeInUtcMillis / 1000L;
        long maxTimeInUtcSeconds = maxTimeInUtcMillis / 1000L;
        queryParams.put("time_min", String.valueOf(minTimeInUtcSeconds));
        queryParams.put("time_max", String.valueOf(maxTimeInUtcSeconds));
        // headers
        Map<String, Object> headerParams = new HashMap<String, Object>();
        // The token is sent in the Authorization header, prefixed with TOKEN and a space.
        headerParams.put("Authorization", "TOKEN " + token);

        // This anonymous callback adapts the raw JSON response to the typed caller callback;
        // transport or server errors pass straight through as the same AcxError.
        RestApiClient.RestCallback httpCallback = new RestApiClient.RestCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // A response without a userstays array is reported as a missing-key error, while
                // an empty array yields onSuccess with an empty list.
                JSONArray jArr = jsonResponse.optJSONArray("userstays");
                if (jArr != null) {
                    callback.onSuccess(parseUserStays(jArr));
                } else {
                    callback.onError(ErrorFactory
                            .createMissingKeyError("userstays"));
                }
            }

            @Override
            public void onError(AcxError error) {
                callback.onError(error);
            }
        };

        RestApiClient.getWithHeaders(path, headerParams, queryParams, httpCallback);
    }

    /** parse user stays */
    private static List<AcxUserStay> parseUserStays(JSONArray jArr) {
        // Entries that fail getJSONObject or AcxUserStay.fromJson are logged and skipped, so the
        // list can be shorter than the array: three entries with one malformed give two stays.
        List<AcxUserStay> userStayList = new ArrayList<AcxUserStay>();
        if (jArr != null) {
            for (int i = 0; i < jArr.length(); i++) {
                try {
                    JSONObject jObj = jArr.getJSONObject(i);
                    AcxUserStay userStay = AcxUserStay.fromJson(jObj);
                    userStayList.add(userStay);
                } catch (JSONException e) {
                    AcxLog.logError(tag, "[restapi] JSON error, skip: " + e.getMessage());
                    AcxLog.logWithThread(tag, "[restapi] JSON : ");
                }
            }
        }
        return userStayList;
    }

    /**
     * Get the last user stay.
     */
    public static void getLastUserStay(final long userId, String token,
            final AcxServiceManager.AcxServerCallback<AcxUserStayInternal> callback) {
        AcxLog.logWithThread(tag, "[restapi] GET last user stay.");
        Preconditions.checkNotNegative(userId, "userId");
        Preconditions.checkNotNull(token, "token");
        Preconditions.checkNotNull(callback, "callback");

        String path = String.format(Locale.US, "/users/%d/userstays/latest/", userId);
        // headers
        Map<String, Object> headerParams = new HashMap<String, Object>();
        headerParams.put("Authorization", "TOKEN " + token);

        RestApiClient.RestCallback httpCallback = new RestApiClient.RestCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // optJSONObject returns null both when userstay is absent and when it is not an
                // object, and both cases become a missing-key error; only a JSONException during
                // parsing becomes a JSON error.
                JSONObject jObj = jsonResponse.optJSONObject("userstay");
                if (jObj != null) {
                    try {
                        callback.onSuccess(parseLastUserStay(jObj));
                    } catch (JSONException e) {
                        callback.onError(ErrorFactory.createJsonError(e
                                .getMessage()));
                    }
                } else {
                    callback.onError(ErrorFactory
                            .createMissingKeyError("userstay"));
                }
            }

            @Override
            public void onError(AcxError error) {
                callback.onError(error);
            }
        };
        // Passes null for the query parameters, because this endpoint takes only the path and the
        // header.
        RestApiClient.getWithHeaders(path, headerParams, null, httpCallback);
    }

    private static AcxUserStayInternal parseLastUserStay(JSONObject jObj) throws JSONException {
        AcxUserStayInternal lastUserStay = null;
        // An empty userstay object yields null, and the callback above passes that null to
        // onSuccess, so callers must handle a null stay.
        if (jObj != null && jObj.length() > 0) {
            lastUserStay = AcxUserStayInternal.fromJsonWithBuilder(jObj);
        }
        return lastUserStay;
    }

    /**
     * Get the candidate places from server for a certain user stay.
     */
    public static void getCandidatePlaces(long userId,
            String token,
            long userStayId,
            final AcxServiceManager.AcxServerCallback<List<AcxPlace>> callback) throws IllegalArgumentException {
        AcxLog.logWithThread(tag, "[restapi] GET candidates.");
        Preconditions.checkNotNegative(userId, "userId");
        Preconditions.checkNotNull(token, "token");
        Preconditions.checkNotNegative(userStayId, "userStayId");
        Preconditions.checkNotNull(callback, "callback");

        String path = String
                .format(Locale.US, "/users/%d/userstays/%d/candidates/", userId, userStayId);

        // Sent empty; the request carries only the path and the Authorization header.
        Map<String, Object> queryParams = new HashMap<String, Object>();
        // headers
        Map<String, Object> headerParams = new HashMap<String, Object>();
        headerParams.put("Authorization", "TOKEN " + token);

        RestApiClient.RestCallback httpCallback = new RestApiClient.RestCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // Candidates are read from full_candidate_places; if that array is absent the call
                // fails, while an empty array succeeds with no places.
                JSONArray jArr = jsonResponse.optJSONArray("full_candidate_places");
                if (jArr != null) {
                    callback.onSuccess(parsePlaces(jArr));
                } else {
                    callback.onError(ErrorFactory
                            .createMissingKeyError("full_candidate_places"));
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
     * A bad entry logs the whole array rather than the exception, and parsing continues with the
     * next index; the else branch cannot run from getCandidatePlaces, which checks for null first.
     */
    private static List<AcxPlace> parsePlaces(JSONArray jArr) {
        List<AcxPlace> placeList = new ArrayList<AcxPlace>();
        if (jArr != null) {
            for (int i = 0; i < jArr.length(); i++) {
                try {
                    JSONObject jObj = jArr.getJSONObject(i);
                    AcxPlace place = AcxPlace.fromJson(jObj);
                    placeList.add(place);
                } catch (JSONException e) {
                    AcxLog.logWithThread(tag, "[restapi] skip place : " + jArr.toString());
                }
            }
        } else {
            AcxLog.logInfo(tag, "[restapi] parsePlaceList, jArr is empty.");
        }
        return placeList;
    }

    /**
     * Make a correction for user stay.
     */
    public static void correctUserStayPlace(long userId,
            String token,
            long userStayId,
            long placeId,
            final AcxServiceManager.AcxServerCallback<AcxUserStay> listener) throws IllegalArgumentException {
        // All three ids go through checkPositive here, whereas the GET methods above use
        // checkNotNegative.
        Preconditions.checkPositive(userId, "userId");
        Preconditions.checkNotNull(token, "token");
        Preconditions.checkPositive(userStayId, "userStayId");
        Preconditions.checkPositive(placeId, "placeId");
        Preconditions.checkNotNull(listener, "listener");

        // path
        String path = String.format(Locale.US, "/userstay/%d/groundtruth/correct/%d/", userStayId,
                placeId);

        // query params
        Map<String, Object> queryParams = new HashMap<String, Object>();
        // Authentication goes in the query string as userId and token rather than in a header;
        // userId is stored as a Long and rendered by RestApiClient.
        queryParams.put("userId", userId);
        queryParams.put("token", token);

        // rest call back
        RestApiClient.RestCallback callback = new RestApiClient.RestCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // This endpoint answers under the key userStay, spelled differently from the
                // userstay key read by getLastUserStay; the stay is built with
                // AcxUserStayInternal.fromJson and handed over as an AcxUserStay.
                JSONObject jObj = jsonResponse.optJSONObject("userStay");
                if (jObj != null) {
                    try {
                        AcxUserStay userStay = AcxUserStayInternal.fromJson(jObj);
                        listener.onSuccess(userStay);
                    } catch (JSONException e) {
                        listener.onError(ErrorFactory.createJsonError(e.getMessage()));
                    }
                } else {
                    listener.onError(ErrorFactory.createMissingKeyError("userStay"));
                }
            }

            @Override
            public void onError(AcxError error) {
                listener.onError(error);
            }
        };

        // POST with no body, so all data travels in the path and the query parameters.
        RestApiClient.post(path, queryParams, null /* no body */, callback);
    }

    /**
     * Create a personal place for a user stay.
     */
    public static void createPersonalPlace(long userId,
            String token,
            long userStayId,
            String placeName,
            String placeAddress,
            double placeLatitude,
            double placeLongitude,
            final AcxServiceManager.AcxServerCallback<AcxUserStay> listener) throws IllegalArgumentException {
        Preconditions.checkPositive(userId, "userId");
        Preconditions.checkNotNull(token, "token");
        Preconditions.checkPositive(userStayId, "userStayId");
        Preconditions.checkNotNull(placeName, "placeName");
        Preconditions.checkNotNull(placeAddress, "placeAddress");
        Preconditions.checkNotNull(listener, "listener");

        // path
        String path = String.format(Locale.US, "/userstay/%d/createPersonalPOI/", userStayId);

        // query params
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("userId", userId);
        queryParams.put("token", token);
        queryParams.put("name", placeName);
        queryParams.put("address", placeAddress);
        // category is always sent as the literal None.
        queryParams.put("category", "None");
        // Locale.US keeps a dot as the decimal separator even on devices whose locale uses a
        // comma, and %.6f rounds to six places: 37.4219999 becomes 37.422000 and 2.5 becomes
        // 2.500000.
        queryParams.put("lat", String.format(Locale.US, "%.6f", placeLatitude));
        queryParams.put("lng", String.format(Locale.US, "%.6f", placeLongitude));

        // rest call back
        RestApiClient.RestCallback callback = new RestApiClient.RestCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // Parsed the same way as in correctUserStayPlace: a userStay object is required,
                // and a parse failure becomes a JSON error.
                JSONObject jObj = jsonResponse.optJSONObject("userStay");
                if (jObj != null) {
                    try {
                        AcxUserStay userStay = AcxUserStayInternal.fromJson(jObj);
                        listener.onSuccess(userStay);
                    } catch (JSONException e) {
                        listener.onError(ErrorFactory.createJsonError(e.getMessage()));
                    }
                } else {
                    listener.onError(ErrorFactory.createMissingKeyError("userStay"));
                }
            }

            @Override
            public void onError(AcxError error) {
                listener.onError(error);
            }
        };

        RestApiClient.post(path, queryParams, null /* no body */, callback);
    }

    /**
     * Delete a user stay.
     */
    public static void deleteUserStay(long userId,
            String token,
            long userStayId,
            final AcxServiceManager.AcxServerCallback<Void> callback) throws IllegalArgumentException {
        Preconditions.checkPositive(userId, "userId");
        Preconditions.checkNotNull(token, "token");
        Preconditions.checkPositive(userStayId, "userStayId");
        Preconditions.checkNotNull(callback, "callback");

        String path = String.format(Locale.US, "/users/%d/userstays/%d/", userId,
                userStayId);

        // header params
        Map<String, Object> headerParams = new HashMap<String, Object>();
        headerParams.put("Authorization", "TOKEN " + token);

        // query params
        Map<String, Object> queryParams = new HashMap<String, Object>();

        // Any successful response counts as done: the body is ignored and onSuccess receives null,
        // matching the Void result type.
        RestApiClient.RestCallback httpCallback = new RestApiClient.RestCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(AcxError error) {
                callback.onError(error);
            }
        };

        // Uses the same shape as the GET calls above: an Authorization header and an empty query
        // map.
        RestApiClient.delete(path, headerParams, queryParams, httpCallback);
    }

    /**
     * Get the top places for the user.
     */
    public static void getTopPlaces(long userId,
            String token,
            String ixnoriaUid,
            final AcxServiceManager.AcxServerCallback<List<AcxPlaceStatistics>> listener)
            throws IllegalArgumentException {
        Preconditions.checkPositive(userId, "userId");
        Preconditions.checkNotNull(token, "token");
        Preconditions.checkNotNull(ixnoriaUid, "ixnoriaUid");
        Preconditions.checkNotNull(listener, "callback");

        // path
        String path = String.format(Locale.US, "/user/%d/places/top/", userId);

        // params
        Map<String, Object> queryParams = new HashMap<String, Object>();
        // ixnoriaUid is sent under the name connectionUid, and authentication again uses userId
        // and token query parameters.
        queryParams.put("connectionUid", ixnoriaUid);
        queryParams.put("givemeall", "1"); // retrieve all top places
        queryParams.put("userId", userId);
        queryParams.put("token", token);

        // rest callback
        RestApiClient.RestCallback callback = new RestApiClient.RestCallback() {

            @Override
            public void onSuccess(JSONObject jsonResponse) {

                // A missing top_places array is an error; otherwise each entry is turned into
                // statistics by SdkPlaceStatisticsParser.
                JSONArray jArr = jsonResponse.optJSONArray("top_places");
                if (jArr != null) {
                    listener.onSuccess(parsePlaceStatistics(jArr));
                } else {
                    listener.onError(ErrorFactory.createMissingKeyError("top_places"));
                }
            }

            @Override
            public void onError(AcxError error) {
                listener.onError(error);
            }
        };

        // Plain get without a header map, because the credentials are already in queryParams.
        RestApiClient.get(path, queryParams, callback);
    }

    /**
     * Bad entries are skipped after logging both the exception message and the full array, so one
     * malformed statistic does not fail the whole result.
     */
    private static List<AcxPlaceStatistics> parsePlaceStatistics(JSONArray jArr) {
        List<AcxPlaceStatistics> statsList = new ArrayList<AcxPlaceStatistics>();
        if (jArr != null) {
            for (int i = 0; i < jArr.length(); i++) {
                try {
                    JSONObject jObj = jArr.getJSONObject(i);
                    AcxPlaceStatistics placeStats = SdkPlaceStatisticsParser.parse(jObj);
                    statsList.add(placeStats);
                } catch (JSONException e) {
                    AcxLog.logWithThread(tag, "[restapi] skip : " + e.getMessage());
                    AcxLog.logWithThread(tag, "[restapi] skip entry : " + jArr.toString());
                }
            }
        }
        return statsList;
    }
}
