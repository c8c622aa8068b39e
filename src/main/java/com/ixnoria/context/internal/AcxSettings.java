package com.ixnoria.context.internal;

import com.ixnoria.context.api.AcxConfig;
import com.ixnoria.context.api.model.internal.AcxDomain;

/**
 * SDK Settings
 */
public class AcxSettings {
	public static final LocationProvider.CoreState defaultMode = LocationProvider.CoreState.ON;

	public static boolean enableTracking = true;

	public static boolean enableDebugLog = false;				// debug log		
	public static boolean enableUpload = false;			// data upload 		
	
	public static boolean enableSensors = false;
	public static boolean enableWifiScan = false;
	
	public static boolean enableLocation = true;
	public static boolean enableWifiReliable = false;
	public static boolean enableBeacon = false;

	public static boolean enableNetworkCheck = true;
	public static boolean enableRetry = false;
	public static boolean enableCache = false;
	public static boolean enableMotionDetect = true;
	public static boolean enableAltitude = false;

	public static boolean enableBackgroundSync = false;
	public static boolean enableCrashReport = false;

	public static long minLocationIntervalMs = 2000;		// min location job interval
	public static long maxLocationAgeMs = 10000;
	public static int retryCount = 1;						// network retry count
	public static int pollIntervalMs = 1*1000;				// core sampling interval

	public static boolean enableDiagnostics = false;
	public static int networkTimeoutMs = 60000;			// network timeout
	public static int maxRetries = 2;						// maximum retry count within network timeout
	public static int maxBatchSize = 5;					// maximum batch size for server post
	public static int scanTimeoutMs = 3000;
	public static int baseTimeoutMs = 30000;				// base job interval
	/**
	 * Derived once, when the class is initialised; changing baseTimeoutMs later does not change
	 * these values.
	 */
	public static int stayTimeoutMs = baseTimeoutMs;		// job interval while tracking stay
	public static int longStayTimeoutMs = baseTimeoutMs*2; // job interval while tracking a long stay
	public static int walkTimeoutMs = baseTimeoutMs;		// job interval while tracking walking
	public static int walkStayTimeoutMs = baseTimeoutMs*2;

	public static int motionTimeoutMs = baseTimeoutMs;
	public static int motionStayTimeoutMs = baseTimeoutMs*2;
	public static int idleTimeoutMs = baseTimeoutMs;
	public static int sleepTimeoutMs = baseTimeoutMs;

	/**
	 * 30000 * 120 = 3600000 ms, one hour.
	 */
	public static int offlineTimeoutMs = baseTimeoutMs*120;// job interval while offline
	public static int syncTimeoutMs = baseTimeoutMs;		// sync request retry timeout
	public static int uploadIntervalMs = baseTimeoutMs*5;	// upload interval

	public static int wifiScanIntervalMs = 3 * 60 *1000;	// wifi scan interval
	public static int placeCacheMs = 5 * 60 *1000;			// caching place info
	/**
	 * 86400000 ms, one day, fits in int; going much beyond about 24 days would overflow.
	 */
	public static int logRetentionMs = 24*60*60*1000;		// log retention age
	public static int dataRetentionMs = 24*60*60*1000;		// data file retention age
	public static int stayRetentionMs = 24*60*60*1000;		// stay cache retention time
	public static int suggestionTtlMs = 30*60*1000;		// suggestion expiration time
	
	public static boolean enableLegacyMode = false;
	public static boolean enableLegacyJobMode = false;
	public static boolean enableStrictMode = true;
	
	public static String getVersionName() {
		StringBuilder sb = new StringBuilder("1.1.1 5J130");

		// append service domain name
		if (!AcxConfig.SERVICE_DOMAIN.equals(AcxDomain.C)) {
			sb.append(" ").append(AcxConfig.SERVICE_DOMAIN.name());
		}
		
		return sb.toString();
	}
}
