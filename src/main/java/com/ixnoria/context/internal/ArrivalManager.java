package com.ixnoria.context.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.ixnoria.context.api.AcxLocationManager;
import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.AcxUserStayManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.internal.AcxUserStayInternal;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * Tracks arrival, departure and user stay events and notifies the registered
 * listeners and callbacks.
 */
public class ArrivalManager implements Observer {

    /**
     * Drives the arrival/departure/user-stay state machine from PLACE events and reconciles it
     * with the server's last user stay.
     */
    private static final String TAG = ArrivalManager.class.getSimpleName();
    private static ArrivalManager instance = null;

    // ArrivalManager attributes
    private final Context appContext;
    private UserAccountManager accountProvider;
    /**
     * Static, so the repeated-arrival count is shared across instances; reset whenever the arrival
     * state is reset.
     */
    private static int arrivalCount = 0;

    /**
     * Guards the state transitions in onInternalUpdate and updateUserStay so a server response
     * cannot interleave with a local event.
     */
    private final Lock stayLock = new ReentrantLock();

    // the wildcard pattern for regular expression matching of Place name and address
    private final String wildcardPattern = ".*";
    /**
     * Both default to ".*", which matches every name and category, so callbacks are sent unless
     * narrowed.
     */
    private String namePattern = wildcardPattern;
    private String addressPattern = wildcardPattern;

    // stayListener is notified about arrivals, departures and user stay updates
    private StayListener stayListener = null;
    private LocationChangeListener gcjListener = null;
    // userStayCallback listens to a definite userStay event
    private AcxUserStayManager.AcxUserStayCallback userStayCallback = null;
    // potentialStayCallback listens to potentialUserStay events.
    private AcxLocationManager.AcxPotentialUserStayCallback potentialStayCallback = null;

    /**
     * Internal state used by the arrival manager.
     */
    enum ArrivalState {
        UNKNOWN,               // no pending actions, default state
        ARRIVAL_SYNCING,       // arrival detected, waiting for server response
        DEPARTURE_SYNCING,     // departure detected, waiting for server response
        ARRIVAL_DETECTED,      // arrival state is stable
        DEPARTURE_DETECTED,    // departure state is stable
    }

    private volatile ArrivalState arrivalState = ArrivalState.UNKNOWN;

    /**
     * Last state for which arrival or departure callbacks were notified.
     */
    private ArrivalState lastStableState = ArrivalState.UNKNOWN;

    /**
     * Flag to avoid sending arrival more than once.
     */
    private volatile boolean arrivalTriggered = false;

    /**
     * Flag to avoid sending departure more than once.
     */
    private volatile boolean departureTriggered = false;

    /**
     * Last userstay information.
     */
    private volatile StayRecord lastKnownStay = null;

    /**
     * Indicate if we are getting last userstay from endpoints.
     */
    private Boolean gettingLastStay = false;

    /**
     * Retry get user stay times.
     * We only retry to get the user stay for 3 times.
     */
    private int getLastStayRetries = 0;

    /**
     * A handler used to run the get user stay after upload.
     */
    private Handler handler = new Handler();

    /**
     * When the raw data upload started upon arrival, it stops after a
     * timeout of 10 minutes.
     */
    private final long stopTimeoutMs = 10 * 60 * 1000;

    /**
     * The next upload interval after the raw data upload started.
     * Used to decide whether to schedule get user stay after this upload.
     */
    private final long nextUploadIntervalMs = 3 * 60 * 1000;

    /**
     * The arrival detection start time when starting upload upon arrival.
     */
    private long arrivalStartTime = -1;


    /**
     * Receives the raw data upload result and schedules fetching the last user stay.
     */
    private BroadcastReceiver uploadSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without extras or a "result" extra throws here.
            String result = intent.getExtras().getString("result");
            // Every upload broadcast restarts the retry budget of three fetches.
            getLastStayRetries = 0;
            if (result.equals("upload")) {
                AcxLog.logWithThread(TAG, "[rawdata][arrival] upload and trigger success, get last stays.");
                scheduleGetLastStay(60L * 1000);
            } else {
                AcxLog.logWithThread(TAG, "[rawdata][arrival] no need to get last stays.");
            }

