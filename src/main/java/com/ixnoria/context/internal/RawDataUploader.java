/*
 * Posts a batch of raw sensor rows to the server's secure raw-data endpoint and records how each
 * attempt ended. sendRawData builds the payload with buildPayload and adds account fields through
 * HttpConnectionManager.addAuthFields. It then sends a compressed POST on the calling thread, and
 * parseResponse and isOkResponse classify the reply. Every outcome, including request and JSON
 * failures, goes through logSendResult, which writes a log line and an EventLogger entry, plus an
 * analytics event when EventManager is initialized. The static lastErrorCode is overwritten on
 * every call and can be nonzero only after a reply whose status is not ok.
 */
package com.ixnoria.context.internal;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads raw data to the server.
 * 
 */
public final class RawDataUploader {
   static final String TAG = RawDataUploader.class.getSimpleName();

   /**
    * A code that summarizes the success/failure of one sending.
    * 
    */
   enum ResultCode {
      // The Raw Data is successfully processed by the server
      OK("s_ok"),
      // The server reports error
      SERVER_RESPONDED_ERROR("f_sre"),
      // The server returns an invalid response text
      SERVER_RESPONSE_INVALID("f_sri"),
      // The client fails to package its data into JSON
      JSON_ERROR("f_cjs");

      /**
       * Short code written into the result column of the upload log and the analytics event, e.g.
       * "f_sri" when a successful HTTP reply cannot be parsed as JSON.
       */
      private final String code;

      private ResultCode(String code) {
         this.code = code;
      }

      public String getCode() {
         return code;
      }
   };

   /**
    * Error code from the most recent server reply whose JSON status was not ok; every other
    * outcome of sendRawData resets it to 0, so it reflects only the latest call.
    */
   private static int lastErrorCode = 0;

   public static int getLastErrorCode() {
      return lastErrorCode;
   }

