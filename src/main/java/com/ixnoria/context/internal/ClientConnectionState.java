/*
 * Keeps one shared connectivity reading and turns it into a numeric client state, which it writes
 * to UserStayFlags.clientState. The constructor gets the system ConnectivityManager and runs
 * updateState(true) once, so the first reading gives code 5 when no network is connected. Later
 * callers pass their own default.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ClientConnectionState {

    private static ClientConnectionState instance;

    private ConnectivityManager connectivityManager;

    private NetworkInfo wifiInfo;

    private NetworkInfo mobileInfo;

    private NetworkInfo wimaxInfo;

    private String tag = "ALConnectivity";

    private ClientConnectionState(final Context cxt) {
        connectivityManager = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);

        updateState(true);
    }

    /**
     * The first call creates the instance with the given context. Later calls ignore their
     * argument and return the same object.
     */
    public static ClientConnectionState getInstance(final Context cxt) {

        if (instance == null) {
            instance = new ClientConnectionState(cxt);
        }
        return instance;
    }

    /**
     * Wifi is checked before mobile, and mobile before WiMAX, so with wifi and mobile both
     * connected the state becomes 7. With none connected, true gives 5 and false gives 4. While
     * the state is 4, this method leaves it unchanged, though the three readings are still
     * refreshed.
     */
    public void updateState(boolean defaultNoConnection) {
        wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        wimaxInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

        // client states: 4 no connection, 5 info not available, 6 mobile, 7 wifi, 8 wimax
        if (UserStayFlags.clientState != 4) {
            if (wifiInfo != null && wifiInfo.isConnected()) {
                UserStayFlags.clientState = 7;
            } else if (mobileInfo != null && mobileInfo.isConnected()) {
                UserStayFlags.clientState = 6;
            } else if (wimaxInfo != null && wimaxInfo.isConnected()) {
                UserStayFlags.clientState = 8;
            } else {
                if(defaultNoConnection)
                    UserStayFlags.clientState = 5;
                else
                    UserStayFlags.clientState = 4;
            }
        }

        AcxLog.logInfo(tag, "client state = " + UserStayFlags.clientState);
    }
}
