/*
 * Keeps one process-wide instance that watches device settings and records each of their states in
 * EventLogger. initialize must run before getInstance. start() first records a baseline of every
 * watched state and then registers a listener with each of seven monitors; stop() unregisters
 * them. Listener callbacks turn each change into an EventLogger entry tagged AM, C, LM, LOCP, LP
 * or WI, and two of them also ask IntentSender for a settings check when location or Wi-Fi
 * prerequisites are off. A Wi-Fi connect may also start a raw-data upload through RawDataManager,
 * gated by the time since the last attempt and by whether the BSSID changed.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import java.util.List;
import java.util.Locale;

/**
 * Singleton class monitors device state.
 *
 */
public final class DeviceMonitor {
	/** The Constant logTag. */
	static final String logTag = DeviceMonitor.class.getSimpleName();
	
	/** The singleton instance. */
    private static DeviceMonitor instance;
    
    /** [initialization] Initialize singleton instance. */
    public static void initialize(Context context) {
    	// The null check runs on every call, but only the first call builds the instance; later
    	// contexts are ignored, so the monitor keeps the context it was first given.
    	Preconditions.checkNotNull(context, "context");
    	if (instance == null) {
    		instance = new DeviceMonitor(context);
    	}
    }
	
    /** Gets the instance. */
    public static DeviceMonitor getInstance() {
        // Calling this before initialize throws rather than returning null.
        if (instance == null) {
            throw new IllegalStateException("Not initialized.");
        }

        return instance;
    }
    
    /** Main context. */
    private final Context context;
    
	/** Airplane mode monitor. */
	private final AirplaneModeMonitor airplaneMonitor;
	
	/** Battery charging monitor. */
	private final PowerConnectionMonitor chargingMonitor;
    
    /**
     * Written only by the charging listener; it stays false until a power event arrives, because
     * start() reads no charging baseline.
     */
    private boolean isCharging = false;
	
	/** Connectivity monitor. */
	private final NetworkChangeMonitor connectivityMonitor;
	
	/** LocationMode monitor. */
	private final LocationModeMonitor locationModeMonitor;
	
	/** LocationProvider monitor. */
	private final LocationProviderMonitor locationProviderMonitor;
	
	/** Wifi Status monitor. */
	private final WifiStateMonitor wifiStateMonitor;
	
	/**
	 * Reports Wi-Fi connect and disconnect events, while wifiStateMonitor reports WifiState
	 * values.
	 */
	private final ConnectivityStateMonitor wifiConnectionMonitor;
	
    /**
     * Set by the connection listener; false until the first connect event, because start() records
     * no baseline for it.
     */
    private boolean isWifiConnected = false;

	/** Airplane Mode changed. */
	private AirplaneModeMonitor.AirplaneModeListener airplaneListener = 
	 	new AirplaneModeMonitor.AirplaneModeListener() {	 		
	 		/** {@inheritDoc} */
			@Override
			public void onAirplaneModeChanged(boolean on) {
				AcxLog.logInfo(logTag, "[devmonitor] [onChanged] Airplane Mode");						
				saveAirplaneMode(on);
			}
		};
		
	/** Battery charging changed. */
	private PowerConnectionMonitor.BatteryListener chargingListener = 
 		new PowerConnectionMonitor.BatteryListener() {	 		
 			/** {@inheritDoc} */
			@Override
			public void onPowerConnected() {
				AcxLog.logWithThread(logTag, "[devmonitor] charging conntected.");
				isCharging = true;
			}
			
			@Override
			public void onPowerDisconnected() {
				AcxLog.logWithThread(logTag, "[devmonitor] charging disconntected.");
				isCharging = false;
			}
 		};
		
	/** Connectivity changed. */
	private NetworkChangeMonitor.NetworkChangeListener connectivityListener = 
 		new NetworkChangeMonitor.NetworkChangeListener() {
 			/** {@inheritDoc} */ 			
 			@Override
			public void onNetworkChanged(
					NetworkInfo triggerNetwork,
					NetworkInfo otherNetwork,
					NetworkInfo activeNetwork, 
					boolean isFailover,
					boolean noConnectivity,
					String extraInfo, 
					String reason) {
 				
 				// Events with no trigger network are dropped, as are events where that network is
 				// available but neither connected nor connecting; every other change, including a
 				// network becoming unavailable, is recorded.
 				if (triggerNetwork == null) {
 					AcxLog.logInfo(logTag, "[devmonitor] connectivity changed, but triggerNetwork is null, skip.");
 					return;
 				} else if (triggerNetwork.isConnectedOrConnecting() == false 
 						&& triggerNetwork.isAvailable() == true) {
 					AcxLog.logInfo(logTag, "[devmonitor] connectivity changed, but trigger:" + triggerNetwork.toString());
 					return;
 				}
 				
 				AcxLog.logInfo(logTag, "[devmonitor] connectivity changed, save. ");
				// The trigger network is recorded here, while the baseline at start uses the
				// active network.
				saveConnectivity(triggerNetwork);
			}
 		};
		