   /**
    * Make call to /raw/save/secure2/{deviceId}/{rowCount}/ endpoint with the
    * raw data in the JSONArray.
    * 
    * @param: rawDataJsonArray - a JSONArray of all data sensors
    * @param: dbJsonErrorCount - number of rows that fail for
    *         JSONArray->JSONObject
    * @return: whether the post succeeded
    */
   public static boolean sendRawData(JSONArray rawDataJsonArray,
         int dbJsonErrorCount, boolean isBackendTriggered,
         String networkType, RawDataManager.CallerType callerType) {
      // Device ID of the current user account, or -1 when no account can be fetched; the same
      // value goes into both the URL and the payload.
      long deviceId = HttpConnectionManager.getInstance().getAccountExpiry();
      final long postTimeInUtcMillis = System.currentTimeMillis();
      // Whole seconds by integer division, e.g. 12345678 ms becomes 12345 s; this value is both
      // the payload's postTime and the time stamp of every log entry.
      final long postTimeInUtcSeconds = postTimeInUtcMillis / 1000;
      final int rawDataRowCount = rawDataJsonArray.length();
      // With device ID 42 and 30 rows this yields "/raw/save/secure2/42/30/", and with no account
      // it yields "/raw/save/secure2/-1/30/"; Locale.US keeps the digits ASCII.
      final String postUri =
            String.format(Locale.US, "%s%d/%d/", "/raw/save/secure2/",
                  deviceId, rawDataRowCount);
      AcxLog.logWithThread(TAG, String.format(
            "[rawdata] send(): URL=%s #row=%d", postUri, rawDataRowCount));
      try {
         JSONObject jObj =
               buildPayload(deviceId, postTimeInUtcSeconds, rawDataJsonArray,
                     dbJsonErrorCount, isBackendTriggered);
         // Adds userId, token and appId after the payload is built, so a JSONException from either
         // step reaches the outer catch and is logged as JSON_ERROR.
         HttpConnectionManager.getInstance().addAuthFields(jObj);
         HttpClient httpClient =
               HttpConnectionManager.getInstance().getRequestFactory();
         HttpResponse response;
         try {
            // The body is compressed, both timeouts are 60 seconds and caches are off; execute
            // runs the request on the calling thread, so this method blocks until the server
            // answers or the request fails.
            HttpRequest request =
                  httpClient.post(postUri).setBody(jObj).compressBody()
                        .setReadTimeout(60000).setConnectTimeout(60000)
                        .setUseCaches(false);
            response = HttpConnectionManager.getInstance().execute(request);
            final long durationInMillis =
                  System.currentTimeMillis() - postTimeInUtcMillis;
            final boolean success;
            // HTTP status is successful, check the "status" field in JSON
            // "ok" means the server has properly processed raw data
            // "error" means the server fails to process raw data
            if (response.isSuccessful()) {
               // Null when the body is null, empty or not JSON, which is reported as
               // SERVER_RESPONSE_INVALID even though the HTTP status was successful.
               JSONObject responseJObj = parseResponse(response.getBody());
               if (responseJObj == null) {
                  AcxLog.logInfo(TAG,
                        "[rawdata] server returned invalid response.");
                  lastErrorCode = 0;
                  logSendResult(postTimeInUtcSeconds, durationInMillis,
                        networkType,
                        ResultCode.SERVER_RESPONSE_INVALID.getCode(),
                        response.getTxBytes(), response.getRxBytes(),
                        rawDataRowCount, response.getContentLength(),
                        response.getCompressedLength(),
                        callerType.getDescription(), isBackendTriggered);
                  success = false;
               } else if (isOkResponse(responseJObj)) {
                  AcxLog.logWithThread(TAG, "[rawdata] successful post.");
                  lastErrorCode = 0;
                  logSendResult(postTimeInUtcSeconds, durationInMillis,
                        networkType, ResultCode.OK.getCode(),
                        response.getTxBytes(), response.getRxBytes(),
                        rawDataRowCount, response.getContentLength(),
                        response.getCompressedLength(),
                        callerType.getDescription(), isBackendTriggered);
                  success = true;
               } else { // status = error
                  AcxLog.logInfo(TAG,
                        "[rawdata] server responded with error code.");
                  // A reply without an error_code field is recorded as -1.
                  lastErrorCode = responseJObj.optInt("error_code",
                     -1);
                  logSendResult(postTimeInUtcSeconds, durationInMillis,
                        networkType,
                        ResultCode.SERVER_RESPONDED_ERROR.getCode(),
                        response.getTxBytes(), response.getRxBytes(),
                        rawDataRowCount, response.getContentLength(),
                        response.getCompressedLength(),
                        callerType.getDescription(), isBackendTriggered);
                  success = false;
               }
            } else {
               // A non-successful HTTP status is logged with the same SERVER_RESPONDED_ERROR code
               // as a JSON status that is not ok; only the latter sets lastErrorCode.
               AcxLog.logInfo(TAG, "[rawdata] server responded error.");
               lastErrorCode = 0;
               logSendResult(postTimeInUtcSeconds, durationInMillis,
                     networkType, ResultCode.SERVER_RESPONDED_ERROR.getCode(),
                     response.getTxBytes(), response.getRxBytes(),
                     rawDataRowCount, response.getContentLength(),
                     response.getCompressedLength(),
                     callerType.getDescription(), isBackendTriggered);
               success = false;
            }
            return success;
         } catch (RequestException exception) {
            AcxLog
                  .logInfo(TAG, "[rawdata] ALHttpException:"
                        + exception.getMessage());
            lastErrorCode = 0;
            // The result column takes the exception's own error type code instead of a ResultCode
            // value.
            final String failure =
                  exception.getErrorType().getCode();
            long durationInMillis =
                  System.currentTimeMillis() - postTimeInUtcMillis;
            // The exception may carry no response, in which case the byte counts and lengths are
            // logged as 0.
            HttpResponse res = exception.getResponse();
            logSendResult(postTimeInUtcSeconds, durationInMillis, networkType,
                  failure, res != null ? res.getTxBytes() : 0,
                  res != null ? res.getRxBytes() : 0, rawDataRowCount,
                  res != null ? res.getContentLength() : 0,
                  res != null ? res.getCompressedLength() : 0,
                  callerType.getDescription(), isBackendTriggered);
            return false;
         }
      } catch (JSONException e) {
         AcxLog.logInfo(TAG, "[rawdata] JSON error while packaging content:"
               + e.getMessage());
         lastErrorCode = 0;
         // the packaged content is not available, so log the size of the
         // raw data array instead.
         logSendResult(postTimeInUtcSeconds, 0, networkType,
               ResultCode.JSON_ERROR.getCode(), 0, 0, rawDataRowCount,
               rawDataJsonArray.toString().getBytes().length, 0,
               callerType.getDescription(), isBackendTriggered);
         return false;
      }
   }

