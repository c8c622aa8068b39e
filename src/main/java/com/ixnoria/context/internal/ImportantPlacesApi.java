/*
 * Fetches a user's important places with a token-authenticated GET and returns them as a parsed
 * model through the callback. The reply must hold an "important_places" object. A missing key or a
 * parse failure is turned into an error instead of a success.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.api.AcxServiceManager.AcxServerCallback;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.AcxImportantPlaces;
import com.ixnoria.context.internal.RestApiClient.RestCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportantPlacesApi {
    static final String TAG = ImportantPlacesApi.class.getSimpleName();

    /**
     * Get important places for a user
     *
     * @param userId   The user id
     * @param token    The token for authentication
     * @param callback Callback for result
     */
    public static void getImportantPlaces(final long userId, final String token,
        final AcxServerCallback<AcxImportantPlaces> callback) {
        // Logging happens before the argument checks, so a call with bad arguments is still
        // logged.
        FileLogger.logWithThread(TAG, "[restapi] GET important places.");
        Preconditions.checkNotNegative(userId, "userId");
        Preconditions.checkNotNull(token, "token");

        // For example, userId 42 gives "/users/42/important-places/".
        String path = String.format(Locale.US, "/users/%d/important-places/", userId);
        Map<String, Object> headerParams = new HashMap<>();
        headerParams.put("Authorization", "TOKEN " + token);

        RestCallback httpCallback = new RestCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                JSONObject jObj = jsonResponse.optJSONObject("important_places");
                if (jObj != null) {
                    try {
                        callback.onSuccess(AcxImportantPlaces.fromJson(jObj));
                    } catch (JSONException e) {
                        callback.onError(ErrorFactory.createJsonError(e.getMessage()));
                    }
                } else {
                    // optJSONObject also returns null when the key holds a non-object value, so
                    // that case is reported as a missing key too.
                    callback.onError(ErrorFactory.createMissingKeyError("important_places"));
                }
            }

            @Override
            public void onError(AcxError error) {
                callback.onError(error);
            }
        };

        // The null argument sends no query parameters; only the Authorization header goes with the
        // request.
        RestApiClient.getWithHeaders(path, headerParams, null, httpCallback);
    }
}