	/** Location mode changed. */
	private LocationModeMonitor.LocationModeListener locationModeListener = 
 		new LocationModeMonitor.LocationModeListener() {	 		
 			/** {@inheritDoc} */
			@Override
			public void onLocationModeChanged() {
				AcxLog.logInfo(logTag, "[devmonitor] Location Mode changed.");
				saveLocationMode();
			}
 		};
		
	/** Location Provider changed. */
	private LocationProviderMonitor.LocationProvidersListener locationProviderListener = 
 		new LocationProviderMonitor.LocationProvidersListener() {	 		
 			/** {@inheritDoc} */
			@Override
			public void onProvidersChanged() {
				AcxLog.logInfo(logTag, "[devmonitor] Location Provider changed.");
				saveLocationProviders();
				
				// Only the network provider is checked, after the new provider states have been
				// saved; if it is off, IntentSender is asked to send a system settings check.
				if (!LocationSettingsUtils.isNetworkProviderEnabled(context)) {
					AcxLog.logWithThread(logTag, "[devmonitor] required location settings NOT enabled.");
					IntentSender.getInstance().sendSystemSettingsCheck();
				} 
				else {
					AcxLog.logWithThread(logTag, "[devmonitor] required location settings are enabled.");
				}
			}
 		};
		
	/** WiFi State changed. */
	private WifiStateMonitor.WifiStateListener wifiStateListener = 
 		new WifiStateMonitor.WifiStateListener() {	 		
 			/** {@inheritDoc} */
			@Override
			public void onWifiStateChanged(WifiStateUtils.WifiState state) {
				AcxLog.logInfo(logTag, String.format("[devmonitor] WiFi state changed to %s.", state.name()));
				saveWifiState(state);
			 	
			 	// Whatever the new Wi-Fi state is, LocationSettingsUtils.isLocationReady decides
			 	// whether a recommended settings check is sent.
			 	if (!LocationSettingsUtils.isLocationReady(context)) {
					AcxLog.logWithThread(logTag, "[devmonitor] required WIFI settings NOT enabled.");
					IntentSender.getInstance().sendRecommendedSettingsCheck();
				} 
				else {
					AcxLog.logWithThread(logTag, "[devmonitor] required WIFI settings are enabled.");
				}			
			}
 		};
		
