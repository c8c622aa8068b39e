/*
 * Holds the static flags, counters and intervals that the user stay logic shares across the
 * process. resetAllFlags clears the transient flags, restores four flags from the default
 * SharedPreferences and loads four scheduling intervals from PreferenceStore. saveFlags writes the
 * same four flags plus the last location back, so those flags survive a restart only if saveFlags
 * runs before the next resetAllFlags. recordAlarmState feeds consecutive on and off counts that
 * shouldRunController turns into a sticky controllerActive decision.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnoria.context.core.AcxCoreService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class containing various flags used in UserStay determination.
 */
public class UserStayFlags {
    private static final String TAG = UserStayFlags.class.getSimpleName();

    public static AtomicBoolean scanActive         = new AtomicBoolean();
    public static AtomicBoolean locationRequested  = new AtomicBoolean();
    public static AtomicBoolean wifiDisabled       = new AtomicBoolean();
    public static AtomicBoolean currentWifiEmpty = new AtomicBoolean();
    public static AtomicBoolean wifiExit = new AtomicBoolean();
    public static AtomicBoolean wifiEntrance = new AtomicBoolean();
    public static AtomicBoolean wifiConnected = new AtomicBoolean();
    public static AtomicBoolean userStayChanged = new AtomicBoolean();

    public static AtomicBoolean networkLocationChanged = new AtomicBoolean();
    public static AtomicBoolean cellIdChanged      = new AtomicBoolean();
    public static AtomicBoolean motionDetected     = new AtomicBoolean();
    public static AtomicBoolean arrivalPending   = new AtomicBoolean();
    public static AtomicBoolean departurePending    = new AtomicBoolean();
    public static AtomicBoolean sensorsEnabled     = new AtomicBoolean();
    public static AtomicBoolean lastStateStable    = new AtomicBoolean();
    public static AtomicBoolean placeChecked       = new AtomicBoolean();
    public static AtomicBoolean vehicleMode        = new AtomicBoolean();
    public static AtomicBoolean detectingPoi       = new AtomicBoolean();

    /**
     * The arrival logic reads these two: updateUserStay overrides everything and means a user stay
     * update, otherwise goodPointsCluster true means arrival and false means departure.
     */
    public static AtomicBoolean goodPointsCluster = new AtomicBoolean();
    public static AtomicBoolean updateUserStay    = new AtomicBoolean();
    public static AtomicBoolean runControllerNow  = new AtomicBoolean();
    public static AtomicBoolean gpsEnabled        = new AtomicBoolean();
    public static AtomicBoolean nearPersonalPlace = new AtomicBoolean();
    public static AtomicBoolean cellDetected      = new AtomicBoolean();
    public static AtomicBoolean stationary        = new AtomicBoolean();
    public static AtomicBoolean moveDetected      = new AtomicBoolean();
    public static AtomicLong deviceUpdateRunInterval = new AtomicLong();
    public static AtomicLong deviceUpdateSuccessInterval = new AtomicLong();
    public static AtomicLong sdkConfigRunInterval = new AtomicLong();
    public static AtomicLong sdkConfigSuccessInterval = new AtomicLong();

    public static String lastProvider             = "";
    public static String unknownLabel = "Unknown";

    /**
     * Plain statics, not atomics; when wifiOnly is true the arrival logic neither starts nor stops
     * the raw data upload.
     */
    public static boolean wifiOnly = false;
    public static boolean debugMode = false;
    public static boolean usePlayServices = false;

    public static int clientState = -1;
    public static int stayCount = 0;
    public static int retryCount = 0;

    public static long detectStartTime = 0;
    public static long lastLocationTime = 0;
    public static long lastSyncTime = 0;

    /**
     * Only one of the two counts is non-zero at a time, since recordAlarmState zeroes the opposite
     * count on each call.
     */
    private static int alarmOnCount = 0;
    private static int alarmOffCount = 0;

    private static boolean controllerActive = false;

    public static boolean autoCheckinEnabled = false;
    public static boolean poiEnabled = false;


    private static int pendingUpdates = 0;
    private static int pendingRetries = 0;

    public static void setUpdateRequested(boolean requested) { locationRequested.set(requested); }
    public static void incrementPendingUpdates() { pendingUpdates ++; }
    public static void incrementPendingRetries() { pendingRetries ++; }

