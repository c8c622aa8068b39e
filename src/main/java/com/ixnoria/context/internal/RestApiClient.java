/*
 * Builds REST requests against the service and turns raw HTTP results into JSON or AcxError
 * callbacks. get and post use HttpConnectionManager's shared request factory and add the account's
 * userId and token as parameters. getWithHeaders, postWithHeaders, postSync, put and delete build
 * a fresh client on the domain's V1 URL and send only the headers and parameters the caller
 * supplies. Every method except postSync queues its request with executeAsync, so the request runs
 * on the manager's background looper thread and the RestCallback is invoked there through
 * toResponseCallback. postSync executes on the calling thread and returns the raw HttpResponse.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.AcxError.AcxErrorType;
import com.ixnoria.context.api.model.internal.AcxDomain;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RestApiClient {
   static final String TAG = RestApiClient.class.getSimpleName();

   /**
    * Receives onSuccess with the parsed body or onError with an AcxError, on the thread that
    * executed the request.
    */
   public interface RestCallback {
      void onSuccess(JSONObject response);

      void onError(AcxError error);
   }

   /**
    * Requires a non-null queryParams map, unlike the header variants, and resolves the path
    * against the shared factory's base URI, which setServiceDomain keeps at the domain's URL.
    */
   public static void get(String uriOrPath,
         Map<String, Object> queryParams, RestCallback listener) {
      Preconditions.checkNotNull(uriOrPath, "uriOrPath");
      Preconditions.checkNotNull(queryParams, "queryParams");
      Preconditions.checkNotNull(listener, "listener");
      HttpClient httpClient =
            HttpConnectionManager.getInstance().getRequestFactory();
      HttpRequest request =
            httpClient.get(uriOrPath).setReadTimeout(60000)
                  .setConnectTimeout(60000);
      HttpConnectionManager.getInstance().addAuthParams(request);
      request.addParams(queryParams);
      HttpConnectionManager.getInstance().executeAsync(request,
            toResponseCallback(listener));
   }

   /**
    * Creates a new client on every call, so these requests use the V1 URL of whichever domain is
    * current at that moment rather than the shared factory's URL.
    */
   private static HttpClient newServiceClient() {
      AcxDomain serviceDomain =
            HttpConnectionManager.getInstance().getServiceDomain();
      String uri = serviceDomain.getV1Url();
      HttpClient httpClient = HttpClient.create();
      httpClient.setBaseUri(uri);
      return httpClient;
   }

   /**
    * Null header or query maps are skipped, and no auth params are added, so any authorization
    * must come in headerParams.
    */
   public static void getWithHeaders(String uriOrPath,
         Map<String, Object> headerParams,
         Map<String, Object> queryParams, RestCallback callback) {
      AcxLog.logWithThread(TAG, "[restapi] GET uri=" + uriOrPath);
      Preconditions.checkNotNull(uriOrPath, "uriOrPath");
      Preconditions.checkNotNull(callback, "callback");
      HttpClient httpClient = newServiceClient();
      HttpRequest request =
            httpClient.get(uriOrPath).setReadTimeout(60000)
                  .setConnectTimeout(60000);
      if (headerParams != null) {
         request.addHeaders(headerParams);
      }
      if (queryParams != null) {
         request.addParams(queryParams);
      }
      HttpConnectionManager.getInstance().executeAsync(request,
            toResponseCallback(callback));
   }

   public static void post(String uriOrPath,
         Map<String, Object> queryParams, Object body, RestCallback listener) {
      Preconditions.checkNotNull(uriOrPath, "uriOrPath");
      Preconditions.checkNotNull(queryParams, "queryParams");
      Preconditions.checkNotNull(listener, "listener");
      HttpClient httpClient =
            HttpConnectionManager.getInstance().getRequestFactory();
      HttpRequest request =
            httpClient.post(uriOrPath).setReadTimeout(60000)
                  .setConnectTimeout(60000);
      HttpConnectionManager.getInstance().addAuthParams(request);
      request.addParams(queryParams);
      // A null body leaves the request without one.
      if (body != null) {
         request.setBody(body);
      }
      HttpConnectionManager.getInstance().executeAsync(request,
            toResponseCallback(listener));
   }

   public static void postWithHeaders(String uriOrPath,
         Map<String, Object> headerParams,
         Map<String, Object> queryParams, Object body,
         RestCallback listener) {
      AcxLog.logWithThread(TAG, "[restapi] POST uri=" + uriOrPath);
      Preconditions.checkNotNull(uriOrPath, "uriOrPath");
      Preconditions.checkNotNull(listener, "listener");
      HttpClient httpClient = newServiceClient();
      HttpRequest request =
            httpClient.post(uriOrPath).setReadTimeout(60000)
                  .setConnectTimeout(60000);
      if (headerParams != null) {
         request.addHeaders(headerParams);
      }
      if (queryParams != null) {
         request.addParams(queryParams);
      }
      if (body != null) {
         request.setBody(body);
      }
      HttpConnectionManager.getInstance().executeAsync(request,
            toResponseCallback(listener));
   }

   /**
    * Blocks the calling thread and throws RequestException on failure instead of reporting through
    * a callback; AnalyticsApi.postEvents calls it with compression on.
    */
   public static HttpResponse postSync(String uriOrPath,
         Map<String, Object> headerParams,
         Map<String, Object> queryParams, Object body,
         boolean isCompressed) throws RequestException {
      AcxLog.logWithThread(TAG, "[restapi] POST uri=" + uriOrPath);
      Preconditions.checkNotNull(uriOrPath, "uriOrPath");
      HttpClient httpClient = newServiceClient();
      HttpRequest request =
            httpClient.post(uriOrPath).setReadTimeout(60000)
                  .setConnectTimeout(60000);
      if (headerParams != null) {
         request.addHeaders(headerParams);
      }
      if (queryParams != null) {
         request.addParams(queryParams);
      }
      if (body != null) {
         request.setBody(body);
      }
      if (isCompressed) {
         request.compressBody();
      }
      return HttpConnectionManager.getInstance().execute(request);
   }

   /**
    * Same request shape as postWithHeaders with optional compression, but the result is delivered
    * asynchronously.
    */
   public static void put(String uriOrPath,
         Map<String, Object> headerParams,
         Map<String, Object> queryParams, Object body,
         boolean isCompressed, RestCallback callback) {
      AcxLog.logWithThread(TAG, "[restapi] PUT uri=" + uriOrPath);
      Preconditions.checkNotNull(uriOrPath, "uriOrPath");
      Preconditions.checkNotNull(callback, "callback");
      HttpClient httpClient = newServiceClient();
      HttpRequest request =
            httpClient.put(uriOrPath).setReadTimeout(60000)
                  .setConnectTimeout(60000);
      if (headerParams != null) {
         request.addHeaders(headerParams);
      }
      if (queryParams != null) {
         request.addParams(queryParams);
      }
      if (body != null) {
         request.setBody(body);
      }
      if (isCompressed) {
         request.compressBody();
      }
      HttpConnectionManager.getInstance().executeAsync(request,
            toResponseCallback(callback));
   }

   /**
    * Sends no body; null header or query maps are skipped.
    */
   public static void delete(String uriOrPath,
         Map<String, Object> headerParams,
         Map<String, Object> queryParams,
         RestCallback listener) {
      Preconditions.checkNotNull(uriOrPath, "uriOrPath");
      Preconditions.checkNotNull(listener, "listener");
      HttpClient httpClient = newServiceClient();
      HttpRequest request =
            httpClient.delete(uriOrPath).setReadTimeout(60000)
                  .setConnectTimeout(60000);
      if (headerParams != null) {
         request.addHeaders(headerParams);
      }
      if (queryParams != null) {
         request.addParams(queryParams);
      }
      HttpConnectionManager.getInstance().executeAsync(request,
            toResponseCallback(listener));
   }

   /**
    * The adapter runs inside the looper thread's dispatch, so the wrapped listener is called from
    * that background thread, not from the caller's thread.
    */
   private static HttpConnectionManager.ResponseCallback toResponseCallback(
         final RestCallback listener) {
      HttpConnectionManager.ResponseCallback callback =
            new HttpConnectionManager.ResponseCallback() {

               @Override
               public void onResponse(HttpResponse response) {
                  try {
                     if (response.isSuccessful()) {
                        String body = response.getBody();
                        // A successful reply with a null or empty body yields an empty JSONObject,
                        // so onSuccess is never given null.
                        if (body != null && !body.isEmpty()) {
                           // A body that is not JSON makes this throw JSONException, which the
                           // catch below reports as a JSON_EXCEPTION error.
                           listener.onSuccess(new JSONObject(body));
                        } else {
                           listener.onSuccess(new JSONObject());
                        }
                     } else {
                        String body = response.getErrorBody();
                        AcxLog.logInfo(TAG, "[restapi] error: "
                              + response.toString());
                        AcxErrorType type =
                              AcxErrorType.HTTP_EXCEPTION;
                        String message;
                        // Server errors get a generic retry message; other failures include the
                        // error body, and when there is none the message reads "Server error:
                        // null".
                        if (response.isServerError()) {
                           message =
                                 "Server error, please try again later.";
                        } else {
                           message = "Server error: " + body;
                        }
                        AcxError error =
                              new AcxError.Builder(type)
                                    .message(message).build();
                        listener.onError(error);
                     }
                  } catch (JSONException e) {
                     AcxErrorType type =
                           AcxErrorType.JSON_EXCEPTION;
                     String message =
                           "Parsing response body failed : "
                                 + e.getMessage();
                     AcxError error =
                           new AcxError.Builder(type).message(
                              message).build();
                     listener.onError(error);
                  }
               }

               @Override
               public void onError(RequestException exception) {
                  // Transport failures from request.execute become HTTP_EXCEPTION errors carrying
                  // the exception's message.
                  AcxErrorType type =
                        AcxErrorType.HTTP_EXCEPTION;
                  String message = exception.getMessage();
                  AcxError error =
                        new AcxError.Builder(type).message(
                           message).build();
                  listener.onError(error);
               }

            };
      return callback;
   }

}
