package com.ixnoria.context.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixnoria.context.api.model.internal.AcxDomain;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages HTTP requests to the service and dispatches asynchronous requests on
 * a background thread.
 * 
 */
public final class HttpConnectionManager {
   static final String TAG = HttpConnectionManager.class.getSimpleName();

   public interface ResponseCallback {
      void onResponse(HttpResponse httpResponse);

      void onError(RequestException exception);
   }

   private static HttpConnectionManager instance = null;

   /**
    * Initialization of connection manager
    * 
    * @param serviceDomain
    * @throws IllegalArgumentException
    */
   public static void initialize(AcxDomain serviceDomain)
         throws IllegalArgumentException {
      // Dereferences serviceDomain first, so a null domain fails here before the constructor check
      // runs.
      Preconditions.checkNotNull(serviceDomain.getUrl(), "baseUrl");
      AcxLog.logWithThread(TAG,
            "[sdk_http,rawdata] init HTTP connection manager with baseUrl="
                  + serviceDomain.getUrl());
      if (instance == null) {
         instance = new HttpConnectionManager(serviceDomain);
      } else {
         instance.setServiceDomain(serviceDomain);
         AcxLog.logWithThread(TAG, "[sdk_http,rawdata] already initialized.");
      }
   }

   public static HttpConnectionManager getInstance() {
      if (instance == null) {
         throw new IllegalStateException(
               "HTTP connection manager is not initialized.");
      }
      return instance;
   }

   private UserAccountManager accountProvider;
   private HttpClient requestFactory;
   private LooperThread handlerThread;
   private AcxDomain serviceDomain;

   /**
    * Starts a dedicated looper thread; requests passed to executeAsync run on it one at a time in
    * order.
    */
   private HttpConnectionManager(AcxDomain serviceDomain) {
      Preconditions.assertNotNull(serviceDomain, "serviceDomain");
      this.accountProvider = UserAccountManager.getInstance();
      this.requestFactory = HttpClient.create();
      // requestFactory is created first so this call can also push the base URI into it.
      this.setServiceDomain(serviceDomain);

      this.handlerThread = new LooperThread("HttpThread");
      this.handlerThread.start();

      AcxLog.logInfo(TAG, "[debug] init serviceDomain : "
            + this.serviceDomain);
      AcxLog.logInfo(TAG, "[debug] init baseURI: "
            + requestFactory.getBaseUri());
   }

   /**
    * Set the service domain and update the base URI of the request factory.
    * 
    * @param serviceDomain
    */
   public void setServiceDomain(AcxDomain serviceDomain) {
      this.serviceDomain = serviceDomain;
      if (this.requestFactory != null) {
         this.requestFactory.setBaseUri(this.serviceDomain.getUrl());
      }
   }

   /**
    * Get the current service domain
    * 
    * @return service domain
    */
   public AcxDomain getServiceDomain() {
      return this.serviceDomain;
   }

   /**
    * Any failure while reading the account is logged and turned into null, so callers fall back to
    * defaults.
    */
   private UserAccount fetchUserAccount() {
      UserAccount userAccount;
      try {
         userAccount = accountProvider.getAccount();
      } catch (Exception e) {
         AcxLog.logWithThread(TAG,
               "[account] HTTP user account failure : " + e.getMessage());
         userAccount = null;
      }
      return userAccount;
   }

   /**
    * Returns -1 when no account is available.
    */
   long getUserId() {
      UserAccount userAccount = fetchUserAccount();
      return (userAccount != null) ? userAccount.getUserId() : -1;
   }

   /**
    * Returns an empty token when no account is available.
    */
   String getUserToken() {
      UserAccount userAccount = fetchUserAccount();
      return (userAccount != null) ? userAccount.getToken() : "";
   }

   /**
    * Get the device ID of the user account.
    * 
    * @return device ID, or -1 if no account is available
    */
   long getAccountExpiry() {
      UserAccount userAccount = fetchUserAccount();
      return (userAccount != null) ? userAccount.getDeviceId() : -1;
   }

   /**
    * @return true if the user account has no valid device ID
    */
   public boolean isAccountExpired() {
      return (getAccountExpiry() <= 0);
   }

   /**
    * Get temporary ID of current device
    * 
    * @return temporary ID
    */
   public String getTempDeviceId() {
      return UserAccountManager.getInstance().getTempDeviceId();
   }

   /**
    * @return a string representing the app id.
    */
   String getAppIdString() {
      UserAccount userAccount = fetchUserAccount();
      return String.valueOf((userAccount != null) ? userAccount.getAppId() : -1);
   }

   public HttpClient getRequestFactory() {
      return requestFactory;
   }

   /**
    * Send off an HttpRequest
    * 
    * @param request
    *           Request to be sent off
    * @return raw response
    */
   public HttpResponse execute(HttpRequest request) throws RequestException {
      Preconditions.checkNotNull(request, "request");
      return request.execute();
   }

   /**
    * Request and listener travel together in a map inside the message; ResponseHandler reads them
    * back by the same keys.
    */
   public void executeAsync(HttpRequest request, ResponseCallback listener) {
      Preconditions.checkNotNull(request, "request");
      Preconditions.checkNotNull(listener, "listener");
      Map<String, Object> obj = new HashMap<String, Object>();
      obj.put("request", request);
      obj.put("listener", listener);
      Message msg = new Message();
      msg.obj = obj;
      handlerThread.postMessage(msg);
   }

   /**
    * Insert authentication information for backend user into HTTP request
    * parameters.
    */
   public void addAuthParams(HttpRequest request) {
      request.addParam("userId", getUserId());
      request.addParam("token", getUserToken());
   }

   /**
    * Insert authentication information for backend user into JSON fields.
    */
   public void addAuthFields(JSONObject jObj) throws JSONException {
      jObj.put("userId", getUserId());
      jObj.put("token", getUserToken());
      jObj.put("appId", getAppIdString());
   }

   static class LooperThread extends Thread {

      private ResponseHandler handler;

      public LooperThread(String threadName) {
         setName(threadName);
      }

      /**
       * The handler is created only once run() has prepared the looper; a message posted before
       * that waits for it.
       */
      public synchronized void postMessage(Message msg) {
         while (this.handler == null) {
            try {
               wait();
            } catch (InterruptedException e) {
               return;
            }
         }
         this.handler.sendMessage(msg);
      }

      @Override
      public void run() {
         // Looper.prepare must come before the handler is built so the handler binds to this
         // thread's looper.
         Looper.prepare();
         synchronized (this) {
            this.handler = new ResponseHandler();
            notifyAll();
         }
         Looper.loop();
      }

   }

   static class ResponseHandler extends Handler {

      private ResponseHandler() {
      }

      @SuppressWarnings("unchecked")
      @Override
      public void handleMessage(Message input) {
         Map<String, Object> obj = (HashMap<String, Object>) input.obj;
         HttpRequest request = (HttpRequest) obj.get("request");
         ResponseCallback listener =
               (ResponseCallback) obj.get("listener");
         dispatch(request, listener);
      }

      /**
       * Both callbacks run on the HTTP thread, not on the caller's thread.
       */
      private static void
            dispatch(HttpRequest request, ResponseCallback listener) {
         HttpResponse response;
         try {
            response = request.execute();
            listener.onResponse(response);
         } catch (RequestException exception) {
            listener.onError(exception);
         }
      }

   }
}
