/*
 * Fetches a user's personal places and hands the raw "places" JSON array to the callback without
 * turning its elements into models. Unlike the other endpoints here, the user id and token go as
 * query parameters instead of an Authorization header.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.api.AcxServiceManager.AcxServerCallback;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.internal.RestApiClient.RestCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalPlacesApi {
    static final String TAG = PersonalPlacesApi.class.getSimpleName();

    /**
     * Get personal places for a user
     *
     * @param userId   The user id
     * @param token    The token for authentication
     * @param serverCallback Callback for result
     */
    public static void getPersonalPlaces(final long userId, final String token,
        final AcxServerCallback<JSONArray> serverCallback) {
        FileLogger.logWithThread(TAG, "[restapi][personal_places] GET Personal Places");

        Preconditions.checkNotNegative(userId, "userId");
        Preconditions.checkNotNull(token, "token");

        Map<String, Object> queryParams = new HashMap<>();
        // The user id is sent both in the path and as a query parameter.
        queryParams.put("userId", userId);
        queryParams.put("token", token);
        queryParams.put("showAddressOnly", "1");

        // The path uses the singular "/user/"; for example, userId 5 gives
        // "/user/5/place/personal/get/".
        String path = String.format(Locale.US,"/user/%d/place/personal/get/", userId);

        // The query parameters carry the token, so only the path is logged
        FileLogger.logInfo(TAG, "[personal_places]url: " + path);


        RestCallback callback = new RestCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // The full response body is written to the file log on success.
                FileLogger.logInfo(TAG, "[personal_places]onSuccess: " + jsonResponse);

                JSONArray poiArr = jsonResponse.optJSONArray("places");
                if ( poiArr != null) {
                    // Elements are not checked or parsed, so the callback gets the array exactly
                    // as the server sent it, and an empty array still counts as a success.
                    serverCallback.onSuccess(poiArr);
                } else {
                    serverCallback.onError(ErrorFactory.createMissingKeyError("places"));
                }
            }

            @Override
            public void onError(AcxError error) {
                FileLogger.logInfo(TAG, "[personal_places]onError: " + error);
                serverCallback.onError(error);
            }
        };

        // This uses the plain get variant, which takes query parameters but no header map.
        RestApiClient.get(path, queryParams, callback);
    }
}
