package com.ixnoria.context.internal;

import java.io.File;
import java.util.Locale;

/**
 * LogUploader uploads log (whether rolled over or current) to server, POST form
 * data.
 * 
 */
public final class LogUploader {
   static final String TAG = LogUploader.class.getSimpleName();
   private static final String POST_URI_PATH = "/upload/log/";

   /**
    * Upload log file to fixed log upload URL.
    * 
    * @param file
    *           the log file to upload
    * @return Whether the upload is successful or not.
    */
   public static boolean uploadLog(File file) {
      Preconditions.checkNotNull(file, "file");
      // Captured before the request is built, so the logged duration covers request setup as well
      // as the network round trip.
      final long postTimeInUtcMillis = System.currentTimeMillis();

      final String ixnoriaUid =
            UserAccountManager.getInstance().getAccount().getIxnoriaUid();
      final String postUri =
            String.format("%s?aloharUid=%s", POST_URI_PATH, ixnoriaUid);
      HttpClient httpClient =
            HttpConnectionManager.getInstance().getRequestFactory();
      final String fileName = file.getName();
      HttpResponse response;
      boolean success;
      try {
         HttpRequest request =
               httpClient.post(postUri).setBody(file).setReadTimeout(60000)
                     .setConnectTimeout(60000).setUseCaches(false)
                     .enableMultipart();
         response = HttpConnectionManager.getInstance().execute(request);
         final long durationInMillis =
               System.currentTimeMillis() - postTimeInUtcMillis;
         AcxLog.logWithThread(TAG, "[postlog] post duration="
               + durationInMillis + "ms.");
         if (response.isSuccessful()) {
            recordUploadResult("S", fileName, response.getTxBytes(),
                  response.getRxBytes(), durationInMillis);
            success = true;
         } else {
            AcxLog.logInfo(TAG, "[postlog] failed. body="
                  + response.getBody());
            AcxLog.logInfo(TAG, "[postlog] failed. error="
                  + response.getErrorBody());
            recordUploadResult("F", fileName, response.getTxBytes(),
                  response.getRxBytes(), durationInMillis);
            success = false;
         }
      } catch (RequestException e) {
         AcxLog.logInfo(TAG, "[postlog] failed. exception="
               + e.getMessage());
         final long durationInMillis =
               System.currentTimeMillis() - postTimeInUtcMillis;
         // A failed request has no response, so zero is logged for both transmitted and received
         // bytes.
         recordUploadResult("F", fileName, 0, 0, durationInMillis);
         success = false;
      }
      return success;

   }

   /**
    * Generate file upload result into a comma-separated string.
    * 
    * @param result
    *           either "S" (success) or "F" (failure)
    * @param fileName
    *           logging file
    * @param txBytes
    *           transmitted bytes
    * @param rxBytes
    *           received bytes
    * @param durationInMillis
    *           duration it took for client to receive response.
    */
   private static void recordUploadResult(String result,
         String fileName, int txBytes, int rxBytes,
         long durationInMillis) {
      // Locale.US keeps the digits ASCII, so the line can be parsed the same way on every device
      // locale; e.g. "S,log.txt,2048,120,350".
      String eventMsg =
            String.format(Locale.US, "%s,%s,%d,%d,%d", result,
                  fileName, txBytes, rxBytes, durationInMillis);
      AcxLog.logWithThread(TAG, String.format("[postlog] PL,%s", eventMsg));
   }

   private LogUploader() {
      throw new IllegalStateException("Cannot instantiate this class.");
   }

}
