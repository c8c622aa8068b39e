package com.ixnoria.context.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixnoria.context.api.AcxIntents;
import com.ixnoria.context.api.model.AcxUserStay;

/**
 * This class sends intents that other components can subscribe.
 *
 */

public class IntentSender {

    static final String logTag = IntentSender.class.getSimpleName();

    /**
     * init only creates the instance on its first call; until then getInstance returns null.
     */
    private static IntentSender instance = null;

    /**
     * Initialize IntentSender
     *
     * @param context application context
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new IntentSender(context);
        }
    }

    /**
     * Get instance
     *
     * @return IntentSender instance
     */
    public static IntentSender getInstance() {
        return instance;
    }

    private Context context = null;
    private long lastRecommendedCheckTime = 0;
    private long lastSettingsCheckTime = 0;
    private long lastLocationPermissionIntentTime = 0;


    private IntentSender(Context context) {
        this.context = context;
        
        //read from PREF
        PreferenceStore settings = PreferenceStore.getInstance();
        // Only the location-permission timestamp is kept in preferences; the other two throttles
        // start at 0 in each process.
        this.lastLocationPermissionIntentTime = settings.getLong("last_location_permission_not_granted_intent_send_time", 0L);
    }

    /**
     * Sends intent on potential user stay initialization with given location
     *
     * @param latitude latitude of the location
     * @param longitude longitude of the location
     */
    public void sendPotentialUserStayStart(double latitude, double longitude) {

        Intent intent = new Intent(AcxIntents.ACTION_POTENTIAL_USERSTAY);
        intent.putExtra(AcxIntents.EXTRA_POTENTIAL_USERSTAY_EVENT_TYPE, AcxIntents.EXTRA_POTENTIAL_USERSTAY_EVENT_TYPE_ARRIVAL);
        context.sendBroadcast(intent);
    }


    /**
     * Sends intent on potential user stay finalization with given location
     *
     * @param latitude latitude of the location
     * @param longitude longitude of the location
     */
    public void sendPotentialUserStayEnd(double latitude, double longitude) {

        Intent intent = new Intent(AcxIntents.ACTION_POTENTIAL_USERSTAY);
        intent.putExtra(AcxIntents.EXTRA_POTENTIAL_USERSTAY_EVENT_TYPE, AcxIntents.EXTRA_POTENTIAL_USERSTAY_EVENT_TYPE_DEPARTURE);
        context.sendBroadcast(intent);
    }


    /**
     * Sends intent of user stay without place information
     *
     * @param userStay the user stay
     */
    public void sendUserStay(AcxUserStay userStay) {

        Intent intent = new Intent(AcxIntents.ACTION_USERSTAY);
        int eventType = AcxIntents.EXTRA_USERSTAY_EVENT_TYPE_UPDATE;
        intent.putExtra(AcxIntents.EXTRA_USERSTAY_EVENT_TYPE, eventType);
        context.sendBroadcast(intent);
    }


    /**
     * Sends intent on system settings check.
     */
    public void sendSystemSettingsCheck() {

        // reject sending if already sent within 1 day
        if (System.currentTimeMillis() - lastSettingsCheckTime < 1000L * 24 * 60 * 60) {
            AcxLog.logWithThread(logTag, "[intent] sent within a day, cancel.");
            return;
        }

        // The time is recorded before sending, so a failed broadcast still blocks resends for a
        // day.
        lastSettingsCheckTime = System.currentTimeMillis();
        
        Intent intent = this.buildSystemSettingsIntent();
        context.sendBroadcast(intent);
    }

    private Intent buildSystemSettingsIntent() {

        // Uses the same action as the recommended-settings intent; receivers tell them apart by
        // the extra value (0/1 here, 2/3 there).
        Intent intent = new Intent(AcxIntents.ACTION_CHECK_SYSTEM_SETTINGS);

        // the extra value depends on the Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(AcxIntents.EXTRA_RECOMMENDED_SYSTEM_SETTINGS, AcxIntents.EXTRA_RECOMMENDED_SYSTEM_SETTINGS_ENABLE_HIGH_ACCURACY);
        } else {
            intent.putExtra(AcxIntents.EXTRA_RECOMMENDED_SYSTEM_SETTINGS, AcxIntents.EXTRA_RECOMMENDED_SYSTEM_SETTINGS_ENABLE_GPS_AND_NETWORK);
        }

        return intent;
    }


    /**
     * Sends intent on system default settings recommend check. 
     */
    public void sendRecommendedSettingsCheck() {

        // reject sending if send recommended setting intent within 1 day
        if (System.currentTimeMillis() - lastRecommendedCheckTime < 1000L * 24 * 60 * 60) {
            AcxLog.logWithThread(logTag, "[intent] sent within a day, cancel.");
            return;
        }

        lastRecommendedCheckTime = System.currentTimeMillis();
        
        Intent intent = this.buildRecommendedSettingsIntent();
        context.sendBroadcast(intent);
    }

    private Intent buildRecommendedSettingsIntent() {

        Intent intent = new Intent(AcxIntents.ACTION_CHECK_SYSTEM_SETTINGS);

        // the extra value depends on the Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(AcxIntents.EXTRA_RECOMMENDED_SYSTEM_SETTINGS, AcxIntents.EXTRA_RECOMMENDED_SYSTEM_SETTINGS_ENABLE_SCANNING_ALWAYS_AVAILABLE);
        } else {
            intent.putExtra(AcxIntents.EXTRA_RECOMMENDED_SYSTEM_SETTINGS, AcxIntents.EXTRA_RECOMMENDED_SYSTEM_SETTINGS_ENABLE_WIFI);
        }

        return intent;
    }


    /**
     * Sends intent on location permission not granted.
     */
    public void sendLocationPermissionNotGranted() {

        // reject sending if already sent within 1 day
        if (System.currentTimeMillis() - lastLocationPermissionIntentTime < 1000L * 24 * 60 * 60) {
            AcxLog.logWithThread(logTag, "[intent] location permission not granted intent sent within a day, cancel.");
            return;
        }

        // Saved to preferences so the one-day throttle also holds across restarts.
        lastLocationPermissionIntentTime = System.currentTimeMillis();

        //write to pref
        PreferenceStore settings = PreferenceStore.getInstance();
        settings.setLong("last_location_permission_not_granted_intent_send_time", lastLocationPermissionIntentTime);
        
        Intent intent = new Intent(AcxIntents.ACTION_LOCATION_PERMISSION_NOT_GRANTED);
        context.sendBroadcast(intent);
    }




}
