package com.ixnoria.context.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;

public final class NetworkUtils {

    /**
     * Cached from the first context passed in; later calls reuse it whatever context they get.
     */
    private static ConnectivityManager connectivityManager;

    private static ConnectivityManager getConnectivityManager(Context context) {
        Preconditions.assertNotNull(context, "context");
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }
    
    static final String tag = NetworkUtils.class.getSimpleName();

    // Util class - illegal to instantiate.
    private NetworkUtils() {
        throw new IllegalStateException("Illegal to instantiate this class.");
    }

    /**
     * Returns if mobile data is enabled.
     * 
     * @return True if mobile data is enabled, false otherwise.
     */
    public static boolean isMobileDataEnabled(Context context) {
        Preconditions.checkNotNull(context, "context");

        boolean isMobileDataEnabled = false;
        try {
            // The method is looked up by reflection on the runtime class, so any failure,
            // including a missing method, falls through to the catch and reports false.
            Class<?> cmClass = Class.forName(getConnectivityManager(context).getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            isMobileDataEnabled = (Boolean)method.invoke(getConnectivityManager(context));
        } catch (Exception e) {
        }
        return isMobileDataEnabled;
    }

    /**
     * Returns if device is connected to network.
     * 
     * @param context
     *            Application context.
     * @return True if connected, False otherwise.
     */
    public static boolean isNetworkConnected(Context context) {
        Preconditions.checkNotNull(context, "context");

        boolean isConnected = false;

        NetworkInfo ni = getConnectivityManager(context).getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            isConnected = true;
        }

        return isConnected;
    }

    /**
     * Returns current active network.
     * 
     * @param context
     *            Application context.
     * @return The network info which could be <code>null</code>.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        Preconditions.checkNotNull(context, "context");

        return getConnectivityManager(context).getActiveNetworkInfo();
    }

    /**
     * Returns current active network type name.
     * 
     * @param context
     *            Application context.
     * @return The type name of the active network, or "N/A" if there is none.
     */
    public static String getActiveNetworkTypeName(Context context) {
        Preconditions.checkNotNull(context, "context");
        String networkType = "N/A";

        NetworkInfo ni = getConnectivityManager(context).getActiveNetworkInfo();
        if (ni != null) {
            networkType = ni.getTypeName();
        }

        return networkType;
    }

    /**
     * True only for a connected active network of Wi-Fi type; a connected mobile network returns
     * false.
     */
    public static boolean isWifiConnected(Context context) {
        Preconditions.checkNotNull(context, "context");

        boolean isConnected = false;

        NetworkInfo ni = getConnectivityManager(context).getActiveNetworkInfo();
        if ((ni != null) && ni.isConnected()) {
            isConnected = (ni.getType() == ConnectivityManager.TYPE_WIFI);
        }

        return isConnected;
    }

    /**
     * Unlike isNetworkConnected, this checks the detailed state and treats an unknown state as
     * connected; no active network gives false.
     */
    public static boolean isDataConnected(Context context) {
        Preconditions.checkNotNull(context, "context");

        boolean isConnected = false;

        NetworkInfo ni = getConnectivityManager(context).getActiveNetworkInfo();
        if ((ni != null)) {
            NetworkInfo.DetailedState state = ni.getDetailedState();
            if (state == null) {
                // No detailed state known, treat as connected.
                FileLogger.logWithThread(tag, "[connection] IP traffic info not available.");
                isConnected = true;
            } else {
                isConnected = (state == NetworkInfo.DetailedState.CONNECTED);
            }
        }
        return isConnected;
    }
}
