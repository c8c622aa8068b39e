/*
 * Sends a device's details to the server with an authenticated PUT and returns the server's copy
 * of the device through the caller's callback. The device is wrapped under a "device" key in the
 * request body, and the reply is read back from the same key. Any failure, whether local
 * serialization or the server call, reaches the caller only through the callback's error path.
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

public class DeviceApi {
  static final String TAG = DeviceApi.class.getSimpleName();
  public static void updateDevice(final long userId, final long deviceId,
      final String token, DeviceInfo device,
      final AcxServerCallback<DeviceInfo> callback)
          throws IllegalArgumentException {
    Preconditions.checkNotNegative(userId, "userId");
    Preconditions.checkNotNegative(deviceId, "deviceId");
    Preconditions.checkNotNull(token, "token");
    Preconditions.checkNotNull(device, "device");
    Preconditions.checkNotNull(callback, "callback");
    
    JSONObject body = new JSONObject();
    try {
        body.put("device", device.toJson());
    } catch (JSONException e) {
       // A serialization failure is reported and the method returns before any request is built,
       // so the callback fires exactly once.
       callback.onError(ErrorFactory.createJsonError(e.getMessage()));
       return;
    }

    // Locale.US keeps the ids as plain ASCII digits; for example userId 7 and deviceId 12 give
    // "/users/7/devices/12/".
    String path = String.format(Locale.US, "/users/%d/devices/%d/", userId, deviceId);
    Map<String, Object> headerParams = new HashMap<>();
    headerParams.put("Authorization", "TOKEN " + token);

    RestCallback httpCallback = new RestCallback() {
      @Override
      public void onSuccess(JSONObject jsonResponse) {
        // optJSONObject returns null when the key is absent or not an object, and that case is
        // reported as a missing-key error rather than a success.
        JSONObject jObj = jsonResponse.optJSONObject("device");
        if (jObj != null) {
          try {
            DeviceInfo updatedDevice = DeviceInfo.fromJson(jObj);
            callback.onSuccess(updatedDevice);
          } catch (JSONException e) {
            callback.onError(ErrorFactory.createJsonError(e.getMessage()));
          }
        } else {
          callback.onError(ErrorFactory.createMissingKeyError("device"));
        }
      }

      @Override
      public void onError(AcxError error) {
        callback.onError(error);

      }
    };

    FileLogger.logInfo(TAG, "[devices] body=" + body.toString());
    RestApiClient.put(path, headerParams, null, body, true, httpCallback);

  }
}