   private static JSONObject parseResponse(String response) {
      JSONObject object = null;
      // Null and empty bodies are treated as invalid without attempting to parse them.
      if (response != null && !response.isEmpty()) {
         try {
            object = new JSONObject(response);
         } catch (JSONException e) {
            AcxLog.logWithThread(TAG,
                  "[rawdata] server failure, response JSON failure.");
         }
      } else {
         AcxLog.logWithThread(TAG,
               "[rawdata] server failure, failure, response empty.");
      }
      return object;
   }

   private static boolean isOkResponse(JSONObject jObj) {
      // A missing status defaults to "error", so only a status equal to ok in any letter case,
      // such as "OK", counts as success.
      boolean isOk = jObj.optString("status", "error")
            .equalsIgnoreCase("ok");
      if (!isOk) {
         AcxLog.logWithThread(TAG,
               "[rawdata] server failure, response with failure.");
      }
      return isOk;
   }

   /**
    * Builds the JSON payload of a raw data post.
    */
   private static JSONObject buildPayload(long deviceId,
         long postTimeInUtcSeconds, JSONArray rawDataJsonArray,
         int dbJsonErrorCount, boolean isBackendTriggered)
         throws JSONException {
      JSONObject jObj = new JSONObject();
      jObj.put("deviceId", deviceId);
      jObj.put("data", rawDataJsonArray);
      jObj.put("postTime", postTimeInUtcSeconds);
      // realTime and errorCount are added only when they carry information; deviceId, data and
      // postTime are always present.
      if (isBackendTriggered) {
         jObj.put("realTime", 1);
      }
      if (dbJsonErrorCount > 0) {
         jObj.put("errorCount", dbJsonErrorCount);
      }
      return jObj;
   }

   /**
    * The result event log of a raw data upload. Also enqueues an analytics
    * event when the event manager is initialized.
    */
   private static void logSendResult(long postTimeInUtcSeconds,
         long durationInMillis, String networkType, String result, int txBytes,
         int rxBytes, int countRows, int beforeDataBytes, int afterDataBytes,
         String caller, boolean isBackendTriggered) {
      // Columns are duration, network type, result, transmitted bytes, row count, content length,
      // compressed length, caller description, and T or F for backend-triggered; the log line adds
      // the PR tag and the post time in seconds in front of them.
      String eventMsg =
            String.format(Locale.US, "%d,%s,%s,%d,%d,%d,%d,%s,%s",
                  durationInMillis, networkType, result, txBytes, countRows,
                  beforeDataBytes, afterDataBytes, caller,
                  isBackendTriggered ? "T" : "F");
      AcxLog.logWithThread(TAG, String.format("[rawdata] PR,%d,%s",
            postTimeInUtcSeconds, eventMsg));
      // log upload raw data event
      EventLogger.log(postTimeInUtcSeconds, EventLogger.EventType.PR, eventMsg);

      // Enqueue upload_raw_data event for app metrics
      if (EventManager.isInitialized()) {
         // A JSON failure here only skips the analytics event, because the log line and the
         // EventLogger entry have already been written.
         try {
            JSONObject content = new JSONObject();
            content.put("network", networkType);
            content.put("result", result);
            // Every value is stored as a string, so the backend flag becomes "true" or "false"
            // here instead of T or F.
            content.put("count", String.valueOf(countRows));
            content.put("content_bytes", String.valueOf(beforeDataBytes));
            content.put("sent_bytes", String.valueOf(txBytes));
            content.put("duration_in_ms", String.valueOf(durationInMillis));
            content.put("initiator", caller);
            content.put("backend", String.valueOf(isBackendTriggered));
            UploadRawDataEvent ev = UploadRawDataEvent.create(content);
            EventManager.getInstance().record(ev);
         } catch (JSONException e) {
            AcxLog.logInfo(TAG, "[rawdata] packaging JSON for analytics failed.");
         }
      }
   }

}
