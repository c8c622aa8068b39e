package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

public final class LocationSettingsUtils {

    public static final String tag = LocationSettingsUtils.class.getSimpleName();

    /**
     * Returns if Airplane mode is on.
     * 
     * @param context
     *            Application context.
     * @return Whether Airplane mode is on.
     */
    @SuppressLint("NewApi")
    public static boolean isAirplaneModeOn(Context context) {
        Preconditions.checkNotNull(context, "context");

        boolean result = false;
        // API 17 moved the airplane mode setting to Settings.Global; older devices read it from
        // Settings.System. A missing setting defaults to 0, meaning off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            result =
                    0 != Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        } else { // For older device SDK, we will use deprecated implementation.
            result = 0 != Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        }
        return result;
    }

    /**
     * Returns current location mode name.
     * 
     * @param context
     *            Application context.
     * @return Location mode name, "unsupported" if device does not support API 19.
     */
    @SuppressLint("NewApi")
    public static String getLocationModeName(Context context) {
        Preconditions.checkNotNull(context, "context");
        
        String mode = "unsupported";
        // LOCATION_MODE exists only from API 19; older devices report "unsupported". A missing
        // setting reads as -1, which maps to "unsupported" as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int modeId = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE,
                    -1);
            mode = describeLocationMode(modeId);
        }

        return mode;
    }

    @SuppressLint("NewApi")
    private static String describeLocationMode(int locationModeId) {
        String mode = "unsupported";

        // Any value not listed, including -1, maps to "unsupported".
        switch (locationModeId) {
            case -1:
                mode = "unsupported";
                break;
            case Settings.Secure.LOCATION_MODE_OFF:
                mode = "off";
                break;
            case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                mode = "sensors_only";
                break;
            case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                mode = "high_accuracy";
                break;
            case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                mode = "battery_saving";
                break;
            default:
                mode = "unsupported";
        }

        return mode;
    }

    /**
     * Returns whether location services is ready for use.
     * 
     * @param context
     *            Application context.
     * @return Whether location services is ready for use.
     */
    public static boolean isLocationReady(Context context) {
        Preconditions.checkNotNull(context, "context");

        boolean result = false;

        if (WifiUtils.isWifiDisabled(context)) { // Wifi is in disabled state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && WifiUtils.isScanAlwaysAvailable(context)) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = true;
        }

        return result;
    }

	/**
	 * No null check on context or on the location manager, unlike the other helpers here.
	 */
	public static boolean isNetworkProviderEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
}
