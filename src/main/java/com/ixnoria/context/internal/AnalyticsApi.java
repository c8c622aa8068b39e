package com.ixnoria.context.internal;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST API for Analytics Service.
 * 
 */
public class AnalyticsApi {
   static final String TAG = AnalyticsApi.class.getSimpleName();

   /**
    * Sends POST request to /apps/{app_id}/users/{user_id}/devices/{device_id}/
    * analytics-events/, and return the response.
    * 
    * @return response from the server
    */
   public static HttpResponse postEvents(int appId, long userId, long deviceId,
         String token, JSONArray data) throws JSONException, RequestException {
      AcxLog.logWithThread(TAG, "[restapi] POST analytics metrics.");
      // userId is a primitive long, so this null check is always satisfied after autoboxing.
      Preconditions.assertNotNull(userId, "userId");
      Preconditions.checkNotNull(token, "token");
      Preconditions.checkNotNull(data, "data");
      final String path = String.format(Locale.US,
            "/apps/%d/users/%d/devices/%d/analytics-events/", appId, userId,
            deviceId);
      Map<String, Object> headerParams =
            new HashMap<String, Object>();
      headerParams.put("Authorization", "TOKEN " + token);
      // A failure while tagging events is logged and the events are posted anyway.
      try {
         addTempDeviceId(data);
      } catch (JSONException e) {
         AcxLog.logInfo(TAG,
               "[restapi] JSON error while adding temp device ID, skip adding.");
      }
      // assemble the event data into a JSON body.
      JSONObject bodyJsonObj = new JSONObject();
      bodyJsonObj.put("events", data);
      // The token goes in the Authorization header, and the body is always compressed.
      return RestApiClient.postSync(path, headerParams, null, bodyJsonObj, true);
   }

   /**
    * Go through the json array of events, add temporary device ID to each JSON
    * event if the user account has no valid device ID.
    */
   private static void addTempDeviceId(JSONArray jArr) throws JSONException {
      HttpConnectionManager connectionManager =
            HttpConnectionManager.getInstance();
      // Tags events only when the account has no positive device ID or is missing.
      if (connectionManager.isAccountExpired()) {
         String tempDeviceId = connectionManager.getTempDeviceId();
         AcxLog.logInfo(TAG, "[metrics] add temporary device ID : "
               + tempDeviceId);
         for (int i = 0; i < jArr.length(); i++) {
            // Every element must be a JSON object; otherwise getJSONObject throws and tagging
            // stops, leaving earlier events already tagged.
            JSONObject eventJObj = jArr.getJSONObject(i);
            JSONObject contentJObj =
                  eventJObj.optJSONObject("content");
            if (contentJObj == null) {
               contentJObj = new JSONObject();
               contentJObj.put("tempDeviceId", tempDeviceId);
               eventJObj.put("content", contentJObj);
            } else {
               // Overwrites any tempDeviceId already present in the content.
               contentJObj.put("tempDeviceId", tempDeviceId);
            }
         }
      } else {
         AcxLog.logInfo(TAG, "[metrics] does not need temporary device ID.");
      }
   }
}
