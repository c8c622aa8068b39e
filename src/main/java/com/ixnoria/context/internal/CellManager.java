/*
 * Keeps one shared snapshot of the serving cell's identity as JSON for the core service.
 * getInstance creates the single instance; its constructor obtains the TelephonyManager only when
 * tracking is enabled and otherwise leaves it null, so refresh then does nothing. Each refresh
 * rebuilds the JSON from the current cell location according to the phone type, while a signal
 * listener, registered only when debug logging is on, writes the latest strength into the same
 * instance. stop unregisters the listener and clears the instance so the next getInstance builds a
 * new one.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.ixnoria.context.core.AcxCoreService;

import org.json.JSONException;
import org.json.JSONObject;

public class CellManager {

    private static final String TAG = CellManager.class.getSimpleName();

    private AcxCoreService service;
    private TelephonyManager telephonyManager;
    private CellSignalListener signalListener;
    private Context context = null;
    /**
     * Stays null until the first refresh with a TelephonyManager; afterwards each refresh replaces
     * it with a new object, which stays empty when the phone is neither GSM nor CDMA or, for GSM,
     * when location permission is missing.
     */
    private JSONObject cellInfo = null;
    /**
     * Cell fields keep their last values when a refresh gets no cell location, so the JSON then
     * repeats the previous cell, or zeros before any read.
     */
    private int cellId = 0;
    private int locationAreaCode = 0;
    /**
     * Written only by CellSignalListener; it stays 0 when the listener was not registered.
     */
    private int signalStrength = 0;

    //CDMA related information
    private int baseStationId = 0;
    private int networkId = 0;
    private int systemId = 0;
    private double latitude;
    private double longitude;

    private static CellManager instance = null;


    public JSONObject getCellInfo() {
        return cellInfo;
    }


    public static boolean isInstanceCreated() {
        return instance != null;
    }

    /**
     * Later calls return the existing instance and ignore their argument.
     */
    public static CellManager getInstance(AcxCoreService service) {

        if (null == instance) {
            instance = new CellManager(service);
        }

        return instance;
    }

    private CellManager(AcxCoreService service) {
        telephonyManager = null;
        signalListener = null;
        context = null;
        cellInfo = null;

        if (!AcxSettings.enableTracking) {
            AcxLog.logInfo(TAG, "Cell scan not enabled yet");
        } else {
            this.service = service;
            context = service.context;
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            signalListener = new CellSignalListener();
            if (AcxSettings.enableDebugLog) {
                // LISTEN_SIGNAL_STRENGTHS makes onSignalStrengthsChanged fire; without it the
                // "strength" field stays 0.
                telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
            AcxLog.logInfo(TAG, "ALCellManager init");
        }
    }


    public void refresh() {
        if (null != telephonyManager) {
            AcxLog.logInfo(TAG, "ALCellManager cell refresh");

            cellInfo = new JSONObject();

            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {

                //check if we have permission to use ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION
                boolean hasPermission = Preconditions.hasLocationPermission(context);

                if(!hasPermission){
                    AcxLog.logInfo(TAG, "[permission] refresh : permission not granted for either ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION");
                }else{
                    AcxLog.logInfo(TAG, "[permission] refresh : permission granted for either ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION");
                    // The cast matches the GSM branch chosen above.
                    GsmCellLocation cellLoc = (GsmCellLocation) telephonyManager.getCellLocation();
                    if (cellLoc != null) {
                        cellId = cellLoc.getCid();
                        locationAreaCode = cellLoc.getLac();
                    }
                    try {
                        // A JSONException here is logged, and cellInfo keeps only the keys put
                        // before the failure.
                        cellInfo.put("cellId", cellId);
                        cellInfo.put("lac", locationAreaCode);
                        cellInfo.put("strength", signalStrength);
                        cellInfo.put("type", "gsm");
                    } catch (JSONException jE) {
                        AcxLog.logError(TAG, "error in ALCellManager.refresh: " + jE.getMessage());
                    }
                }

            } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {

                // Like the GSM path, the cell location is read only with a location permission.
                CdmaCellLocation cellLoc = Preconditions.hasLocationPermission(context)
                        ? (CdmaCellLocation)telephonyManager.getCellLocation() : null;
                // Without permission cellLoc is null, yet the CDMA keys are still written, holding
                // the previous values or the defaults of 0 and 0.0.
                if (cellLoc != null) {
                    baseStationId = cellLoc.getBaseStationId();
                    networkId = cellLoc.getNetworkId();
                    systemId = cellLoc.getSystemId();
                    latitude = cellLoc.getBaseStationLatitude();
                    longitude = cellLoc.getBaseStationLongitude();
                }
                try {
                    cellInfo.put("baseStationId", baseStationId);
                    cellInfo.put("networkId", networkId);
                    cellInfo.put("systemId", systemId);
                    cellInfo.put("latitude", latitude);
                    cellInfo.put("longitude", longitude);
                    cellInfo.put("type", "cdma");
                } catch (JSONException jE) {
                    AcxLog.logError(TAG, "error in ALCellManager.refresh: " + jE.getMessage());
                }

            }

        }
    }


    public void stop() {
        telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        // Clearing instance makes isInstanceCreated return false and lets getInstance build a
        // fresh manager.
        instance = null;
    }


    /**
     * Being static, the listener reaches the manager only through the instance field, so it writes
     * into whichever manager is current.
     */
    static class CellSignalListener extends PhoneStateListener {
        private CellSignalListener() {
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength ssInfo) {
            // Units differ by phone type: CDMA stores the dBm value, GSM the value from
            // getGsmSignalStrength.
            if (instance.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                instance.signalStrength = ssInfo.getCdmaDbm();
            } else if (instance.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                instance.signalStrength = ssInfo.getGsmSignalStrength();
            }
        }
    }
}