            // With a 10-minute window starting at arrival and the next upload 3 minutes away, the
            // receiver unregisters once more than 7 minutes have elapsed since arrival, as no
            // later upload falls inside the window.
            final long arrivalStopTime = arrivalStartTime + stopTimeoutMs;
            final long nextScheduledTime =
                    SystemClock.elapsedRealtime() + nextUploadIntervalMs;
            if (arrivalStopTime < nextScheduledTime) {
                AcxLog.logWithThread(TAG, "[rawdata][arrival] stop getting last stay after upload.");
                unregisterUploadReceiver();
            } else {
                AcxLog.logWithThread(TAG, "[rawdata][arrival] get last stay after next upload.");
            }
        }
    };

    // - Public
    public void setUserStayCallback(AcxUserStayManager.AcxUserStayCallback listener) {
        userStayCallback = listener;
    }

    public void clearUserStayCallback() {
        userStayCallback = null;
    }

    public void setPotentialUserStayCallback(AcxLocationManager.AcxPotentialUserStayCallback listener) {
        potentialStayCallback = listener;
    }

    public void clearPotentialUserStayCallback() {
        potentialStayCallback = null;
    }

    // gcj02 location listener
    public void setGcjListener(LocationChangeListener listener) {
        gcjListener = listener;
    }

    public void clearGcjListener() {
        gcjListener = null;
    }

    /**
     * We need to schedule a task of fetching the last user stay after the upload.
     * @param delay delay in milliseconds
     */
    private void scheduleGetLastStay(final long delay) {
        // Only one fetch is scheduled at a time; the flag is cleared when the response or error
        // arrives.
        synchronized (gettingLastStay) {
            if (gettingLastStay == false) {
                gettingLastStay = true;
                AcxLog.logWithThread(TAG, "[rawdata][arrival] schedule get last user stay.");
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Incremented when the fetch runs, so handleGetLastStayError sees attempts
                        // already made.
                        getLastStayRetries++;
                        fetchLastStayAndUpdate();
                    }
                }, delay);
            } else {
                AcxLog.logWithThread(TAG, "[rawdata][arrival] already getting last user stay.");
            }
        }
    }

    /**
     * Returns -1 when the account cannot be read; callers treat a negative id as failure.
     */
    private long getUserId() {
        long userId = -1;
        // get user id
        try {
            userId = accountProvider.getAccount().getUserId();
        } catch (Exception e) {
            AcxLog.logWithThread(TAG, "[account] get user ID error: " + e.getMessage());
        }
        return userId;
    }

    private String getToken() {
        String token = "";
        try {
            token = accountProvider.getAccount().getToken();
        } catch (Exception e) {
            AcxLog.logWithThread(TAG, "[account] get token error: " + e.getMessage());
        }

        return token;
    }

    /**
     * Fetch latest user stay and update userstay update flow.
     */
    private void fetchLastStayAndUpdate() {
        synchronized (gettingLastStay) {
            AcxLog.logWithThread(TAG, "[rawdata][arrival] get last stay and update.");

            final long userId = getUserId();
            final String token = getToken();

            // Aborting clears the flag, so a later fetch can still be scheduled.
            if (userId < 0) {
                AcxLog.logWithThread(TAG, "[rawdata,arrival,account] failed retrieving userId, abort.");
                gettingLastStay = false;
                return;
            }

            AcxServiceManager.AcxServerCallback<AcxUserStayInternal> callback
                    = new AcxServiceManager.AcxServerCallback<AcxUserStayInternal>() {
                @Override
                public void onSuccess(AcxUserStayInternal userStay) {
                    handleUserStay(userStay);
                }

                public void handleUserStay(AcxUserStayInternal userStay) {
                    handleLastUserStay(userStay);
                }
                @Override
                public void onError(AcxError error) {
                    // retry
                    handleGetLastStayError(error.getMessage());
                }
            };

            UserStayClient.getLastUserStay(userId, token, callback);
        }
    }

    /**
     * Handle the last user stay fetching.
     *
     * While syncing a departure, a stay from the same detection as the last known
     * stay is discarded; otherwise the user stay is updated.
     *
     * @param lastUserStay the user stay returned from endpoint
     */
    private void handleLastUserStay(AcxUserStayInternal lastUserStay) {
        // Cleared first so that a fetch can be scheduled again even if the user stay is ignored
        // below.
        gettingLastStay = false;

        if (lastUserStay != null) {
            StayRecord lastStay = StayRecord.fromUserStay(lastUserStay);
            // During a departure a stay starting within 300 seconds of the last known one is the
            // stay being left, not a new one.
            if (arrivalState == ArrivalState.DEPARTURE_SYNCING && lastKnownStay != null) {
                // we are expecting a userstay
                if (!isSameDetection(lastKnownStay, lastStay)) {
                    // a new userstay event.
                    AcxLog.logWithThread(TAG, "[rawdata][arrival] handleGetLastUserStayResponse: a new userstay.");
                    updateUserStay(lastStay, lastUserStay);
                } else {
                    // not a new stay, don't do anything.
                    AcxLog.logWithThread(TAG, "[rawdata][arrival] handleGetLastUserStayResponse: not a new userstay.");
                }
            } else {
                // we don't have the last userstay, or we're not in the right state
                if (lastKnownStay == null) {
                    AcxLog.logWithThread(TAG, "[rawdata][arrival] handleGetLastUserStayResponse: lastKnownUserStay is null.");
                } else {
                    AcxLog.logWithThread(TAG, "[rawdata][arrival] handleGetLastUserStayResponse: not DEPARUTRE_SYCN state.");
                }
                updateUserStay(lastStay, lastUserStay);
            }
        } else {
            // Didn't get a user stay, simply ignore.
            AcxLog.logWithThread(TAG, "[rawdata][arrival] handleGetLastUserStayResponse: lastUserStay is null or empty.");
        }
    }

    /**
     * Handle the get user stay error.
     *
     * We only retry when error is returned.
     *
     * @param message the error message
     */
    private void handleGetLastStayError(String message) {
        AcxLog.logWithThread(TAG, "[rawdata][arrival] getUserStaysByStartTime, error=" + message);
        gettingLastStay = false;

        // retries
        if (getLastStayRetries < 3) {
            AcxLog.logWithThread(TAG, "[rawdata][arrival] retry.");
            scheduleGetLastStay(60L * 1000);
        } else {
            AcxLog.logWithThread(TAG, "[rawdata][arrival] stop retrying.");
        }
    }

    /**
     * Make the actual userstay update in flow, and notify users via callbacks.
     *
     * @param stay the user stay built from upload
     * @param lastUserStay the user stay returned from endpoint
     */
    private void updateUserStay(StayRecord stay, AcxUserStayInternal lastUserStay) {
        // Any server user stay ends POI detection, which stops forcing controller runs.
        UserStayFlags.detectingPoi.set(false);

        stayLock.lock();
        try {
            StringBuilder flows = new StringBuilder();

            boolean includeCallback = false;

            PlaceRecord place = stay.getBestPlace();
            if (place != null) {
                // The category is matched against addressPattern; a null name or category throws
                // in Pattern.matches.
                if (matchesPattern(namePattern, place.getName())
                        && matchesPattern(addressPattern, place.getCategory())) {
                    includeCallback = true;
                }
            }

            if (lastKnownStay == null) {
                flows.append("N");
                if (includeCallback) {
                    // if no previous userstay, this is a new userstay, notify.
                    notifyCallbacks(EventLogger.EventType.U, stay, lastUserStay);
                    flows.append("1");
                }

                // reset the arrival state if the new userstay is near the arrival location
                GeoPoint arrivalPoint = EventLogger.getArrivalLocation();

                if (arrivalPoint != null) {
                    // Coordinates are stored as microdegrees, e.g. 37774900 becomes 37.7749.
                    double latitude = stay.getLatE6() / 1e6;
                    double longitude = stay.getLonE6() / 1e6;

                    float[] dis = new float[5];
                    Location.distanceBetween(
                            arrivalPoint.getLatitude(), arrivalPoint.getLongitude(),
                            latitude, longitude,
                            dis);

                    // A first user stay within 480 metres of where arrival was detected confirms
                    // that arrival, so the state returns to UNKNOWN.
                    if (dis[0] < 480) {
                        resetArrivalState();
                    }
                } else {
                    AcxLog.logError(TAG, "arrival location is null when updating user stay");
                }

            } else {
                flows.append("F");
                boolean sameDetection = isSameDetection(stay, lastKnownStay);
                boolean samePlace = isSamePlace(stay, lastKnownStay);

                // update the internal state
                if (arrivalState == ArrivalState.ARRIVAL_SYNCING) {
                    flows.append("A");
                    if (sameDetection) {
                        resetArrivalState();
                        flows.append("0");
                    } else {
                        arrivalState = ArrivalState.ARRIVAL_DETECTED;
                        flows.append("1");
                    }
                } else if (arrivalState == ArrivalState.DEPARTURE_SYNCING) {
                    flows.append("D");
                    if (sameDetection) {
                        arrivalState = ArrivalState.DEPARTURE_DETECTED;
                        flows.append("0");
                    } else {
                        resetArrivalState();
                        flows.append("1");
                    }
                }

                // Notification is suppressed only when both start time and place match; a
                // same-time stay at a new best place is re-announced.
                if (sameDetection && samePlace) {
                    // same detection at the same place, don't notify.
                } else {
                    // notify only matching stays that start after the last departure.
                    if (includeCallback) {
                        if (isStayAfterLastDeparture(stay)) {
                            notifyCallbacks(EventLogger.EventType.U, stay, lastUserStay);
                        }
                    }
                }
            }

            // store last userstay
            lastKnownStay = stay;
        } finally {
            stayLock.unlock();
        }
    }

    private void resetArrivalState() {
        arrivalState = ArrivalState.UNKNOWN;
        arrivalCount = 0;
    }

    /**
     * Register upload completed broadcast listener.
     */
    private void registerUploadReceiver() {
        AcxLog.logWithThread(TAG, "[rawdata][arrival] register upload completed broadcast receiver.");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(uploadSuccessReceiver,
                new IntentFilter("com.ixnoria.sdk.storage.rawdata.UPLOAD_RAWDATA_SUCCESS"));
    }

    /**
     * Unregister upload completed broadcast listener.
     */
    private void unregisterUploadReceiver() {
        AcxLog.logWithThread(TAG, "[rawdata][arrival] unregister upload success broadcast receiver.");
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(uploadSuccessReceiver);
    }

    /**
     * If arrival detection started, start uploading raw data periodically.
     *
     * The periodic uploading is canceled when departure is detected, or on time out.
     */
    private void startArrivalUpload() {
        // A negative start time means no upload is running; this keeps repeated arrivals from
        // scheduling duplicate uploads.
        if (arrivalStartTime < 0) {
            AcxLog.logWithThread(TAG, "[rawdata][arrival] Start arrival upload.");

            arrivalStartTime = SystemClock.elapsedRealtime();
            // First upload 135 seconds after arrival, then every 3 minutes until 600 seconds, so
            // uploads run at about 2.25, 5.25 and 8.25 minutes.
            long start = SystemClock.elapsedRealtime() + 135000;
            long end = SystemClock.elapsedRealtime() + 600000 ;

            LocationQuery query = new LocationQuery.Builder()
                    .setCallerType(RawDataManager.CallerType.PLACE_ARRIVAL)
                    .setAllowCache()
                    .setForceRefresh()
                    .setStartTime(start)
                    .setInterval(3 * 60 * 1000)
                    .setEndTime(end)
                    .build();

            RawDataManager.getInstance().scheduleRepeatingUpload(query);

            registerUploadReceiver();
        } else {
            AcxLog.logWithThread(TAG, "[rawdata][arrival] Start arrival upload, already started.");
        }
    }

    private void stopArrivalUpload() {
        if (arrivalStartTime >= 0) {
            AcxLog.logWithThread(TAG, "[rawdata][arrival] Stop arrival upload.");
            unregisterUploadReceiver();

            arrivalStartTime = -1;

            // cancel all the tasks
            RawDataManager.getInstance().cancelRepeatingUpload();
        } else {
            AcxLog.logWithThread(TAG, "[rawdata][arrival] Stop arrival upload, already stopped.");
        }
    }

    // --- Observer Methods
    protected void onInternalUpdate(Object data) {
        if (data instanceof ContextEvent) {
            AcxLog.logInfo(TAG, "[internalUpdate] data instanceof ALData");
            ContextEvent payload = (ContextEvent) data;
            boolean triggerArrival = false;
            boolean triggerDeparture = false;
            boolean triggerUserStay = false;

            if (payload.type != ContextType.PLACE){
                AcxLog.logWithThread(TAG, "[internal] internalUpdate: skip, payload.type=" + payload.type.name());
                return;
            }

            // Locked outside the try, but the early return above already happened, so the finally
            // below always pairs with this lock.
            stayLock.lock();

            // action decisions
            if(UserStayFlags.goodPointsCluster.get()){
                triggerArrival = true;
            } else {
                triggerDeparture = true;
            }
            if(UserStayFlags.updateUserStay.get()){
                triggerUserStay = true;
                triggerArrival = false;
                triggerDeparture = false;
            }


            AcxLog.logWithThread(TAG, "[internal] internalUpdate: state=" + arrivalState);
            AcxLog.logWithThread(TAG, String.format("[internal] triggerArrival=%b triggerDeparture=%b triggerUserStay=%b",
                    triggerArrival, triggerDeparture, triggerUserStay));
            AcxLog.logWithThread(TAG, String.format("[internal] onArrivalTriggered=%b onDepartureTriggered=%b",
                    arrivalTriggered, departureTriggered));

            try {
                StringBuilder flows = new StringBuilder();
                // perform update
                if (triggerUserStay){
                    flows.append("U");

                    // reset arrivalCount
                    arrivalCount = 0;
                } else {
                    if (triggerArrival && !triggerDeparture) {
                        flows.append("A");
                        departureTriggered = false;
                        if (arrivalState == ArrivalState.ARRIVAL_DETECTED
                                || arrivalState == ArrivalState.ARRIVAL_SYNCING){
                            // arrival already seen, skip the onArrival event.
                            flows.append("0 [" + arrivalCount + "]");

                            if (arrivalState == ArrivalState.ARRIVAL_DETECTED) {
                                // count repeated arrivals while the arrival state is stable
                                arrivalCount ++;

                                // Three further arrival events while already stable reset the
                                // state, so the fourth can start a fresh arrival.
                                if (arrivalCount >= 3) {
                                    // reset the arrival state after 3 repeated arrivals
                                    resetArrivalState();
                                }
                            }

                        } else {
                            arrivalState = ArrivalState.ARRIVAL_SYNCING;
                            // arrivalTriggered is cleared only by a departure, so a reset after
                            // repeats re-enters syncing without notifying again.
                            if (!arrivalTriggered) {
                                // notify the pending departure before the new arrival
                                if (lastStableState == ArrivalState.ARRIVAL_DETECTED){
                                    notifyCallbacks(EventLogger.EventType.D, null, null);
                                    AcxLog.logInfo(TAG, "arrival: " + triggerArrival +
                                            ", departure: true (match)" + ", stay: " + triggerUserStay);
                                }
                                notifyCallbacks(EventLogger.EventType.A, null, null);

                                lastStableState = ArrivalState.ARRIVAL_DETECTED;
                                arrivalTriggered = true;
                                flows.append("T");
                            }

                            AcxLog.logInfo(TAG, "[rawdata][realtime] ENTER, schedule a raw data upload.");
                            // start upload
                            if (!UserStayFlags.wifiOnly) {
                                startArrivalUpload();
                            } else {
                                AcxLog.logInfo(TAG, "[rawdata,wifionly] skip, no upload on arrival.");
                            }
                        }
                    } else if (triggerDeparture && !triggerArrival) { // only trigger departure when no good cluster
                        flows.append("D");
                        arrivalTriggered = false;

                        // reset arrival count
                        arrivalCount = 0;

                        // stop arrival upload
                        if (!UserStayFlags.wifiOnly) {
                            stopArrivalUpload();
                        }

                        if (arrivalState == ArrivalState.DEPARTURE_DETECTED
                                || arrivalState == ArrivalState.DEPARTURE_SYNCING) {
                            // repetitive departure event
                            flows.append("0");
                            // no need to notify anyone
                        } else {
                            arrivalState = ArrivalState.DEPARTURE_SYNCING;

                            if (!departureTriggered) {
                                notifyCallbacks(EventLogger.EventType.D, null, null);
                                lastStableState = ArrivalState.DEPARTURE_DETECTED;
                                departureTriggered = true;
                                flows.append("T");

                                // Wall-clock milliseconds; compared against stay start times in
                                // seconds in isStayAfterLastDeparture.
                                lastDepartureTime = System.currentTimeMillis();
                            }

                            flows.append("1");
                        }

                    }

                }
            } finally {
                stayLock.unlock();
            }

        } else if (data instanceof Location) {
            AcxLog.logInfo(TAG, "[internalUpdate] data instanceof Location");
            if (gcjListener != null) {
                Location loc = (Location) data;

                Location locationGcj02 = new Location(loc);
                try {
                    double latitude = loc.getLatitude();
                    double longitude = loc.getLongitude();
                    // Diagnostics mode only, and only within the latitude 30–50 and longitude
                    // 105–125 box.
                    if (AcxSettings.enableDiagnostics
                            && latitude < 50 && latitude > 30
                            && longitude < 125 && longitude > 105) {
                        double[] gcjchange = new double[1];
                        double[] gcjchange2 = new double[1];

                        double shiftedLongitude = gcjchange[0];
                        double shiftedLatitude = gcjchange2[0];

                        locationGcj02.setLatitude(shiftedLatitude);
                        locationGcj02.setLongitude(shiftedLongitude);
                        AcxLog.logInfo(TAG, "location shift: " +
                                latitude + "," + longitude + " => " +
                                shiftedLatitude + "," + shiftedLongitude);
                    }
                } catch (Exception e) {
                    AcxLog.logInfo(TAG, e.getMessage());
                } finally {
                    // Always called, passing the unshifted copy when shifting is skipped or
                    // throws.
                    gcjListener.onLocationChanged(loc, locationGcj02);
                }
            }


        }
    }
    
    // --- Helper Methods
    private boolean isSameDetection(StayRecord s1, StayRecord s2) {
        if (s1 == null || s2 == null) {
            return false;
        }

        return isNearbyStay(s1, s2);
    }

    private boolean isSamePlace(StayRecord s1, StayRecord s2) {
        if (s1 == null || s2 == null) {
            return false;
        }

        if (s1.getBestPlace() == null || s2.getBestPlace() == null) {
            return false;
        }

        // Compares ids with ==, which is reference identity if getId returns an object type.
        return (s1.getBestPlace().getId() == s2.getBestPlace().getId());
    }

    private volatile long lastDepartureTime = 0;

    private boolean isStayAfterLastDeparture(StayRecord stay) {
        double startTimeInSec = stay.getStartTime();
        // Stay start times are seconds, so the departure time is divided by 1000; e.g.
        // 1500000000000 ms is 1500000000 s.
        if (startTimeInSec >= (lastDepartureTime / 1000.0)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isNearbyStay(StayRecord s1, StayRecord s2) {
        double diff = Math.abs(s1.getStartTime() - s2.getStartTime());

        // start times less than 300 seconds apart
        return diff < 300;
    }

    private void notifyCallbacks(EventLogger.EventType eventType, StayRecord stay, AcxUserStayInternal serverUserStay){

        GeoPoint point = EventLogger.getArrivalLocation();
        // An arrival point of (0,0) means none is stored; the last location is used then.
        if (Math.abs(point.getLatitude()) < 1e-6 && Math.abs(point.getLongitude()) < 1e-6) {
            point = EventLogger.getLastLocation();
        }

        if (eventType == EventLogger.EventType.A) {
            AcxLog.logWithThread(TAG, "[realtime] arrival.");

            if (stayListener != null) {
                stayListener.onPositionChanged(point.getLatitude(), point.getLongitude());
            }

            if (potentialStayCallback != null) {
                potentialStayCallback.onArrival(point.getLatitude(), point.getLongitude());
            }

            IntentSender.getInstance().sendPotentialUserStayStart(point.getLatitude(), point.getLongitude());

            // logs
            EventLogger.logEvent(System.currentTimeMillis(), EventLogger.EventType.A);

        } else if (eventType == EventLogger.EventType.D) {
            AcxLog.logWithThread(TAG, "[realtime] departure.");

            // Departures report the last known stay's position instead of the arrival point, when
            // one exists.
            if (lastKnownStay != null) {
                point.setLatitude(lastKnownStay.getLatE6() / 1e6);
                point.setLongitude(lastKnownStay.getLonE6() / 1e6);
            }

            if (stayListener != null) {
                stayListener.onFixChanged(point.getLatitude(), point.getLongitude());
            }

            if (potentialStayCallback != null) {
                potentialStayCallback.onDeparture(point.getLatitude(), point.getLongitude());
            }

            IntentSender.getInstance().sendPotentialUserStayEnd(point.getLatitude(), point.getLongitude());

            // logs
            EventLogger.logEvent(System.currentTimeMillis(), EventLogger.EventType.D);
        } else if (eventType == EventLogger.EventType.U) {
            AcxLog.logWithThread(TAG, "[realtime] update userstay.");

            if (stayListener != null) {
                stayListener.onStayUpdated(stay);
            }

            if (userStayCallback != null) {
                // Requires a non-null server stay; the U path is only reached from updateUserStay,
                // which supplies one.
                userStayCallback.onUserStayUpdate(serverUserStay.getStay());
            }

            IntentSender.getInstance().sendUserStay(serverUserStay.getStay());

            // logs
            EventLogger.logUserStayEvent(System.currentTimeMillis(), EventLogger.EventType.U, stay.getId(), stay.getBestPlace().getId());
        }

    }

    private boolean matchesPattern(String pattern, String text) {
        return Pattern.matches(pattern, text);
    }

    // --- Observable Methods
    public ArrivalManager(Context context) {
        this.appContext = context;
        accountProvider = UserAccountManager.getInstance();
    }

    /**
     * Not synchronized; concurrent first calls can create two instances.
     */
    public static void initialize(Context context) {
        if (null == instance) {
            instance = new ArrivalManager(context);
        }
    }

    /**
     * Returns ArrivalManager Instance.
     *
     * @return ArrivalManager instance
     * @throws IllegalStateException if the SDK is not initialized yet
     */
    public static ArrivalManager getInstance() {
        if (null == instance) {
            throw new IllegalStateException("not instantiated.");
        }
        return instance;
    }

    @Override
    public void update(Observable observable, Object data) {
        onInternalUpdate(data);
    }
}