    /**
     * wifiExit, wifiEntrance, updateUserStay and goodPointsCluster are not simply cleared here but
     * reloaded from preferences, with false as the default when no value was saved.
     */
    public static void resetAllFlags(Context context){
        scanActive.set(false);
        detectingPoi.set(false);
        locationRequested.set(false);
        wifiDisabled.set(false);
        currentWifiEmpty.set(false);
        wifiConnected.set(false);
        userStayChanged.set(false);
        networkLocationChanged.set(false);
        motionDetected.set(false);
        arrivalPending.set(false);
        departurePending.set(false);
        sensorsEnabled.set(false);
        cellIdChanged.set(false);
        gpsEnabled.set(false);
        placeChecked.set(false);
        runControllerNow.set(false);
        vehicleMode.set(false);
        lastStateStable.set(false);
        nearPersonalPlace.set(false);
        cellDetected.set(false);
        stationary.set(false);

        lastProvider = "";
        stayCount = 0;

        alarmOnCount = 0;
        alarmOffCount = 0;
        controllerActive = true;
        clientState = -1;

        SharedPreferences flagStore = PreferenceManager.getDefaultSharedPreferences(context);
        wifiExit.set(flagStore.getBoolean("WIFI_EXIT", false));
        wifiEntrance.set(flagStore.getBoolean("WIFI_ENTRANCE", false));

        // This read only feeds the log line; the next statement reads the same key again to set
        // the flag.
        boolean updateUserstayFlag = flagStore.getBoolean("UPDATE_USERSTAY", false);
        AcxLog.logInfo(TAG, "[rawdataretry] resetAllFlags: updateUserStay=" + updateUserstayFlag);
        updateUserStay.set(flagStore.getBoolean("UPDATE_USERSTAY", false));
        goodPointsCluster.set(flagStore.getBoolean("GOOD_POINTS_CLUSTER", false));

        PreferenceStore settings = PreferenceStore.getInstance();
        // The second argument is passed as the default for when no interval has been stored.
        deviceUpdateRunInterval.set(settings.getLong("run_interval_device_update", 3600000));
        deviceUpdateSuccessInterval.set(settings.getLong("success_interval_device_update", 43200000));
        sdkConfigRunInterval.set(settings.getLong("run_interval_sdk_config_update", 3600000));
        sdkConfigSuccessInterval.set(settings.getLong("success_interval_sdk_config_update", 43200000));
        return;
    }

    public static void saveFlags(AcxCoreService core){

        // The value stored under the LAST_ARRIVAL keys comes from getLastLocation, not from the
        // arrival location, and the float cast drops precision from the double coordinates.
        GeoPoint arrivalLocation = EventLogger.getLastLocation();
        SharedPreferences flagStore = PreferenceManager.getDefaultSharedPreferences(core.context);
        // Each value gets its own edit and synchronous commit, so this method does six separate
        // writes.
        flagStore.edit().putFloat("LAST_ARRIVAL_LAT", (float)arrivalLocation.getLatitude()).commit();
        flagStore.edit().putFloat("LAST_ARRIVAL_LNG", (float)arrivalLocation.getLongitude()).commit();
        flagStore.edit().putBoolean("WIFI_EXIT", wifiExit.get()).commit();
        flagStore.edit().putBoolean("WIFI_ENTRANCE", wifiEntrance.get()).commit();
        AcxLog.logInfo(TAG, "[rawdataretry] saveFlags: updateUserStay=" + updateUserStay.get());
        flagStore.edit().putBoolean("UPDATE_USERSTAY", updateUserStay.get()).commit();
        flagStore.edit().putBoolean("GOOD_POINTS_CLUSTER", goodPointsCluster.get()).commit();
        return;
    }

    /**
     * Counts consecutive alarm states; for example on, on, off leaves alarmOnCount 0 and
     * alarmOffCount 1.
     */
    public static void recordAlarmState(boolean state){
        if (state){
            alarmOnCount ++;
            alarmOffCount = 0;
        } else {
            alarmOffCount ++;
            alarmOnCount = 0;
        }
    }

    // Runs the controller unless the core is off and there is a good points cluster;
    // in that case the alarm on/off counts decide.
    public static boolean shouldRunController(){
        // The two threshold checks run before any early return, so controllerActive is updated
        // even when runControllerNow or POI detection decides the result. Both use strict
        // greater-than: with maxRetries at 3, four consecutive on states are needed. Between the
        // thresholds controllerActive keeps its last value.
        long t = System.currentTimeMillis();
        if (alarmOnCount > AcxSettings.maxRetries) {
            controllerActive = true;
        }
        if (alarmOffCount > AcxSettings.maxBatchSize) {
            controllerActive = false;
        }
        if (runControllerNow.get()){
            AcxLog.logInfo(TAG, "RUN_CONTROLLER_RIGHT_AWAY");
            return true;
        }
        // This is compared with currentTimeMillis, so 900000 gives a 15 minute window when
        // detectStartTime is set on the same clock.
        if (detectingPoi.get() && (t-detectStartTime) < 900000L){
            AcxLog.logInfo(TAG, "DETECTING_POI time: " + (t-detectStartTime));
            return true;
        }
        boolean limitStayCount = true;
        LocationProvider.CoreState cState = AcxCoreService.getCoreState();
        // Any core state above OFF lifts the limit, and the method then returns true.
        if (cState.getValue() > LocationProvider.CoreState.OFF.getValue()) {
            limitStayCount = false;
        }
        if (limitStayCount && goodPointsCluster.get()){
            // controllerActive starts false as a static and becomes true only after resetAllFlags
            // or more than maxRetries consecutive on states.
            return controllerActive;
        } else {
            return true;
        }
    }

}
