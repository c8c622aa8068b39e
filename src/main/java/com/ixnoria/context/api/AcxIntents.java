package com.ixnoria.context.api;

/**
 * Intent actions and extras used to receive callbacks from the Context SDK.
 */
public final class AcxIntents {


    /**
     * Indicates that the location permission has not been granted.
     */
    public static final String ACTION_LOCATION_PERMISSION_NOT_GRANTED = "com.ixnoria.context.intent.action.LOCATION_PERMISSION_NOT_GRANTED";


    /**
     * Recommends that the user checks the system settings.
     * {@link #EXTRA_RECOMMENDED_SYSTEM_SETTINGS} holds one of the EXTRA_RECOMMENDED_SYSTEM_SETTINGS_ENABLE_* values.
     */
    public static final String ACTION_CHECK_SYSTEM_SETTINGS = "com.ixnoria.context.intent.action.CHECK_SYSTEM_SETTINGS";
    /**
     * Key of an int extra on ACTION_CHECK_SYSTEM_SETTINGS whose value is one of the four ENABLE_*
     * constants below.
     */
    public static final String EXTRA_RECOMMENDED_SYSTEM_SETTINGS ="com.ixnoria.context.intent.extra.RECOMMENDED_SYSTEM_SETTINGS";
    /**
     * The ENABLE_* values are distinct ints from 0 to 3, so a receiver can switch on them;
     * changing one breaks receivers compiled against the old value.
     */
    public static final int EXTRA_RECOMMENDED_SYSTEM_SETTINGS_ENABLE_GPS_AND_NETWORK = 0;
    public static final int EXTRA_RECOMMENDED_SYSTEM_SETTINGS_ENABLE_HIGH_ACCURACY = 1;
    public static final int EXTRA_RECOMMENDED_SYSTEM_SETTINGS_ENABLE_WIFI = 2;
    public static final int EXTRA_RECOMMENDED_SYSTEM_SETTINGS_ENABLE_SCANNING_ALWAYS_AVAILABLE = 3;


    /**
     * Indicates that a potential user stay arrival or departure has been detected.
     * {@link #EXTRA_POTENTIAL_USERSTAY_EVENT_TYPE} holds the event type.
     */
    public static final String ACTION_POTENTIAL_USERSTAY = "com.ixnoria.context.intent.action.POTENTIAL_USERSTAY";
    /**
     * Key of an int extra on ACTION_POTENTIAL_USERSTAY, holding ARRIVAL (0) or DEPARTURE (1).
     */
    public static final String EXTRA_POTENTIAL_USERSTAY_EVENT_TYPE = "com.ixnoria.context.intent.extra.POTENTIAL_USERSTAY_EVENT_TYPE";
    public static final int EXTRA_POTENTIAL_USERSTAY_EVENT_TYPE_ARRIVAL = 0;
    public static final int EXTRA_POTENTIAL_USERSTAY_EVENT_TYPE_DEPARTURE = 1;


    /**
     * Indicates that a new user stay has been received.
     */
    public static final String ACTION_USERSTAY = "com.ixnoria.context.intent.action.USERSTAY";
    /**
     * Key of an int extra on ACTION_USERSTAY; UPDATE (0) is the only value defined here.
     */
    public static final String EXTRA_USERSTAY_EVENT_TYPE = "com.ixnoria.context.intent.extra.USERSTAY_EVENT_TYPE";
    public static final int EXTRA_USERSTAY_EVENT_TYPE_UPDATE = 0;

    /**
     * Holds only constants; the throw also stops instantiation through reflection.
     */
    private AcxIntents() {
        throw new UnsupportedOperationException("Cannot instantiate this class.");
    }
}