	/** WiFi Connection changed. */
	private ConnectivityStateMonitor.ConnectivityStateListener wifiConnectionListener = 
 		new ConnectivityStateMonitor.ConnectivityStateListener() {
 			@Override
			public void onConnected() {
				AcxLog.logWithThread(logTag, "[devmonitor] WIFI conntected.");
				isWifiConnected = true;
				// An upload is tried only on connect; disconnect just clears the flag.
				uploadOnWifi();
			}
			
			@Override
			public void onDisconnected() {
				AcxLog.logWithThread(logTag, "[devmonitor] WIFI disconntected.");
				isWifiConnected = false;
			}
			
			private void uploadOnWifi() {
				RawDataManager manager = RawDataManager.getInstance();

				// check if raw data needs to be uploaded
				AcxLog.logInfo(logTag, String.format("[devmonitor,rawdata] WiFi Connectivity, upload raw data."));				
				
				// Elapsed time is counted from RawDataManager's last attempt time, for example
				// 900000 ms if that was 15 minutes ago.
				long lastAttemptTime = manager.getLastAttemptTime();
				long elapsed = System.currentTimeMillis() - lastAttemptTime;
				
				// This runs before the elapsed test, so lastBssid is updated even when this
				// connect does not upload.
				boolean bssidChanged = hasBssidChanged();
				// A new access point lowers the wait to 10 minutes (600000 ms), and the same one
				// keeps 30 minutes (1800000 ms). With 15 minutes elapsed, a changed BSSID uploads
				// and an unchanged one skips.
				long minTime = bssidChanged ? (10 * 60 * 1000) : (30 * 60 * 1000);
				
	 	 		try {
	 	 			// The test is strictly greater, so elapsed exactly equal to minTime skips.
	 	 			if (minTime < elapsed) {
	 	 				AcxLog.logWithThread(logTag, String.format("[devmonitor,rawdata] WIFI upload: elapsed=%d (bssidChanged=%b, minTime=%dms)", elapsed, bssidChanged, minTime));
	 	 				
	 	 				// When UserStayFlags.wifiOnly is false the time gate above is enough; when
	 	 				// it is true, a second gate on the last successful upload applies.
	 	 				if (!UserStayFlags.wifiOnly) {
	 	 					AcxLog.logWithThread(logTag, "[devmonitor,rawdata] (not only on wifi) upload on wifi.");
		 					manager.upload(RawDataManager.CallerType.WIFI_CONNECT, true, false, null);
	 	 				}
	 	 				else {	 					
	 	 					long success = System.currentTimeMillis() - manager.getLastSuccessTime();
	 	 		 			
	 	 		 			// At least an hour (3600000 ms) must have passed since the last
	 	 		 			// success: 59 minutes skips and 60 minutes uploads.
	 	 		 			if (success >= 60 * 60 * 1000) {
	 	 		 				AcxLog.logWithThread(logTag, "[devmonitor,rawdata,wifionly] upload on wifi. success since " + success);
	 	 		 				manager.upload(RawDataManager.CallerType.WIFI_CONNECT, true, false, null);
	 	 		 			} else {
	 	 		 				AcxLog.logWithThread(logTag, "[devmonitor,rawdata,wifionly] uploaded recently, skip. success since " + success);
	 	 		 			}
		 	 				
	 	 				}
	 	 				
	 	 			} else {
	 	 				AcxLog.logWithThread(logTag, String.format("[devmonitor,rawdata] WIFI upload (skip): elapsed=%d (bssidChanged=%b, minTime=%dms)", elapsed, bssidChanged, minTime));
	 	 			}
	 	 		} catch (IllegalStateException e) {
	 				// Reached when a call inside the try throws IllegalStateException; the upload
	 				// is then skipped for this connect.
	 				AcxLog.logInfo(logTag, "[devmonitor,rawdata] raw data manager not initalized.");
	 	 		}
			}
			
			// Starts empty, so the first connection that reports a BSSID counts as changed. It is
			// kept per listener instance and updated only from a non-null BSSID.
			private String lastBssid = "";
			
			private boolean hasBssidChanged() {
		    	boolean changed = false;
		    	
		    	WifiInfo wifiInfo = WifiStateUtils.getConnectionInfo(context);

		    	// No connection info counts as unchanged, which gives the longer 30-minute wait; a
		    	// null BSSID counts as changed but leaves lastBssid as it was.
		    	if (wifiInfo != null) {
		    		String bssid = wifiInfo.getBSSID();
		    		if (bssid != null) {
		    			if (!bssid.equals(lastBssid)) {
		    				changed = true;
		    				lastBssid = bssid;
		    			}
		    		} else {
		    			changed = true;
		    		}
		    	} else {
		    		AcxLog.logWithThread(logTag, "[rawdata] no WiFi info, assume it hasn't changed.");
		    	}
		    	
		    	return changed;
		    }
 		};
	
	/**
	 * Only builds the monitors; nothing is listened to until start().
	 */
	private DeviceMonitor(Context context) {
		Preconditions.assertNotNull(context, "context");
		this.context = context;

		// System monitor
		airplaneMonitor = AirplaneModeMonitor.create(context);
		chargingMonitor = PowerConnectionMonitor.create(context);
		connectivityMonitor = NetworkChangeMonitor.create(context);
		locationModeMonitor = LocationModeMonitor.create(context);
		locationProviderMonitor = LocationProviderMonitor.create(context);
		
		// Wifi monitor
		wifiStateMonitor = WifiStateMonitor.create(context);
		wifiConnectionMonitor = ConnectivityStateMonitor.create(context);
	}		
	
	/** Start monitoring. */
	public void start() {
		// The baseline is saved before any listener is registered, so the event log holds every
		// state before the first change event.
		AcxLog.logInfo(logTag, "[devmonitor] start device monitor.");
		
		// Save current states for baseline.
		saveCurrentState();
        
        // System monitor
        airplaneMonitor.startListening(airplaneListener);
        chargingMonitor.startListening(chargingListener);
        connectivityMonitor.startListening(connectivityListener);
        locationModeMonitor.startListening(locationModeListener);
        locationProviderMonitor.startListening(locationProviderListener);
        
        // WiFi monitor
        wifiStateMonitor.register(wifiStateListener);
        wifiConnectionMonitor.startListening(wifiConnectionListener);
	}
	
	/** Stop monitoring. */
	public void stop() {
		AcxLog.logInfo(logTag, "[devmonitor] stop device monitor.");
		
		// Stops the same seven monitors that start() registered; the singleton itself is not
		// cleared.
		airplaneMonitor.stopListening();
		chargingMonitor.stopListening();
		connectivityMonitor.stopListening();
		locationModeMonitor.stopListening();
		locationProviderMonitor.stopListening();
		
		wifiStateMonitor.unregister();
		wifiConnectionMonitor.stopListening();
	}
	
