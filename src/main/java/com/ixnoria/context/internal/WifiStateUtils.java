package com.ixnoria.context.internal;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public final class WifiStateUtils {

    /**
     * Separate cache from WifiUtils; filled from the first context passed in.
     */
    private static WifiManager wifiManager;

    public static enum WifiState {
        DISABLED,
        DISABLING,
        ENABLED,
        ENABLING,
        UNKNOWN
    }

    private static WifiManager getWifiManager(Context context) {
        assert context != null : "context must not be null.";
        if (wifiManager == null) {
            wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    static final String tag = WifiStateUtils.class.getSimpleName();

    // Util class - illegal to instantiate.
    private WifiStateUtils() {
        throw new IllegalStateException("Illegal to instantiate this class.");
    }

    /**
     * Maps WifiManager state ids to WifiState; any id not listed maps to UNKNOWN rather than
     * throwing.
     */
    public static WifiState toWifiState(int wifiStateId) {
        WifiState wifiState;

        switch (wifiStateId) {
            case WifiManager.WIFI_STATE_DISABLING:
                wifiState = WifiState.DISABLING;
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                wifiState = WifiState.DISABLED;
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                wifiState = WifiState.ENABLING;
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                wifiState = WifiState.ENABLED;
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
            default:
                wifiState = WifiState.UNKNOWN;
                break;
        }

        return wifiState;
    }

    /**
     * Returns current Wi-Fi state.
     * 
     * @param context
     *            Application context.
     * @return Current Wi-Fi state.
     */
    public static WifiState getWifiState(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }
        return toWifiState(getWifiManager(context).getWifiState());
    }

    /**
     * Returns the Wi-Fi Connection Information of the current active Wi-Fi
     * connection.
     * 
     * @param context
     *            Application context.
     * @return The Wi-Fi Connection Information of the current active Wi-Fi
     *         connection, which may be null if there is no active Wi-Fi
     *         connection.
     */
    public static WifiInfo getConnectionInfo(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }
        // May return null when there is no active Wi-Fi connection.
        return getWifiManager(context).getConnectionInfo();
    }
}
