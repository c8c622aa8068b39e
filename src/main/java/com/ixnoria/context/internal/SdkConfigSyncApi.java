/*
 * Sends the SDK configuration held by this device to the server and receives a newer one if the
 * server has it. The local config is wrapped under "server_sdk_config" and POSTed with a token
 * header. A reply that contains that key is parsed into a new SdkConfigs. A reply without the key
 * is reported as a success with a null value.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.api.AcxServiceManager.AcxServerCallback;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.internal.RestApiClient.RestCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfigSyncApi {
    static final String TAG = SdkConfigSyncApi.class.getSimpleName();

    public static void syncSdkConfig(long appId, final long userId, final long deviceId,
            final String token, SdkConfigs serverSdkConfig,
            final AcxServerCallback<SdkConfigs> callback)
            throws IllegalArgumentException {
        Preconditions.checkNotNegative(userId, "userId");
        Preconditions.checkNotNegative(deviceId, "deviceId");
        Preconditions.checkNotNull(token, "token");
        Preconditions.checkNotNull(serverSdkConfig, "serverSkdConfig");
        Preconditions.checkNotNull(callback, "callback");

        JSONObject body = new JSONObject();
        try {
            body.put("server_sdk_config", serverSdkConfig.toJson());
        } catch (JSONException e) {
           callback.onError(ErrorFactory.createJsonError(e.getMessage()));
        }

        // For example, appId 3, userId 7 and deviceId 12 give
        // "/apps/3/users/7/devices/12/sdk-config-sync/".
        String uriOrPath = String.format(Locale.US,
            "/apps/%d/users/%d/devices/%d/sdk-config-sync/",
            appId, userId, deviceId);

        Map<String, Object> headerParams = new HashMap<>();
        headerParams.put("Authorization", "TOKEN " + token);

        RestCallback httpCallback = new RestCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                JSONObject jObj = jsonResponse.optJSONObject("server_sdk_config");
                if (jObj != null) {
                    try {
                        // The full response is logged only after the config object has been found,
                        // just before it is parsed.
                        FileLogger.logInfo(TAG, "[sdk_config] API onSuccess: " + jsonResponse.toString());
                        // A config that is present but malformed throws here and is reported as a
                        // JSON error, unlike an absent config, which counts as a success.
                        SdkConfigs serverSdkConfig = SdkConfigs.fromJson(jObj);
                        callback.onSuccess(serverSdkConfig);
                    } catch (JSONException e) {
                        FileLogger.logInfo(TAG, "[sdk_config] API onSuccess: JSON error");
                        callback.onError(ErrorFactory.createJsonError(e.getMessage()));
                    }
                } else {
                    // No config in the response: success is reported with null
                    FileLogger.logInfo(TAG, "[sdk_config] onSuccess: sdk config is up-to-date.");
                    // Callers must treat a null result as "keep the current config", not as a
                    // failure.
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(AcxError error) {
                FileLogger.logInfo(TAG, "[sdk_config] API onError: " + error.getMessage());
                callback.onError(error);
            }
        };
        FileLogger.logInfo(TAG, "[sdk_config] body=" + body.toString());
        // The null argument sends no query parameters; the config goes in the POST body.
        RestApiClient.postWithHeaders(uriOrPath, headerParams, null, body, httpCallback);
    }

}