	/** Save current monitored device state. */
	private void saveCurrentState() {
		AcxLog.logInfo(logTag, "[devmonitor] save current state.");
		
		// The connectivity baseline uses the active network, while later change events record the
		// trigger network.
		saveAirplaneMode(LocationSettingsUtils.isAirplaneModeOn(context));
		saveConnectivity(NetworkUtils.getActiveNetworkInfo(context));
		saveLocationMode();
		saveLocationProviders();
		saveWifiState(WifiStateUtils.getWifiState(context));
	}
	
	/** Save Airplane Mode state. */
	private void saveAirplaneMode(boolean isAirplaneModeOn)	{
		String state = isAirplaneModeOn ? "on" : "off";
		
		AcxLog.logInfo(logTag, "[devmonitor] save Airplane Mode (AM) : " + state);
		
		EventLogger.logEvent(now(), EventLogger.EventType.AM, state);
	}
	
	/** Save Connectivity state. */
	private void saveConnectivity(NetworkInfo activeNetwork) {
		// A null network turns the three network fields into N/A. Mobile data and airplane mode
		// are always read, so the detail can be, for example, N/A,N/A,N/A,true,false.
		String typeName = (activeNetwork != null) ? activeNetwork.getTypeName() + ":" + activeNetwork.getSubtypeName() : "N/A";
		String extraInfo = (activeNetwork != null) ? activeNetwork.getExtraInfo() : "N/A";
		String name = (activeNetwork != null) ? activeNetwork.getState().name() : "N/A";
		boolean isMobileDataEnabled = NetworkUtils.isMobileDataEnabled(context);
		boolean isAirplaneModeOn = LocationSettingsUtils.isAirplaneModeOn(context);
		
		String detail = String.format("%s,%s,%s,%b,%b", typeName, extraInfo, name, isMobileDataEnabled, isAirplaneModeOn);
		
		AcxLog.logInfo(logTag, "[devmonitor] save Connectivity (C) : " + detail);
		
		EventLogger.logEvent(now(), EventLogger.EventType.C, detail);
	}
	
	/** Save Location Mode state. */
	private void saveLocationMode()	{
		String detail = LocationSettingsUtils.getLocationModeName(context);
		
		AcxLog.logInfo(logTag, "[devmonitor] save Location Mode (LM) " + detail);
		
		EventLogger.logEvent(now(), EventLogger.EventType.LM, detail);
		
		// Permission state is logged together with the mode, so each location mode change produces
		// two events, the second tagged LOCP.
		detail = Preconditions.hasLocationPermission(context) ? "granted" : "not_granted";
		
		AcxLog.logInfo(logTag, "[devmonitor] save Location Permission (LOCP) " + detail);
		
		EventLogger.logEvent(now(), EventLogger.EventType.LOCP, detail);
	}
	
	/** Save LocationProviders state. */
	private void saveLocationProviders() {
		// Builds name=enabled pairs, each followed by a comma and the trailing comma kept, for
		// example gps=true,network=false,; an empty provider list logs an empty string.
		StringBuilder sb = new StringBuilder();
		
		List<String> providers = locationProviderMonitor.getAllProviders();
		boolean enabled;
		
		for (String name: providers) {
			enabled = locationProviderMonitor.isProviderEnabled(name);
			sb.append(String.format("%s=%b,", name, enabled));
		}
		
		AcxLog.logInfo(logTag, "[devmonitor] save Location Provider (LP) : " + sb.toString());
		
		EventLogger.logEvent(now(), EventLogger.EventType.LP, sb.toString());
		
		String detail = Preconditions.hasLocationPermission(context) ? "granted" : "not_granted";
		
		AcxLog.logInfo(logTag, "[devmonitor] save Location Permission (LOCP) " + detail);
		
		EventLogger.logEvent(now(), EventLogger.EventType.LOCP, detail);
	}
	
	/** Save Wifi State. */
	private void saveWifiState(WifiStateUtils.WifiState state)	{		
		// Lower-cased with Locale.US so the logged name does not vary with the device language;
		// the scan-always flag is appended after a comma.
		String stateName = state.name().toLowerCase(Locale.US);
		boolean isScanAlwaysAvailable = WifiUtils.isScanAlwaysAvailable(context);
		
		String detail = stateName + "," + isScanAlwaysAvailable;
		
		AcxLog.logInfo(logTag, String.format("[devmonitor] save Wifi StayStateType (WI) : %s", detail));
		
		EventLogger.logEvent(now(), EventLogger.EventType.WI, detail);
	}
	
	private long now() {
		return System.currentTimeMillis();
	}
}
