package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

public final class WifiUtils {

    /**
     * Cached from the first context; shared by every later call.
     */
    private static WifiManager wifiManager;

    private static WifiManager getWifiManager(Context context) {
        assert context != null : "context must not be null.";
        if (wifiManager == null) {
            wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    static final String tag = WifiUtils.class.getSimpleName();

    // Util class - illegal to instantiate.
    private WifiUtils() {
        throw new IllegalStateException("Illegal to instantiate this class.");
    }

    /**
     * Check if scanning is always available, if there is a second radio but it's in scan-only mode.
     * 
     * @param context
     *            Application context.
     * @return Whether scanning is always available.
     */
    @SuppressLint("NewApi")
    public static boolean isScanAlwaysAvailable(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }

        boolean isAlwaysAvailable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WifiManager wm = getWifiManager(context);
            isAlwaysAvailable = wm.isScanAlwaysAvailable();
        }

        return isAlwaysAvailable;
    }

    /**
     * Return whether Wi-Fi is enabled or disabled.
     * 
     * @param context
     *            Application context.
     * @return Whether Wi-Fi is enabled or disabled.
     */
    public static boolean isWifiEnabled(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }
        return getWifiManager(context).isWifiEnabled();
    }

    /**
     * Checks if the Wi-Fi is in disabled state.
     * 
     * @param context
     *            Application context.
     * @return Whether the Wi-Fi is in disabled state.
     */
    public static boolean isWifiDisabled(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }

        boolean disabled = false;

        // Only the exact DISABLED state counts; DISABLING, ENABLING and UNKNOWN all return false.
        WifiManager wm = getWifiManager(context);
        disabled = (wm.getWifiState() != WifiManager.WIFI_STATE_DISABLED) ? false : true;

        return disabled;
    }
}
