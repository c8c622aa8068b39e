/*
 * Singleton around Android's WifiManager. It exposes wifi state, locks, connection info and the
 * last scan results. It rate-limits scan requests, and it registers a receiver that records when
 * results arrive and notifies the core service. The first getInstance call fixes the context and
 * core service; later calls return the same instance and use their arguments only for the null
 * check on context. The receiver writes lastScanTime and requestScan reads it, so a request that
 * comes soon after a delivered result is skipped.
 */
package com.ixnoria.context.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixnoria.context.core.AcxCoreService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class WifiScanManager {

    final static String TAG = WifiScanManager.class.getSimpleName();
    /**
     * Used only by the receiver to report arriving scan results.
     */
    private AcxCoreService coreService = null;

    private static WifiScanManager instance = null;

    private final Context context;
    private final WifiManager wifiManager;
    private final ScanReceiver scanReceiver;
    /**
     * Stays 0 until the first broadcast, so the first requestScan sees a huge gap and always
     * issues a scan.
     */
    private long lastScanTime;

    private WifiScanManager(Context context, AcxCoreService core) {
        this.context = context;
        this.coreService = core;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.scanReceiver = new ScanReceiver();

        // These checks run only when Java assertions are enabled.
        assert(this.context != null):
            "context must not be null";
        assert(this.wifiManager != null):
            "WifiManager must not be null.";
        assert(this.scanReceiver != null):
            "ScanReceiver must not be null.";

        // The receiver is active as soon as the instance exists, before any scan is requested.
        registerScanReceiver();
    }

    public static WifiScanManager getInstance(Context context, AcxCoreService coreService) {
    	
        // Checked on every call, even when the instance already exists.
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }

        if (instance == null) {
            instance = new WifiScanManager(context, coreService);
        }

        return instance;
    }

    /**
     * Registers the scan receiver for the scan results intent.
     */
    private void registerScanReceiver() {
        context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public WifiManager.WifiLock createWifiLock(int type, String name) {
        return wifiManager.createWifiLock(type, name);
    }

    @SuppressWarnings("deprecation")
    public List<ScanResult> getLastScanResults() {

        List<ScanResult> scanResultList = null;
        // Without coarse or fine location permission, the list is left null.
        if (Preconditions.hasLocationPermission(context)) {
        	
        	FileLogger.logInfo(TAG,"[permission] getLastWifiScanResultList : permission granted for either ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION");
        	scanResultList = wifiManager.getScanResults();
        	
        } else {
        	
        	FileLogger.logInfo(TAG,"[permission] getLastWifiScanResultList : permission not granted for either ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION");
        	
        }
        
        // Callers always get a non-null list, which is empty when permission is missing or the
        // platform returns null.
        if (scanResultList == null) {
            scanResultList = new ArrayList<ScanResult>();
        }

        return scanResultList;
    }

    @SuppressWarnings("deprecation")
    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * Attempts to request WifiManager for the WiFi scan if the last
     * information is too stale.
     */
    public void requestScan(boolean force, boolean connectedToStableAP) {

        // Math.abs keeps the gap positive if the clock moves backwards.
        long deltaTime = Math.abs(System.currentTimeMillis() - this.lastScanTime);

        long ttl;
        // For example, a result 2 minutes old skips the scan when connected to a stable AP (limit
        // 300000 ms), but a new scan is issued when not connected (limit 30000 ms).
        if (connectedToStableAP) {
        	// set longer time if connected to stable AP
            ttl = TimeUnit.MINUTES.toMillis(5);
        } else {
            ttl = TimeUnit.SECONDS.toMillis(30);
        }
        FileLogger.logInfo(TAG, String.format("[wifi_scan] (request) limit=%d ", ttl));

        if (!force && deltaTime < ttl) {
            // The number logged is the elapsed time, not the limit.
            FileLogger.logInfo(TAG, String.format(
                    "[wifi_scan] (request) received last scan less than %d milliseconds ago, abort scan.",
                    deltaTime));
        } else {
        	FileLogger.logInfo(TAG, "[wifi_scan] (request) scan issued.");
            // Results arrive later through ScanReceiver, which updates lastScanTime.
            wifiManager.startScan();
        }
    }

    /**
     * A non-static inner class, so it can update the outer instance's lastScanTime.
     */
    class ScanReceiver extends BroadcastReceiver {

        private ScanReceiver() {
        }

        /**
         * Records the scan time and notifies the core service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Records when the broadcast is received, so the rate limit counts from delivery
            // rather than from the request.
            lastScanTime = System.currentTimeMillis();

            // log intent
            FileLogger.logInfo(TAG,
                    "[wifi_scan] (received_scan) scan, intent:" + intent.toString());

            coreService.onWifiScanResults();
        }

    }
}
