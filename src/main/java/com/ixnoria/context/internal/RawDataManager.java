package com.ixnoria.context.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.core.AcxBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RawDataManager {

    static final String TAG = RawDataManager.class.getSimpleName();

    public enum CallerType {
        APPLICATION(1, "app"),
        PLACE_ARRIVAL(2, "arrive"),
        SERVICE_BOOT(3, "boot"),
        OTG(4, "otg"),
        PERIODIC_TIMER(5, "timer"),
        WIFI_CONNECT(6, "wifi"),
        RETRY_ON_CONNECTION(7, "retry"),
        SERVICE_RESTART(8, "restart");

        private static final SparseArray<CallerType> valueToType;
        private final int value;
        private final String description;

        static {
            valueToType = new SparseArray<CallerType>();
            for (CallerType type : CallerType.values()) {
                valueToType.append(type.getValue(), type);
            }
        }

        private CallerType(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public String getDescription() {
            return this.description;
        }

        public int getValue() {
            return this.value;
        }
    }

    // Maximum database rows per peek.
    private static final int maxRowsPerBatch = AcxSettings.pollIntervalMs / 100;

    // Singleton instance.
    private static volatile RawDataManager instance;

    // Android components.
    private final Context context;

    private final RawDataCache storage;
    private final Buffer buffer;

    private final ConnectivityMonitor connectivityMonitor;
    private boolean backendTriggerPending;

    private final AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    // The manager thread.
    private ManagerThread thread;
    private static final Object threadLock = new Object();

    private volatile boolean lastUploadFailed = false;

    private volatile long lastAttemptTimeMillis = 0;

    private volatile long lastSuccessTimeMillis = 0;

    private volatile int invalidJsonCount = 0;

    // Boolean controlling whether the broadcast receiver is registered
    private boolean connectionReceiverRegistered = false;

    private LocationQuery repeatingRequest = null;

    private final ConnectivityMonitor.ConnectivityListener connectionListener = new ConnectivityMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged() {
            AcxLog.logWithThread(TAG, "[rawdata] on connected, retry upload.");
            RawDataManager.this.upload(CallerType.RETRY_ON_CONNECTION, true, true, null);
        }
    };

    /*
     * Singleton pattern.
     */

    public static synchronized void start(Context context) {

        Preconditions.checkNotNull(context, "context");

        if (null == RawDataManager.instance) {
            AcxLog.logWithThread(TAG, "[rawdata] start manager.");
            RawDataManager.instance = new RawDataManager(context);
        } else {
            AcxLog.logWithThread(TAG, "[rawdata] start manager, already started.");
        }
    }

    public static synchronized void stop() {

        if (null != RawDataManager.instance) {
            AcxLog.logWithThread(TAG, "[rawdata] stop manager.");
            RawDataManager.instance.unregisterConnectionReceiver();
            RawDataManager.instance.stopThread();
            RawDataManager.instance = null;
        } else {
            AcxLog.logWithThread(TAG, "[rawdata] stap manager, already stopped.");
        }
    }

    // Get the singleton object, must call start first.
    public static synchronized RawDataManager getInstance() throws IllegalStateException {

        if (null == RawDataManager.instance) {
            throw new IllegalStateException("The manager is not started yet.");
        } else {
            return RawDataManager.instance;
        }
    }

    public static boolean isStarted() {
        return (null != RawDataManager.instance);
    }

    /*
     * Constructors.
     */

    private RawDataManager(Context context) {

        AcxLog.logWithThread(TAG, "[rawdata] instantiate raw data manager.");

        Preconditions.assertNotNull(context, "context");
        this.context = context;

        // Up to 100 raw rows per DB row. Buffered rows are flushed after at most 1800000 ms (30
        // minutes).
        this.buffer = new Buffer(this.context, 100, RawDataManager.maxRowsPerBatch,
                1800000L);

        this.storage = RawDataCache.create();

        this.connectivityMonitor = ConnectivityMonitor.create(context);

        // A backend trigger that failed to send is persisted, so it is re-sent on the first batch
        // even after a restart.
        this.backendTriggerPending = PreferenceStore.getInstance()
                .getBoolean("is_backend_triggered", false);

        // Set the PendingIntent for RawData.
        Intent intent = new Intent(this.context, AcxBroadcastReceiver.class);
        intent.putExtra("com.ixnoria.sdk.extra.alarm_type", "rawdata_upload");
        this.alarmIntent = PendingIntent
                .getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        this.startThread();

        // Waits up to 2 s for the worker to create its handler. Messages sent before then find a
        // null handler and cause a thread restart.
        try {
            synchronized (RawDataManager.threadLock) {
                if (!this.thread.isReady()) {
                    AcxLog.logWithThread(TAG, "[rawdata] waiting the thread to loop.");
                    RawDataManager.threadLock.wait(2000);
                } else {
                    AcxLog.logWithThread(TAG, "[rawdata] thread is running the loop.");
                }
            }
        } catch (InterruptedException e) {
            AcxLog.logInfo(TAG, "[rawdata] WARNING, exception while waiting the thread to run: "
                    + e.getMessage());
        }
    }

    private void startThread() {
        AcxLog.logWithThread(TAG, "[rawdata] start thread.");
        this.thread = new ManagerThread(this);
        this.thread.start();
    }

    /**
     * A false status means the message was not queued: either the worker died before making its
     * handler or the looper has quit. The old looper is stopped and a new worker is started.
     * Messages queued on the old one are not moved; the caller sends the failed one again.
     */
    private void ensureThreadAlive(boolean status) {
        if (!status) {
            AcxLog.logWithThread(TAG, String.format(
                    "[rawdata] WARNING, thread is dead, try to restart (state=%s).", this.thread.getState()));

            if (null != this.thread) {
                AcxLog.logWithThread(TAG, "[rawdata] WARNING, stoping the thread.");
                this.thread.quitLooper();
            }

            this.startThread();
        }
    }

    private void stopThread() {

        if (null != this.thread) {
            this.thread.quitLooper();
        }
    }

    /**
     * Rows are handed to the worker thread, so buffer and database access stays on one thread.
     */
    public synchronized void record(LocationRecord rawDataRow) {

        Preconditions.checkNotNull(rawDataRow, "rawDataRow");

        AcxLog.logWithThread(TAG, "[rawdata] record.");

        if (null == RawDataManager.instance) {
            AcxLog.logWithThread(TAG, "[rawdata] WARNING, manager is closed, abort.");

        } else {

            boolean status = this.thread.sendRecord(rawDataRow);
            this.ensureThreadAlive(status);
            if (!status) {
                this.thread.sendRecord(rawDataRow);
            }
        }
    }

    private void writeRow(LocationRecord rawDataRow) {

        Preconditions.assertNotNull(rawDataRow, "rawDataRow");

        // Try to write to the buffer.
        this.buffer.enqueue(rawDataRow);

        // Try write to cache.
        this.storage.put(rawDataRow);
    }

    public synchronized void upload(CallerType callerType, boolean isBackendTriggered, boolean isRetryOn,
                                    AcxServiceManager.AcxServerCallback<Void> callback) throws IllegalArgumentException {

        Preconditions.checkNotNull(callerType, "callerType");

        AcxLog.logWithThread(TAG, "[rawdata] upload: " + callerType.name());

        if (null == RawDataManager.instance) {
            AcxLog.logWithThread(TAG, "[rawdata] WARNING, manager is closed, abort.");

        } else {

            boolean status = this.thread.sendUpload(callerType, isBackendTriggered, isRetryOn, callback);
            this.ensureThreadAlive(status);
            if (!status) {
                this.thread.sendUpload(callerType, isBackendTriggered, isRetryOn, callback);
            }
        }
    }

    private void uploadIfIntervalElapsed(CallerType callerType, boolean isBackendTriggered, boolean isRetryOn,
                                         AcxServiceManager.AcxServerCallback<Void> callback) {
        Preconditions.assertNotNull(callerType, "callerType");

        // The failure flag is cleared at the start of each attempt. It reflects only the most
        // recent upload run.
        this.lastUploadFailed = false;

        long elapsedTime = System.currentTimeMillis() - this.lastAttemptTimeMillis;
        // Uploads less than 1 s after the previous attempt are dropped without calling the
        // callback.
        if (elapsedTime < 1000) {
            AcxLog.logWithThread(
                    TAG,
                    String.format(
                            "[rawdata] attempted upload less than 1 second ago, abort. (%dms)",
                            elapsedTime));
        } else {
            this.doUpload(callerType, isBackendTriggered, isRetryOn, callback);
        }
    }

    private void resetSdkHealth() {
        AcxLog.logWithThread(TAG, "[rawdata,health,lifecycle] reset SDK health ");
        SharedPreferences prefs = PreferenceStore.getInstance().getPreferences();
        prefs.edit()
                .putInt("deleted_rawdata_count", 0)
                .putInt("restart_count", 0)
                .putLong("last_sh_upload_time_in_millis", System.currentTimeMillis())
                .commit();
    }

    private JSONObject appendSdkHealth(JSONObject originalJsonObj) throws JSONException {
        // This works on a copy of the newest row so the buffered row itself is not modified. It
        // returns null when no SDK health event is due or it cannot be added.
        JSONObject jObj = new JSONObject(originalJsonObj.toString());
        PreferenceStore storage = PreferenceStore.getInstance();
        long lastUploadTime = storage.getLong("last_sh_upload_time_in_millis", 0);
        long sinceLastUploadInMillis = System.currentTimeMillis() - lastUploadTime;

        // 12 * 3600 * 1000 = 43200000 ms, so SDK health goes out at most about twice a day.
        if (sinceLastUploadInMillis > 12 * 3600 * 1000) {
            AcxLog.logWithThread(TAG, "[rawdata,health,lifecycle] time to upload " + sinceLastUploadInMillis);
            int deletedRawDataCount = storage.getInt("deleted_rawdata_count", 0);
            int restartCount = storage.getInt("restart_count", 0);

            String eventMessage =String.format(
                    Locale.US,
                    "%s,%d,%d,%d,%d",
                    EventLogger.EventType.SH,
                    lastUploadTime,
                    System.currentTimeMillis(),
                    deletedRawDataCount,
                    restartCount);

            try {
                jObj.put("event", eventMessage);
                AcxLog.logWithThread(TAG, "[rawdata,health,lifecycle] created a rawdata copy: " + jObj.toString());
            } catch (JSONException e1) {
                AcxLog.logWithThread(TAG, "[rawdata,health,lifecycle] JSON error while adding SH event.");
                jObj = null;
            }
        } else {
            AcxLog.logWithThread(TAG, "[rawdata,health,lifecycle] don't upload yet " + sinceLastUploadInMillis);
            jObj = null;
        }
        return jObj;
    }

    private void doUpload(CallerType callerType, boolean isBackendTriggerRequested, boolean isRetryOn,
                          AcxServiceManager.AcxServerCallback<Void> callback) {

        Preconditions.assertNotNull(callerType, "callerType");

        // The main loop: retry at most 2 times on failure.
        int attemptCount = 1;

        // Indicate whether data is uploaded.
        boolean isDataUploaded = false;

        // Keep track of which RawData batch number we're sending
        // We need to know whether this is the first batch, previous=0
        int count = 0;

        // Flag to be set, if the current upload contains the SDK health data.
        boolean isSdkHealthSent = false;

        AcxLog.logWithThread(TAG, "[rawdata,upload] (did BE trigger failed previously?) = " + backendTriggerPending);

        while (true) {

            // Remember the time of this upload attempt.
            lastAttemptTimeMillis = System.currentTimeMillis();

            /*
             * Check network first: in wifi-only mode, only a WIFI connection
             * counts unless the application itself requested the upload.
             */
            boolean isNetworkConnected;
            if (UserStayFlags.wifiOnly && callerType != CallerType.APPLICATION) {
                AcxLog.logWithThread(TAG, "[rawdata,upload] check only WIFI connection.");
                isNetworkConnected = NetworkUtils.isWifiConnected(this.context);
            } else {
                AcxLog.logWithThread(TAG, "[rawdata,upload] check Mobile/WIFI connection.");
                isNetworkConnected = NetworkUtils.isNetworkConnected(this.context);
            }

            AcxLog.logWithThread(TAG, "[rawdata,upload] network connection => " + isNetworkConnected);

            boolean isNetworkNotAppropriate = (!isNetworkConnected) ? true : false;
            if (isNetworkConnected) {
                boolean isIpTrafficAvailable = NetworkUtils.isDataConnected(context);
                AcxLog.logWithThread(TAG, "[rawdata,upload] network connected, IP traffic => " + isIpTrafficAvailable);
                if (!isIpTrafficAvailable) {
                    isNetworkNotAppropriate = true;
                    EventLogger.logEvent(System.currentTimeMillis(), EventLogger.EventType.NPR, "no_ip_traffic");
                }
            } else {
                EventLogger.logEvent(System.currentTimeMillis(), EventLogger.EventType.NPR, "no_data_network");
            }

            // Check network conditions.
            if (isNetworkNotAppropriate) {
                AcxLog.logWithThread(TAG, "[rawdata,upload] network condition not appropriate, abort.");

                /*
                 * 1. If the retry flag is set and there is no data, do nothing!
                 * No need to register broadcast receiver for an empty buffer.
                 * 2. If the retry flag not set, do nothing!! If the upload
                 * failed but it didn't because network was disconnected, we may
                 * have a broadcast receiver registered.
                 * 3. Register a local broadcast receiver to retry, if there is
                 * at least one row to upload & retry flag is set. If there are
                 * batches left, they'll retry automatically, if there is
                 * anything left to upload!
                 */
                if (isRetryOn) {
                    // A connection retry is registered only when data is waiting. The callback
                    // still gets HTTP_EXCEPTION either way.
                    JSONArray jArr = this.buffer.peek();
                    if (jArr.length() > 0) {
                        AcxLog.logWithThread(TAG, "[rawdata,upload] retry is requested, has data to send.");
                        registerConnectionReceiver();
                    } else {
                        AcxLog.logWithThread(TAG, "[rawdata,upload] retry is requested, but no data to send.");
                    }
                }

                // Abort the upload now. Pass error back, if callback is given.
                if (null != callback) {
                    AcxError error = new AcxError.Builder(AcxError.AcxErrorType.HTTP_EXCEPTION).build();
                    callback.onError(error);
                }
                // Terminates (the main loop).
                break;
            }

            // Obtain a JSON array of raw data rows to upload.
            JSONArray jArr = this.buffer.peek();

            boolean isLastBatch = this.buffer.isLastBatch();

            // In wifi-only mode, the first batch needs more than 10 rows to be
            // uploaded; later batches that are the last one have no minimum.
            int minRawDataRow = 0;
            if (UserStayFlags.wifiOnly) {
                minRawDataRow = 10;
            }
            // A trailing last batch after at least one success is always uploaded. Only the first
            // batch has the wifi-only minimum.
            if (count != 0 && isLastBatch) {
                AcxLog.logWithThread(TAG, "[rawdata,upload] is not first but last batch.");
                minRawDataRow = 0;
            }

            // If buffer has not enough raw rows, just return early from the loop.
            if (jArr.length() <= minRawDataRow) {
                AcxLog.logWithThread(TAG,
                        "[rawdata,upload] has less than " + minRawDataRow + " to upload, skip.");
                this.unregisterConnectionReceiver();
                if (null != callback) {
                    callback.onSuccess(null);
                }
                break;
            }

            // Add SDK health to raw data upload, whenever the last upload was
            // > 12h applies only for the first batch!
            if (count == 0) {
                try {
                    // The health event is built from a copy of the newest row, so jArr must be
                    // non-empty here; the check above ensures that.
                    JSONObject sdkHealthRawDataJsonObj = appendSdkHealth(jArr.getJSONObject(jArr.length() - 1));
                    if (sdkHealthRawDataJsonObj != null) {
                        AcxLog.logWithThread(TAG, "[rawdata,upload,lifecycle] first batch, adding sdk health rawdata");
                        jArr.put(sdkHealthRawDataJsonObj);
                        isSdkHealthSent = true;
                    } else {
                        AcxLog.logWithThread(TAG, "[rawdata,upload,lifecycle] first batch, but no sdk health to add.");
                    }
                } catch (JSONException e1) {
                    AcxLog.logWithThread(TAG, "[rawdata,upload,lifecycle] JSON error while adding SH.");
                }
            } else {
                AcxLog.logInfo(TAG, "[rawdata,upload,lifecycle] not the first batch, no SH, #batch=" + count);
            }

            // The requested backend trigger rides only on the last batch. A pending one from a
            // failed earlier run is forced onto the first batch.
            boolean isBackendTriggered = (isLastBatch) ? isBackendTriggerRequested : false;
            if (isLastBatch) {
                AcxLog.logWithThread(TAG, "[rawdata,upload] last batch, set to requested BE trigger = " + isBackendTriggered);
            } else {
                AcxLog.logWithThread(TAG, "[rawdata,upload] not last batch, set BE trigger to false = " + isBackendTriggered);
            }
            if (backendTriggerPending && count == 0) {
                isBackendTriggered = true;
                AcxLog.logWithThread(TAG, "[rawdata,upload] if previous upload failed, first batch set to trigger");
            }

            // Upload the data.
            int dbJsonErrorCount = this.buffer.getJsonErrorCount();
            String networkType = NetworkUtils.getActiveNetworkTypeName(this.context);

            boolean success = RawDataUploader.sendRawData(jArr, dbJsonErrorCount, isBackendTriggered, networkType, callerType);
            if (success) {

                AcxLog.logWithThread(TAG, "[rawdata,upload] upload success.");

                // Succeeded ... go on to the next batch!
                count++;

                //
                // Reset SDK health, if it was sent in this request.
                //
                if (isSdkHealthSent) {
                    AcxLog.logWithThread(TAG, "[rawdata,upload,lifecycle] success sending SH, reset.");
                    isSdkHealthSent = false;
                    resetSdkHealth();
                } else {
                    AcxLog.logWithThread(TAG, "[rawdata,upload,lifecycle] success, but no need to reset SH.");
                }

                // Reset if backend trigger was sent in this request.
                if (isBackendTriggered) {
                    PreferenceStore.getInstance().setBoolean("is_backend_triggered", false);
                    this.backendTriggerPending = false;
                    AcxLog.logWithThread(TAG, "[rawdata,upload] set first batch BE trigger false.");
                }

                //
                // Mark the successful upload.
                //
                isDataUploaded = true;
                lastSuccessTimeMillis = System.currentTimeMillis();

                //
                // Remove these rows from the buffer.
                //
                this.buffer.deletePeekRows();

                invalidJsonCount = 0;
                attemptCount = 1;

                // Go to the next batch!

            } else {
                AcxLog.logWithThread(TAG, String.format("[rawdata,upload] upload failure."));

                // SDK health was not delivered, so it is not reset.
                if (isSdkHealthSent) {
                    AcxLog.logWithThread(TAG, "[rawdata,upload,lifecycle] upload error, no SH reset.");
                    isSdkHealthSent = false;
                }

                // Set if backend trigger was sent in this request.
                if (isBackendTriggered) {
                    PreferenceStore.getInstance().setBoolean("is_backend_triggered", true);
                    this.backendTriggerPending = true;
                    AcxLog.logWithThread(TAG, "[rawdata] set first batch BE trigger true.");
                }

                // Upload failed. Remember the error.
                lastUploadFailed = true;

                // Get the error type that occurred during upload.
                int errorCode = RawDataUploader.getLastErrorCode();
                // Error code 2 does not use up the retry budget and loops at once. After two such
                // responses in a row, the batch is discarded so it cannot block the queue.
                if (errorCode == 2) {
                    invalidJsonCount++;
                    if (invalidJsonCount >= 2) {
                        AcxLog.logWithThread(TAG, "[rawdata,upload] response with invalid json >= 2 times, delete rows.");
                        // delete the batches of rows - no retries
                        this.buffer.deletePeekRows();
                        invalidJsonCount = 0;
                    }
                    attemptCount = 1;
                    continue;
                }

                // Each batch gets two attempts. A success resets the counter, so the limit is per
                // batch, not per run.
                if (attemptCount < 2) {

                    AcxLog.logWithThread(TAG, String.format("[rawdata,upload] upload failed, retry (#tried=%d)", attemptCount));

                    attemptCount++;

                } else {

                    AcxLog.logWithThread(TAG, String.format(
                            "[rawdata,upload] upload failed > %d times, stop retying.",
                            2));

                    // Abort the upload now. Pass error back, if callback is
                    // given.
                    if (null != callback) {
                        AcxError error = new AcxError.Builder(AcxError.AcxErrorType.UNKNOWN).build();
                        callback.onError(error);
                    }

                    // Terminates (the main loop).
                    break;

                }

            }

        }

        // Whether upload was successful or not, broadcast to indicate RawData
        // upload is done.
        Intent intent = new Intent("com.ixnoria.sdk.storage.rawdata.UPLOAD_RAWDATA_SUCCESS");
        // "upload" is reported only when some data was sent and a backend trigger was requested.
        // Every other outcome reports "no_upload".
        if (isDataUploaded && isBackendTriggerRequested) {
            AcxLog.logWithThread(TAG, "[rawdata] uploaded raw data, broadcast.");
            intent.putExtra("result", "upload");
        } else {
            intent.putExtra("result", "no_upload");
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // ------------------------------
    // retry on connected
    // ------------------------------

    /**
     * Register a new broadcast receiver, if one not already registered.
     */
    private void registerConnectionReceiver() {

        if (!this.connectionReceiverRegistered) {
            AcxLog.logWithThread(TAG, "[rawdata] register on connection broadcast receiver.");
            this.connectionReceiverRegistered = true;
            this.connectivityMonitor.startListening(this.connectionListener);
        } else {
            AcxLog.logWithThread(TAG,
                    "[rawdata] on connection broadcast receiver already registered, skip register.");
        }
    }

    /**
     * Unregister the broadcast receiver & clean up resources.
     */
    private void unregisterConnectionReceiver() {
        if (this.connectionReceiverRegistered) {
            AcxLog.logWithThread(TAG, "[rawdata] unregister on connection broadcast receiver.");
            this.connectionReceiverRegistered = false;
            this.connectivityMonitor.stopListening();
        }
    }

    // ------------------------------
    // upload raw data on repeat
    // ------------------------------

    public void scheduleRepeatingUpload(LocationQuery request) {
        Preconditions.checkNotNull(request, "request");
        if (null == this.repeatingRequest) {
            AcxLog.logWithThread(TAG, "[rawdata,upload,arrival] schedule repeating upload.");
            this.repeatingRequest = request;
            this.setRepeatingAlarm();
        } else {
            AcxLog.logWithThread(TAG,
                    "[rawdata,upload,arrival] schedule repeating upload, already in progress.");
        }
    }

    public void cancelRepeatingUpload() {
        if (null != this.repeatingRequest) {
            AcxLog.logWithThread(TAG, "[rawdata,upload,arrival] cancel repeating upload.");
            this.cancelAlarm();
        } else {
            AcxLog.logWithThread(TAG,
                    "[rawdata,upload,arrival] cancel repeating upload, already not running.");
        }
    }

    private void setRepeatingAlarm() {
        AcxLog.logWithThread(TAG, "[rawdata][arrival] set alarm for repeating upload.");
        // ELAPSED_REALTIME_WAKEUP means the start time must be on the
        // SystemClock.elapsedRealtime() scale, the same scale used when checking the end time
        // below.
        this.alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                this.repeatingRequest.getStartTime(), this.repeatingRequest.getInterval(),
                this.alarmIntent);
    }

    private void cancelAlarm() {
        AcxLog.logWithThread(TAG, "[rawdata,upload,arrival] cancel alarm for repeating upload.");
        this.alarmManager.cancel(this.alarmIntent);
        this.repeatingRequest = null;
    }

    public void runRepeatingUpload() {
        if (null != this.repeatingRequest) {
            AcxLog.logWithThread(TAG,
                    "[rawdata,upload,arrival] run repeating upload task, upload raw data.");
            // These arguments line up with upload()'s isBackendTriggered and isRetryOn parameters
            // in that order.
            this.upload(this.repeatingRequest.getCallerType(), this.repeatingRequest.isAllowCache(),
                    this.repeatingRequest.isForceRefresh(), null);

            // compute when the next alarm should occur.
            long nextTimeInMillis = SystemClock.elapsedRealtime() + this.repeatingRequest.getInterval();

            // end the alarm, if the next one happens to be after the end time.
            if (this.repeatingRequest.getEndTime() < nextTimeInMillis) {
                AcxLog.logWithThread(TAG, "[rawdata,upload,arrival] time to finish the alarm for repeating upload.");
                this.cancelAlarm();
            }
        } else {
            AcxLog.logWithThread(TAG,
                    "[rawdata,upload,arrival] run repeating upload task, has no request, ignore.");
        }
    }

    /*
     * Methods run on the internal thread.
     */

    private void flushBuffer() {
        this.buffer.flush();
    }

    /*
     * Thread-safe getters.
     */

    public synchronized long getLastAttemptTime() {
        return this.lastAttemptTimeMillis;
    }

    public synchronized long getLastSuccessTime() {
        return this.lastSuccessTimeMillis;
    }

    public synchronized boolean hasUploadFailed() {
        return this.lastUploadFailed;
    }

    public synchronized List<LocationRow> getRawData(int durationInSeconds, boolean isGpsRequired) {

        return this.storage.get(durationInSeconds, isGpsRequired);
    }

    public synchronized void flush() {

        if (null != RawDataManager.instance) {
            this.ensureThreadAlive(null != this.thread.handler
                    && this.thread.handler.sendEmptyMessage(ThreadHandler.MSG_FLUSH));
        }
    }

    public synchronized void resizeCachedData() {

        AcxLog.logWithThread(TAG, "[rawdata] resize cached location data.");

        if (null == RawDataManager.instance) {
            AcxLog.logWithThread(TAG, "[rawdata] manager is closed, abort.");

        } else {
            boolean status = this.thread.sendResize();
            this.ensureThreadAlive(status);
        }
    }

    /*
     * Resize raw data cache.
     */

    private void clearStorage() {

        this.storage.trim();
    }

    private void clearBuffer() {

        this.buffer.clear();
    }

    /*
     * Inner classes.
     */

    /**
     * A private class that hosts the worker thread for the manager.
     */
    static class ManagerThread extends Thread {

        private final RawDataManager manager;

        private ThreadHandler handler;

        private boolean ready = false;

        /*
         * Constructors.
         */

        public ManagerThread(RawDataManager manager) {

            // Set the name of this thread.
            this.setName(ManagerThread.class.getSimpleName());

            this.manager = manager;

            AcxLog.logWithThread(TAG, "[rawdata] thread.construct()");
        }

        public boolean isReady() {

            return this.ready;
        }

        @Override
        public void run() {

            // The handler must be created after Looper.prepare so it binds to this thread's
            // looper.
            Looper.prepare();

            this.handler = new ThreadHandler(this.manager);

            synchronized (RawDataManager.threadLock) {
                AcxLog.logWithThread(TAG, "[rawdata] thread.run()");
                RawDataManager.threadLock.notifyAll();
            }

            AcxLog.logWithThread(TAG, String.format(
                    "[event] thread.run(): starting to loop. (ID=%d name=%s)",
                    super.getId(), super.getName()));

            // ready is set after notifyAll, so a waiting constructor can wake, still see false,
            // and proceed without waiting again.
            this.ready = true;

            Looper.loop();

            // Clean up, unless a restart has already handed the buffer to a new worker.
            synchronized (this.manager) {
                if (this.manager.thread == this) {
                    this.manager.buffer.close();
                }
            }

        }

        public void quitLooper() {

            AcxLog.logWithThread(TAG, "[rawdata] thread.quit()");

            // Without a handler, run() has made no looper to quit.
            if (null != this.handler && null != this.handler.getLooper()) {
                this.handler.getLooper().quit();
            }
        }

        /**
         * Waits while the started worker has not yet made its handler; false if it never will.
         */
        private boolean awaitHandler() {
            synchronized (RawDataManager.threadLock) {
                while (null == this.handler && this.isAlive()) {
                    try {
                        RawDataManager.threadLock.wait(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                return null != this.handler;
            }
        }

        public boolean sendRecord(LocationRecord rawDataRow) {

            boolean status = true;

            if (!this.awaitHandler()) {
                AcxLog.logWithThread(TAG, "[event] WARNING, handler is not constructed.");
                status = false;
            } else {
                // Create the message to be sent.
                Message msg = new Message();
                msg.what = ThreadHandler.MSG_RECORD;
                msg.obj = rawDataRow;

                // Send the message.
                status = this.handler.sendMessage(msg);
            }

            return status;
        }

        public boolean sendUpload(CallerType callerType, boolean isBackendTriggered, boolean isRetryOn,
                                  AcxServiceManager.AcxServerCallback<Void> callback) {

            boolean status = true;

            if (!this.awaitHandler()) {
                AcxLog.logWithThread(TAG, "[event] WARNING, handler is not constructed.");
                status = false;
            } else {
                // Create the message to be sent.
                Message msg = new Message();
                msg.what = ThreadHandler.MSG_UPLOAD;
                UploadMessage uploadMsg = new UploadMessage();
                uploadMsg.callerType = callerType;
                uploadMsg.backendTriggered = isBackendTriggered;
                uploadMsg.retryOn = isRetryOn;
                uploadMsg.callback = callback;
                msg.obj = uploadMsg;

                // Send the message.
                status = this.handler.sendMessage(msg);
            }

            return status;
        }

        public boolean sendResize() {

            boolean status = true;

            if (!this.awaitHandler()) {
                AcxLog.logWithThread(TAG, "[event] WARNING, handler is not constructed.");
                status = false;
            } else {
                // Create the message to be sent.
                Message msg = new Message();
                msg.what = ThreadHandler.MSG_RESIZE;

                // Send the message.
                status = this.handler.sendMessage(msg);
            }

            return status;
        }

    }

    /**
     * A private class to host the thread handler for the manager.
     */
    static class ThreadHandler extends Handler {

        public static final int MSG_RECORD = 1;
        public static final int MSG_UPLOAD = 2;
        public static final int MSG_RESIZE = 3;
        public static final int MSG_FLUSH = 4;
        public static final int MSG_CLEAR = 5;

        private final RawDataManager manager;

        /*
         * Constructors.
         */

        public ThreadHandler(RawDataManager manager) {
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message input) {

            switch (input.what) {
                case ThreadHandler.MSG_RECORD:
                    this.handleRecord(input);
                    break;

                case ThreadHandler.MSG_UPLOAD:
                    this.handleUpload(input);
                    break;

                case ThreadHandler.MSG_RESIZE:
                    this.handleResize(input);
                    break;

                case ThreadHandler.MSG_FLUSH:
                    this.handleFlush(input);
                    break;

                case ThreadHandler.MSG_CLEAR:
                    this.handleClear(input);
                    break;

                default:
                    AcxLog.logWithThread(TAG,
                            "[rawdata] WARNING, RawDataManagerThreadHandler: unknown message.");
                    break;
            }
        }

        private void handleRecord(Message input) {

            LocationRecord rawDataRow = (LocationRecord) input.obj;

            this.manager.writeRow(rawDataRow);
        }

        private void handleUpload(Message input) {

            UploadMessage uploadMsg = (UploadMessage) input.obj;
            CallerType callerType = uploadMsg.callerType;
            boolean isBackendTriggered = uploadMsg.backendTriggered;
            boolean isRetryOn = uploadMsg.retryOn;
            AcxServiceManager.AcxServerCallback<Void> callback = uploadMsg.callback;

            this.manager.uploadIfIntervalElapsed(callerType, isBackendTriggered, isRetryOn, callback);
        }

        private void handleResize(Message input) {

            this.manager.clearStorage();
        }

        private void handleFlush(Message input) {

            this.manager.flushBuffer();
        }

        private void handleClear(Message input) {

            this.manager.clearBuffer();
        }
    }

    /**
     * A private class to host upload message supported by this manager.
     */
    static class UploadMessage {
        public CallerType callerType;
        // --- For backend trigger ---
        // Requesting backend trigger.
        public boolean backendTriggered;
        // Retry on connected.
        public boolean retryOn;
        // Optional result callback, may be null.
        public AcxServiceManager.AcxServerCallback<Void> callback;

        private UploadMessage() {
        }
    }

    /**
     * A buffer to store raw data.
     */
    static class Buffer {

        private final RawDataBackupDb database;

        // A list of rows that have not been committed to the database.
        private final List<LocationRecord> rows;

        // Maximum rows per RawData row.
        private final int maxRowsPerDbRow;

        // Maximum RawData rows (in terms of DB row) to return on a peek.
        private final int maxDbRowsPerPeek;

        // Maximum duration that a row can be uncommitted in the list.
        private final long maxBufferTimeMillis;

        // Number of buffered rows in the last database row.
        private int lastRowMaxCount;

        // Time of last flush.
        private long lastFlushTimeMillis;

        // Whether the last peek included the memory rows.
        private boolean peekedMemRows;

        /*
         * Constructors.
         */

        public Buffer(Context context, int maxRawDataRowCountPerDatabaseRow, int maxDatabaseRowCountPerPeek,
                      long maxBufferTimeInMillis) {

            // Initialize the database.
        	this.database = new RawDataBackupDb(context);

            // Allocate the list.
            this.rows = new ArrayList<LocationRecord>();

            // Keep track of the maximum limit.
            this.maxRowsPerDbRow = maxRawDataRowCountPerDatabaseRow;
            this.maxDbRowsPerPeek = maxDatabaseRowCountPerPeek;
            this.maxBufferTimeMillis = maxBufferTimeInMillis;

            // Obtain the number of buffered rows in the last database row.
            this.lastRowMaxCount = this.getLastRowCount();

            // Setup initial flush time.
            this.lastFlushTimeMillis = System.currentTimeMillis();

        }
        
        /**
         * Decides whether the next peek drains everything pending. A peek shorter than the full
         * capacity (rows per DB row times DB rows per peek) is always the last batch. A full peek
         * counts as last only when the first and the first two DB rows hold the same raw count and
         * nothing is buffered in memory.
         */
        public boolean isLastBatch() {
        	// With 100 raw rows per DB row and a peek of N DB rows, a full peek holds 100 * N raw
        	// rows.
        	int maxRowCount = this.maxRowsPerDbRow * this.maxDbRowsPerPeek;
        	int peakRowCount = this.peek().length();
        	boolean result = true;
        	if (peakRowCount != maxRowCount) {
        		AcxLog.logWithThread(
	                    TAG,
	                    String.format(
	                            "[rawdata,upload] isLastBatch: peek()=%d <> maxRowCount=%d => last batch.",
	                            peakRowCount, maxRowCount));
        	} else {
        		// peekRowCountAt(1) and peekRowCountAt(2) are cumulative counts over the first one
        		// and first two DB rows. They are equal only when the second DB row adds nothing.
        		int lastRowCount = this.peekRowCountAt(1);
            	int secondLastRowCount = this.peekRowCountAt(2);
            	int bufferedRawDataCount = this.rows.size();
            	if (lastRowCount == secondLastRowCount && bufferedRawDataCount == 0) {
            		AcxLog.logWithThread(
    	                    TAG,
    	                    String.format(
    	                            "[rawdata,upload] isLastBatch: (peaked=maxrowcount) last=%d second=%d buffer=%d => last batch.",
    	                            lastRowCount,
    	                            secondLastRowCount,
    	                            bufferedRawDataCount));
            	} else {
            		result = false;
            		AcxLog.logWithThread(
    	                    TAG,
    	                    String.format(
    	                            "[rawdata,upload] isLastBatch: (peaked==maxrowcount) last=%d second=%d buffer=%d => not last batch.",
    	                            lastRowCount,
    	                            secondLastRowCount,
    	                            bufferedRawDataCount));
            	}
        	}

        	return result;
        }
        
        private int getLastRowCount() {
			int count = this.database.getRawDataRowCountOfLastRows(1);
        	// A full last DB row is reported as 0 so the next flush inserts a new row rather than
        	// appending past the per-row limit.
        	if (count >= this.maxRowsPerDbRow) {
        		AcxLog.logWithThread(
        				TAG,
        				"[rawdata] getRawDataRowCountOfLastRow(): adjust to 0 to enforce insert row.");
        		count = 0;
        	}
			return count;
		}
        
        private int peekRowCountAt(int nDbRows) {
			return this.database.getRawDataRowCountOfFirstRows(nDbRows);
		}

        /*
         * Enqueue and flush.
         */

        public void enqueue(LocationRecord rawDataRow) {

            AcxLog.logWithThread(TAG, "[rawdata] enqueue: totalDb = " + this.database.getTotalRowCount());
            
            // Append to the list.
            this.rows.add(rawDataRow);

            // lastRowMaxCount raw rows already sit in the last DB row. So with a limit of 100 and
            // 30 already stored, the flush triggers once 70 rows are buffered.
            int nextRowMaxCount = this.maxRowsPerDbRow - this.lastRowMaxCount;

            if (this.rows.size() >= nextRowMaxCount) {

                // If number of elements has reached capacity (or beyond),
                // try to flush the data and clear the vector.
                AcxLog.logWithThread(
                        TAG,
                        String.format("[rawdata] buffer.enqueue(): count=%d (%d), flush.",
                                this.rows.size(), nextRowMaxCount));
                boolean isFlushSuccessful = this.flush();
                if (!isFlushSuccessful) {
                    AcxLog.logWithThread(TAG, "[rawdata] buffer.enqueue(): flush failed, adjust buffer size.");
                    // On a failed flush, the oldest buffered rows are dropped so memory stays
                    // bounded at the space left in the last DB row.
                    while (this.rows.size() > nextRowMaxCount) {
                        this.rows.remove(0);
                        AcxLog.logWithThread(TAG, String.format("[rawdata] buffer.enqueue(): make space, drop first row (%d/%d)", this.rows.size(), nextRowMaxCount));
                    }
                }
            } else {

                // In addition, if it's been awhile since last write, try
                // to flush the data and clear the vector as well.
                long timeDiffInMillis = System.currentTimeMillis() - this.lastFlushTimeMillis;

                // Time-based flush. Rows may wait in memory at most maxBufferTimeMillis (1800000
                // ms, 30 minutes, as constructed) before being written, even when the row limit is
                // not reached.
                if (this.maxBufferTimeMillis < timeDiffInMillis) {
                    AcxLog.logWithThread(
                            TAG,
                            String.format(
                                    "[rawdata] buffer.enqueue(): count=%d, time=%ds (%ds), flush.",
                                    this.rows.size(),
                                    timeDiffInMillis / 1000,
                                    this.maxBufferTimeMillis / 1000));
                    this.flush();
                } else {
                    AcxLog.logWithThread(TAG, String.format(
                            "[rawdata] buffer.enqueue(): count=%d (%d) time=%ds (%ds)",
                            this.rows.size(), nextRowMaxCount, timeDiffInMillis / 1000,
                            this.maxBufferTimeMillis / 1000));
                }
            }
        }

        public boolean flush() {

            boolean status = true;

            // Before flushing the data, check storage capacity and clear
            // appropriately if necessary.
            this.ensureFreeSpace();

            // Refresh lastRowMaxCount.
            this.lastRowMaxCount = getLastRowCount();

            // Some variable to keep track of the number of buffered rows.
            int countFlushedRows = this.rows.size();

            // First flush the list of buffered RawData rows to the database.
            if (this.lastRowMaxCount == 0) {

                long rowId = this.database.insertRows(rows);

                AcxLog.logWithThread(TAG, String.format(
                        "[rawdata] buffer.flushToDatabase(): inserted rowId=%d", rowId));
                // A negative row id from the insert is treated as a failed write, so the buffered
                // rows are kept.
                if (rowId < 0) {
                    countFlushedRows = 0;
                }

            } else {

                long countUpdatedRows = this.database.appendToLastRow(rows);

                AcxLog.logWithThread(TAG, String.format(
                        "[rawdata] buffer.flushToDatabase(): updated #rows=%d.", countUpdatedRows));
                if (countUpdatedRows <= 0) {
                    countFlushedRows = 0;
                }

            }

            // Set the last flush time AFTER writing to the database.
            this.lastFlushTimeMillis = System.currentTimeMillis();

            // Reset the number of buffered rows in the last database row
            // AFTER writing to the database.
            this.lastRowMaxCount = getLastRowCount();

            AcxLog.logWithThread(TAG, String.format(
                    "[rawdata] buffer.flushToDatabase(): flushed %d rows.(flushTime=%d, lastRow=%d)",
                    countFlushedRows, this.lastFlushTimeMillis, this.lastRowMaxCount));

            // Then remove the data from the list if it was successfully saved.
            if (countFlushedRows > 0) {

                AcxLog.logWithThread(TAG,
                        "[rawdata] buffer.flushToDatabase(): successful, clearing buffered data.");
                this.rows.clear();
                status = true;

                // Also prune the database if it reaches the upper limit.
                this.enforceSizeLimit();

            } else {

                AcxLog.logWithThread(TAG,
                        "[rawdata] buffer.flushToDatabase(): failed, keep buffered data.");
                status = false;
            }

            return status;
        }
        
        /**
         * When free storage is under 100000 bytes, the oldest DB row is deleted before writing.
         * Those raw rows are added to the deleted count reported in SDK health.
         */
        private void ensureFreeSpace() {
        	long availableBytes = StorageUtil.getAvailableStorage();
        	AcxLog.logWithThread(TAG, "[rawdata,lifecycle] available bytes " + availableBytes + " B");
        	long byteLimit = 100000;
        	if (availableBytes < byteLimit) {
        		AcxLog.logWithThread(TAG, "[rawdata,lifecycle] below " + byteLimit + " B, try delete.");
        		int deleteRowCount = 1;
        		this.deleteRows(deleteRowCount);
        	} else {
        		AcxLog.logWithThread(TAG, "[rawdata,lifecycle] above " + byteLimit + " B, have enough.");
        	}
        }

        /**
         * Deletes the oldest database rows when the stored raw data count
         * exceeds the limit.
         */
        private void enforceSizeLimit() {
            int rowCount = this.database.getTotalRowCount();
            // This is an upper estimate that treats every DB row as full. For example, 501 DB rows
            // * 100 = 50100 exceeds 50000, which deletes 501 - 500 = 1 row.
            int rawDataRowCount = rowCount * this.maxRowsPerDbRow;

            // Limit on stored raw data rows.
            int maxRawDataRowCount = 50000;

            if (rawDataRowCount > maxRawDataRowCount) {

                AcxLog.logWithThread(TAG,
                        "[rawdata,lifecycle] (hit limit) #row=" + rowCount
                                + " #rawdata=" + rawDataRowCount);

                int maxRowCount = maxRawDataRowCount / this.maxRowsPerDbRow;
                AcxLog.logWithThread(TAG, "[rawdata,lifecycle] before db #row=" + rowCount + ", db size = "
                        + this.database.getDatabaseSize() + " B");
                int deleteRowCount = rowCount - maxRowCount;
                this.deleteRows(deleteRowCount);
            } else {
                AcxLog.logWithThread(TAG,
                        "[rawdata,wifionly] (under limit) #rawdata=" + rawDataRowCount
                                + ", db size = " + this.database.getDatabaseSize() + " B");
            }

        }
        
        private void deleteRows(int deleteRowCount) {
        	// The count is taken before deletion, because the rows are gone afterwards.
        	int deletedRawDataRowCount = this.database.getRawDataRowCountOfFirstNRows(deleteRowCount);
        	AcxLog.logWithThread(TAG, "[rawdata,lifecycle] try to delete " + deleteRowCount + " db rows.");
        	AcxLog.logWithThread(TAG, "[rawdata,lifecycle] delete " + deletedRawDataRowCount + " rawdata rows.");
        	database.deleteFirstRows(deleteRowCount);
        	AcxLog.logWithThread(TAG, "[rawdata,lifeycycle] after db #row="
        			+ this.database.getTotalRowCount()
        			+ ", db size = " + this.database.getDatabaseSize() + " B");
        	PreferenceStore storage = PreferenceStore.getInstance();
        	int deletedCount = storage.getInt("deleted_rawdata_count", 0);
        	// This accumulates until resetSdkHealth zeroes it after a successful SDK health
        	// upload.
        	storage.setInt("deleted_rawdata_count", deletedCount + deletedRawDataRowCount);
        	AcxLog.logWithThread(TAG, "[rawdata,lifecycle] delete count (before) = " + deletedCount);
        	int afterCount = storage.getInt("deleted_rawdata_count", 0);
        	AcxLog.logWithThread(TAG, "[rawdata,lifecycle] delete count (after) = " + afterCount);
        }

        /*
         * Pop the buffer.
         */

        /**
         *  Utility method to obtain a peek content of this buffer, rather a dequeue.
         *  @return A <code>JSONArray</code> containing the raw data of the first database rows,
         *  plus the buffered rows if the database rows do not fill the peek.
         */
        public JSONArray peek() {

            // Get the first nRows from database.
            JSONArray jArr = this.database.getFirstRowsJsonArray(this.maxDbRowsPerPeek);
            int countDbRows = jArr.length();

            int countMemRows = 0;
            // Memory rows are appended only when the DB rows do not fill a whole peek. This keeps
            // upload order oldest first.
            this.peekedMemRows = jArr.length() < this.maxRowsPerDbRow * this.maxDbRowsPerPeek;
            if (this.peekedMemRows) {
                countMemRows = this.rows.size();
                for (LocationRecord rawDataRow : this.rows) {
                    try {
                        jArr.put(rawDataRow.toJson());
                    } catch (JSONException e) {
                        AcxLog.logWithThread(TAG,
                                "[rawdata] buffer.peek(): error in serializing raw data to JSON.");
                    }
                }
            }

            AcxLog.logWithThread(
                    TAG,
                    String.format("[rawdata] buffer.peek(): #rows=%d (db=%d mem=%d).", jArr.length(),
                            countDbRows, countMemRows));

            return jArr;
        }
        
        public int getJsonErrorCount() {
        	int count = this.database.getJsonErrorCount();
        	AcxLog.logWithThread(TAG, String.format(
                    "[rawdata] buffer.getJsonErrorCountOnLastPeek() #errors=%d", count));
        	return count;
        }

        public void deletePeekRows() {

            int countDbRows = this.database.deleteFirstRows(this.maxDbRowsPerPeek);

            int countMemRows = 0;

            // The last DB row may have been deleted, so the append target is recomputed.
            this.lastRowMaxCount = this.getLastRowCount();

            // When the peek also included the memory rows, those are cleared as well.
            if (this.peekedMemRows) {
                countMemRows = this.rows.size();
                this.rows.clear();
            }

            AcxLog.logWithThread(
                    TAG,
                    String.format("[rawdata] buffer.deletePeekRows(): #rows=%d (db=%d mem=%d).",
                            countDbRows + countMemRows,
                            countDbRows, countMemRows));
        }

        /*
         * Clear and close.
         */

        /**
         * Clear the memory buffer and the database.
         */
        public void clear() {

            AcxLog.logWithThread(TAG, "[rawdata] buffer.clear(): clear all buffered data.");

            // Deletes through two separate calls, deleteEveryRow and deleteAllRows.
            this.database.deleteEveryRow();
            this.rows.clear();
            // Recomputed after deleting everything so the next flush inserts a new DB row.
            this.lastRowMaxCount = this.getLastRowCount();
            this.lastFlushTimeMillis = System.currentTimeMillis();

            // To manage the storage usage, remove all rows from the
            // table.
            this.database.deleteAllRows();
        }

        /**
         * Close the internal database.
         */
        public void close() {

            AcxLog.logWithThread(TAG, "[rawdata] buffer.close(): clear and close db.");

            this.clear();
            this.database.close();
        }
    }
    
}
