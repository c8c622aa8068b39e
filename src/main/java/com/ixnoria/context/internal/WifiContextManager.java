/*
 * Coordinates Wi-Fi sensing as a process-wide singleton. It reads the last scan from
 * WifiScanManager and turns it into a WifiContext: sorted by level, passed through
 * WifiScanUtils.filterLocallyAdministered and stamped with the current time. It then hands that
 * context to a WifiStayDetector, which decides stay entry and exit, and along the way writes the
 * shared UserStayFlags for disabled, empty-scan and connected state. The same detector backs the
 * read-side calls: the GPS trigger check, the stay-BSSID snapshot, the scan JSON and the draining
 * of pending contexts. The two-argument getInstance must run once before the no-argument one
 * returns non-null.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixnoria.context.core.AcxCoreService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WifiContextManager {

    /**
     * Created lazily by the two-argument getInstance and stays null until then.
     */
    private static WifiContextManager instance = null;

    /**
     * Only the first call with a non-null context builds the instance; later calls return it and
     * ignore both arguments. A null context throws even when the instance already exists, while
     * coreService is passed through unchecked.
     */
    public static WifiContextManager getInstance(final Context context,
            		final AcxCoreService coreService) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null.");
        }
        if (null == instance) {
            instance = new WifiContextManager(context, coreService);
        }
        return instance;
    }

    /**
     * Returns null until the two-argument getInstance has run.
     */
    public static WifiContextManager getInstance() {
        return instance;
    }

    private final Context context;
    private final WifiScanManager wifiScanController;
    private final WifiManager.WifiLock wifiLock;
    private final WifiStayDetector stayDetector;
    /**
     * releaseFullLock calls wifiLock.release() only while this flag reads true.
     */
    private boolean isWifiLockHeld;
    private final AcxCoreService coreService;

    private WifiContextManager(final Context context, final AcxCoreService coreService) {
    	
        assert(context != null): "context must not be null";
        this.context = context;
        this.coreService = coreService;
        this.wifiScanController = WifiScanManager.getInstance(this.context,this.coreService);
        this.wifiLock = wifiScanController.createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Cobra");
        this.stayDetector = new WifiStayDetector();
        assert (wifiScanController != null) : "WifiManager must not be null.";
        assert (wifiLock != null) : "WifiFullLock must not be null.";
        assert (stayDetector != null) : "WifiStayManager must not be null.";
        this.isWifiLockHeld = false;

        // With isWifiLockHeld just set to false, this takes the else branch and only logs.
        this.releaseFullLock();
    }

    static final String TAG = WifiContextManager.class.getSimpleName();

    /**
     * Clears the flag before releasing and logs instead of releasing when nothing is held, so
     * repeated calls never release twice.
     */
    public void releaseFullLock() {
        if (isWifiLockHeld) {
            isWifiLockHeld = false;
            wifiLock.release();
            AcxLog.logInfo(TAG, "[wifi] [releaseFullLock] succeeded.");
        } else {
        	AcxLog.logInfo(TAG, "[wifi] [releaseFullLock] failed, already released.");
        }
    }
    
    public long getLastScanTime() {
        return this.stayDetector.getLastScanTime();
    }
    

    /**
     * Refreshes the shared flags, builds a context from the latest scan and feeds it to the
     * detector when Wi-Fi is on, or when scanning stays available while it is off. Otherwise it
     * drops the detector's last context. A null context is still passed on when location is
     * enabled, so the detector can raise WIFI_EXIT from its buffer. An empty scan with location
     * disabled returns before the detector sees anything.
     */
    public void updateAndProcessWifiContext(final LocationProvider.CoreState currentGpsState) {
        boolean isWifiEnabled = WifiUtils.isWifiEnabled(context);
        boolean isAlwaysScan = WifiUtils.isScanAlwaysAvailable(context);

        updateWifiDisabledFlag(isWifiEnabled);
        
        WifiContext wifiContext = getWifiContext();
        if (null == wifiContext) {
        	AcxLog.logInfo(TAG, "[wifi] [updateAndProcessWifiContext] WifiContext is empty.");
        	
            if (AcxSettings.enableLocation == false) {
            	AcxLog.logInfo(TAG, "[wifi] [updateAndProcessWifiContext] and WIFI_RELIBLE flag is false, do nothing.");
            	return;
            }

        } else {
        	AcxLog.logInfo(TAG, "[wifi] [updateAndProcessWifiContext] WifiContext non-empty.");
        }
        
        if (isWifiEnabled) {
            stayDetector.processWifiContext(wifiContext, currentGpsState);
            AcxLog.logInfo(TAG, String.format("[wifi] [updateAndProcessWifiContext] isEnabled=%b, isAlwaysScan=%b => scan", isWifiEnabled, isAlwaysScan));
        } else if (isAlwaysScan) {
            stayDetector.processWifiContext(wifiContext, currentGpsState);
            AcxLog.logInfo(TAG, String.format("[wifi] [updateAndProcessWifiContext] isEnabled=%b, isAlwaysScan=%b => scan", isWifiEnabled, isAlwaysScan));
        } else {
        	AcxLog.logInfo(TAG, String.format("[wifi] [updateAndProcessWifiContext] isEnabled=%b, isAlwaysScan=%b => clear", isWifiEnabled, isAlwaysScan));
        	stayDetector.clearLastScanResult();
        }
    }

    /**
     * Builds no context, unlike updateAndProcessWifiContext. With Wi-Fi enabled it only logs. With
     * always-scan available it asks WifiScanManager for a scan. With both off it drops the
     * detector's last context.
     */
    public void updateWifiContext(final LocationProvider.CoreState currentGpsState) {
        boolean isWifiEnabled = WifiUtils.isWifiEnabled(context);
        boolean isAlwaysScan = WifiUtils.isScanAlwaysAvailable(context);

        updateWifiDisabledFlag(isWifiEnabled);

        if (isWifiEnabled) {
            AcxLog.logInfo(TAG, String.format("[wifi] [updateWifiContext] isEnabled=%b, isAlwaysScan=%b => scan", isWifiEnabled, isAlwaysScan));
        } else if (isAlwaysScan) {
        	AcxLog.logInfo(TAG, String.format("[wifi] [updateWifiContext] isEnabled=%b, isAlwaysScan=%b => scan", isWifiEnabled, isAlwaysScan));
            wifiScanController.requestScan(false, false);
        } else {
        	AcxLog.logInfo(TAG, String.format("[wifi] [updateWifiContext] isEnabled=%b, isAlwaysScan=%b => clear", isWifiEnabled, isAlwaysScan));
        	stayDetector.clearLastScanResult();
        }
    }

    public WifiStayDetector getStayDetector() {
        return this.stayDetector;
    }
    
    /**
     * Locks on the shared flag object itself, so the log line and the set happen as one step for
     * any other code synchronizing on UserStayFlags.wifiDisabled.
     */
    private void updateWifiDisabledFlag(final boolean isWifiEnabled) {
    	synchronized(UserStayFlags.wifiDisabled) {
        	boolean wifiDisabled = (false == isWifiEnabled);
        	
        	AcxLog.logInfo(TAG, String.format("[wifi] update WIFI_DISABLED flag to %b.", wifiDisabled));
        	UserStayFlags.wifiDisabled.set(wifiDisabled);
    	}
    }

    /**
     * Returns null for an empty scan list and sets CURRENT_WIFI_EMPTY to match. For a non-empty
     * list it sorts, filters, updates the connected flags and stamps the context with
     * System.currentTimeMillis() rather than any time carried by the scan entries.
     */
    private WifiContext getWifiContext() {
    	
        List<ScanResult> scanResultList = wifiScanController.getLastScanResults();
        WifiContext wifiContext = null;
        if (0 == scanResultList.size()) {
        	AcxLog.logInfo(TAG, "[wifi] [getWifiContext] getScanResults returned empty, set CURRENT_WIFI_EMPTY=true, and return null.");
        	UserStayFlags.currentWifiEmpty.set(true);
        } else {
            AcxLog.logInfo(TAG, String.format("[wifi] [getWifiContext] getScanResults returned non-empty (#AP:%d), set CURRENT_WIFI_EMPTY=false.", scanResultList.size()));
            UserStayFlags.currentWifiEmpty.set(false);
        	
            // The detector treats index 0 as the BSSID of the maximum level, so the order set here
            // is the order it reads.
            WifiScanUtils.sortByLevel(scanResultList);

            scanResultList = WifiScanUtils.filterLocallyAdministered(scanResultList);
            
            // The builder rejects null, so a null connection info here ends in
            // IllegalArgumentException instead of a context.
            WifiInfo connectedApWifiInfo = wifiScanController.getConnectionInfo();
            updateConnectedWifiFlags(connectedApWifiInfo);
            
            wifiContext = new WifiContext.Builder(System.currentTimeMillis(), connectedApWifiInfo, scanResultList).build(); 
        }

        return wifiContext;
    }
  
    /**
     * Two checks run in order. First, a CONNECTED supplicant state sets WIFI_CONNECTED and client
     * state 7. Then the BSSID check sets WIFI_CONNECTED again and wins, so a null or
     * 00:00:00:00:00:00 BSSID leaves it false even after the first check set it true. A null info
     * changes no flag.
     */
    private void updateConnectedWifiFlags(final WifiInfo connectedWifiApInfo) {
    	
        if (null != connectedWifiApInfo) {      
            if (NetworkInfo.DetailedState.CONNECTED == WifiInfo.getDetailedStateOf(connectedWifiApInfo.getSupplicantState())) {
                UserStayFlags.wifiConnected.set(true);
                UserStayFlags.clientState = 7;
                AcxLog.logInfo(TAG, "[wifi] supplicant state = CONNECTED => set WIFI_CONNTECTED=true && CLIENT_STATE=WIFI_CONNECTED");
            }

            String bssid = connectedWifiApInfo.getBSSID();
            if (null != bssid && false == bssid.equalsIgnoreCase("00:00:00:00:00:00")) {
            	UserStayFlags.wifiConnected.set(true);
            	AcxLog.logInfo(TAG, String.format("[wifi] [updateConnectedWifiFlags] connected to %s. => WIFI_CONNECTED=true", bssid));
            	
            } else {
            	UserStayFlags.wifiConnected.set(false);
            	
            	if (null == bssid) {
            		bssid="null";
            	}
            	AcxLog.logInfo(TAG, String.format("[wifi] [updateConnectedWifiFlags] disconnected. bssid:%s. WIFI_CONNECTED=false.", bssid));
            }
        } else {
        	AcxLog.logInfo(TAG, "[wifi] [updateConnectedWifiFlags] Do nothing (connectedWifiInfo=null).");
        }
    }

	/**
	 * True only when the stay snapshot and the last scan share no BSSID and the enter count has
	 * reached 3. An empty snapshot or an empty scan makes hasNoCommonBssid return false, so no
	 * trigger fires before snapshotStayBssids has captured something.
	 */
	public boolean checkForGpsTrigger() {
		boolean gpsTrigger = true;

		List<ScanResult> lastScanResultList = stayDetector.getLastScanResults();
        if (true == stayDetector.hasNoCommonBssid(lastScanResultList) && (true == stayDetector.isEnterConfirmed())) {
        	AcxLog.logInfo(TAG, "[wifi] [checkForGpsTrigger] true.");
        } else {
        	AcxLog.logInfo(TAG, "[wifi] [checkForGpsTrigger] false.");
        	gpsTrigger = false;
        }

        return gpsTrigger;
	}


	public boolean isScanActive() {
		return wifiScanController.isWifiEnabled();
	}

	public void snapshotStayBssids() {
		// 300000 ms is a five-minute look-back over the detector's recent buffer.
		stayDetector.snapshotStayBssids(300000L);
	}

	public void clearStayBssids() {
		stayDetector.clearStayBssids();
	}
  
	/**
	 * Yields [bssid, ssid] with the SSID passed through WifiScanUtils.toUtf8, or an empty array
	 * when the info, its BSSID or its SSID is null.
	 */
	private static JSONArray getConnectedApJson(final WifiInfo connectedWifiInfo) {
		JSONArray jArr = new JSONArray();
		
		if (null != connectedWifiInfo) {
			String bssid = connectedWifiInfo.getBSSID();
			String ssid = connectedWifiInfo.getSSID();
			if (null != bssid && null != ssid) {
	        	jArr.put(bssid);
	        	jArr.put(WifiScanUtils.toUtf8(ssid));
			}
		}

		return jArr;
	}

	/**
	 * Assembles the upload object from the detector's last context; with no last context the time
	 * and count come out as 0. The cell key is added only when cellularScan is non-null.
	 */
	public String buildScanJson(JSONObject cellularScan) throws JSONException {
		// Integer division drops the remainder: 12345 ms becomes 12 s.
		long timestamp = stayDetector.getLastScanTime() / 1000L; /* msec to sec */
		int scanCount = stayDetector.getLastScanApCount();
		JSONArray scanJson = WifiScanUtils.toJsonArray(stayDetector.getLastScanResults(), 10, 460);     
		JSONArray cwifiJson = getConnectedApJson(stayDetector.getLastConnectedWifiInfo());

		JSONObject jObj = new JSONObject();

		if(cellularScan != null) {
		    jObj.put("cell", cellularScan);
		}
		jObj.put("time", timestamp);
		jObj.put("cwifi", cwifiJson);
		jObj.put("count", scanCount);
		jObj.put("scan", scanJson);
		return jObj.toString();
	}

    /**
     * Empties the detector's pending queue and discards what it took, logging only the count; a
     * later drain sees only contexts added after this call.
     */
    public void drainPendingWifiContexts() {
        ArrayList<WifiContext> wifiContextList = stayDetector.drainPendingWifiContexts();
        if (wifiContextList.size() > 0) {
            AcxLog.logInfo(TAG, "[wifi] drainAllPendingWifiScanResults(): " + wifiContextList.size());
            wifiContextList.clear();
        }
    }
}
