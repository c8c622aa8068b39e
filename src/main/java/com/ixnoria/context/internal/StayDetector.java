/*
 * Turns incoming location fixes into stored data rows and into arrival and departure events for a
 * stay at one place. processLocation is the entry point for both provider fixes and timer runs. It
 * shows observers a copy of the fix, drops stale fixes and provider fixes that come within 1 s of
 * the last one, and updates GPS timing. It then passes the fix to processNewFix for clustering,
 * builds and records a LocationRecord, and adjusts GPS state through applyGpsState. Cluster
 * centroids, counters and the buffer of recent fixes are static, so all instances share them, and
 * state also passes through UserStayFlags and EventLogger.
 */
package com.ixnoria.context.internal;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.core.AcxCoreService;
import com.ixnoria.context.internal.EventLogger.EventType;
import com.ixnoria.context.internal.LocationProvider.CoreState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observers get two kinds of argument: a Location copy for each fix that gets past the (0,0)
 * check, and a PLACE ContextEvent on arrival, on departure, and on each periodic arrival refresh.
 */
public class StayDetector extends Observable {

	/**
	 * Set by the first getInstance call; later calls return it whatever service they pass.
	 */
	private static StayDetector instance = null;

	private final String tag = StayDetector.class.getSimpleName();

	// cluster centroids, kept as running averages over the points of the cluster
	private static double arrivalLat = 0.0;
	private static double arrivalLng = 0.0;
	/**
	 * The gps pair averages only gps fixes and the other pair averages only non-gps fixes; a point
	 * joins the cluster only if it is near both the all-provider centroid and the centroid of its
	 * own provider.
	 */
	private static double otherLat = 0.0;
	private static double otherLng = 0.0;
	private static double gpsLat = 0.0;
	private static double gpsLng = 0.0;
	/**
	 * Number of points folded into the arrival centroid; 0 together with an arrivalLat of 0.0
	 * means no cluster has ever started.
	 */
	private static int clusterCount = 0;
	/**
	 * Counts distant points that agree with their provider's centroid while a stay is active; it
	 * is cleared only when an arrival is detected.
	 */
	private static int departureCount = 0;
	private static int otherCount = 0;
	private static int gpsCount = 0;
	/**
	 * Counts poor-accuracy fixes that arrive while no stay is active; any fix with accuracy under
	 * 180 m resets it.
	 */
	private static int badNwLocationCount = 0;
	/**
	 * Log time, in seconds, of the first point of the current cluster; the stay duration is
	 * measured from it.
	 */
	private static int arrivalTimeInSec = 0;


	/**
	 * Holds the coordinates of the latest good fix and is changed in place; updateLastLocation can
	 * hand this same object to EventLogger.
	 */
	private static GeoPoint lastLocation = new GeoPoint(0.0, 0.0);

	private PersonalPlaces placeDetector;
	
	/**
	 * Null when no service was given; processNewFix checks for null before it uses it.
	 */
	private final WifiContextManager wifiScanner;

	// recent good fixes and stationary tracking
	private static ArrayList<Location> recentLocations = new ArrayList<Location>();
	/**
	 * Time of the previous timer run, or -1 before the first one; trackStationary compares the
	 * current time against it.
	 */
	private static long lastScanTime = -1;
	private static int stationaryCount = 0;
	private static long stationaryStartTime = 0;

	// consecutive good points outside the current cluster
	private static int declusterCount = 0;

	// 1s location filter
	private static long lastFixTime = 0;

	/**
	 * Last provider fix that passed the 1 s filter; every timer run processes this fix instead of
	 * the location it was given.
	 */
	private static Location lastKnownLocation = null;

	protected AcxCoreService coreService = null;

	/**
	 * Created and reset in the constructor and cleared on arrival; during a stay its isNewLocation
	 * decides how poor-accuracy fixes are handled.
	 */
	public LocationFilter stayHelper = null;
	
	/**
	 * Created without a looper argument, so it posts to the looper of the thread that built the
	 * singleton.
	 */
	private Handler handler = new Handler();
	private int lastLogTime = -1;

	//A long to store timestamp of last sent wifi scan
	private long lastWifiTimestamp = 0;

	//Date formatter
	private final SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	// bad cluster detection and measurement
	private int badClusterCount = 0;
	/**
	 * Keeps the bad-cluster event to one per stay; it is cleared on arrival.
	 */
	private boolean badClusterSent = false;

	/**
	 * Reached only through getInstance; with a null service the wifi scanner stays null.
	 */
	private StayDetector(AcxCoreService mService) {
		coreService = mService;
		if(coreService != null) {
			wifiScanner = WifiContextManager.getInstance(coreService.getApplicationContext(), coreService);
		} else {
			wifiScanner = null;
		}
		CoreServiceManager csm = CoreServiceManager.getInstance();
		placeDetector = csm.getPersonalPlaces();
		if (stayHelper == null) {
			stayHelper = new LocationFilter();
			stayHelper.reset();
		}
	}
	public static StayDetector getInstance(AcxCoreService mService) {
		if (instance == null) {
			instance = new StayDetector(mService);
		}
		return instance;
	}
	public StayDetector getSharedInstance() {
		return instance;
	}
	
	/**
	 * Posted 60 s after a potential departure sets runControllerNow; because pending callbacks are
	 * removed first, each new departure point moves the clear to 60 s after that point.
	 */
	private Runnable clearFlagRunnable = new Runnable() {
		@Override
		public void run() {
			UserStayFlags.runControllerNow.set(false);
			AcxLog.logInfo(tag, "[shc]: turnOffRightAwayFlag Runnable called, on thread " + Thread.currentThread().getName());
		}
	};

	/**
	 * Timer runs (fromTimer true) skip the staleness and 1 s filters, reuse lastKnownLocation, and
	 * are the only runs that attach motion and wifi data; provider fixes are the only ones that
	 * feed the clustering in processNewFix.
	 */
	public void processLocation(Location location, boolean fromTimer) throws JSONException {
		long now = System.currentTimeMillis();
		boolean isAPS = false;
		boolean apsFailed = false;
		boolean isSkyhook = false;
		int offlineLocIndicator = 0;
		// An apsType of mem gives -1, file gives 1, and anything else leaves 0; the value is
		// passed to getProviderCode with the source flags.
		Bundle locBundle = location.getExtras();
		if (locBundle != null && locBundle.containsKey("source")) {
			if (locBundle.get("source").equals("aps")) {
				isAPS = true;
			} else if (locBundle.get("source").equals("skyhook")) {
				isSkyhook = true;
			}
			if (locBundle.containsKey("apsType")) {
				if (locBundle.getString("apsType").equalsIgnoreCase(
						"mem")) {
					offlineLocIndicator = -1;
				} else if (locBundle.getString("apsType")
						.equalsIgnoreCase("file")) {
					offlineLocIndicator = 1;
				}
				AcxLog.logInfo(tag, locBundle.getString("source") + "," + locBundle.getString("apsType"));
			}
		}

		// APS returned (0,0): only a timer run with a last known location goes on, using that location
		if((Math.abs(location.getLatitude()) < 1.0E-6F) && (Math.abs(location.getLongitude()) < 1.0E-6F) 
				&& isAPS) {
			apsFailed = true;
			// The warning is logged only when EventLogger does not already hold it, so repeated
			// (0,0) fixes add just one event.
			boolean isTopEvent = EventLogger.hasEvent("E,WARNING:APS null"); 
			AcxLog.logInfo(tag, "WARNING: APS is null" + Boolean.toString(isTopEvent));
			if(!isTopEvent) {
				EventLogger.logEventWithData(now, EventType.E, "WARNING:APS null");
			}
			if(!fromTimer || lastKnownLocation == null) {
				if(lastKnownLocation == null) {
					AcxLog.logInfo(tag,"processLocation() RETURN: lastKnownLocation is null");
					return;
				}
				AcxLog.logInfo(tag,"processLocation() RETURN: (0,0) location, last known location: " + 
							lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude());
				return;
			}
			// The (0,0) point is never reported; a timer run goes on with the cached provider fix
			// instead.
			location = lastKnownLocation;
		}
		// Timer rows therefore repeat the last provider coordinates until a new provider fix
		// arrives.
		if(fromTimer && (lastKnownLocation != null)) {
			location = lastKnownLocation;
		}
		
		// Observers get this copy before the staleness and 1 s checks, so they also see fixes that
		// are then dropped.
		Location curLocationToReport = new Location(location);
		setChanged();
		notifyObservers(curLocationToReport);

		// Timer runs are exempt because their cached fix is expected to be old.
		if (!fromTimer
							&& (now - location.getTime()) > AcxSettings.longStayTimeoutMs) {
			AcxLog.logInfo(tag, "processLocation() RETURN: stale location: "
							+ (now - location.getTime()) + " ms old");
			return;
		} 

		// Accuracy in metres times 1000, truncated; for example, 12.5 m gives 12500.
		int accuracyE3 = (int) (1000 * location.getAccuracy());

		int samplingTime = (int) (location.getTime() / 1000);

		// A network fix with speed 0 is stored as -1000, which marks the speed as unknown; any
		// value of 0 or below makes speedFromE3 fall back to the history average.
		int speedE3 = speedE3OfLocation(location);
		float speed = speedFromE3(speedE3);

		// Runs before the 1 s filter, so every fix that is not stale counts toward driving
		// detection.
		countDriving(speed, speedE3, accuracyE3);


		// filter to 1 fix per second
		if ((now - lastFixTime) < 1000 && !fromTimer) {
			AcxLog.logInfo(tag, "processLocation() RETURN: 1s filter and !fromTimer");
			return;
		} else { 
			// comes here if (fromTimer || (now-lastFixTime) >= 1000)
			if (fromTimer) {
				// Timer runs leave lastFixTime alone, so they never hold back the next provider
				// fix.
				UserStayFlags.incrementPendingUpdates();			
			}else{
				lastFixTime = now;
				lastKnownLocation = location;
			}

			String provider = location.getProvider();
			// check for gps timeout & update gps fix state
			handleGpsTiming(provider, fromTimer, now, location);

			// A code of 10 sends the fix to the network jump check in applyGpsState.
			int typeValue = AlUtility.getProviderCode(provider, isAPS, isSkyhook, offlineLocIndicator);
			if (20 == typeValue) {
				AcxLog.logInfo(tag, "Provider Fused: " + provider);
			}
			
			int logTime = (int)(now / 1000.0);
			// a timer-driven APS fix that did not fail takes the log time as its sampling time
			if (isAPS && fromTimer && !apsFailed) {
				samplingTime = logTime;
			}

			// Clustering runs before the thread value is computed, so a potential departure that
			// sets runControllerNow here already affects this row.
			processNewFix(location, logTime, fromTimer);
			// Bit 0 marks a timer run and 2 is added when the controller is not running; for
			// example, a timer run with the controller idle gives 3.
			int thread = fromTimer ? 1 : 0;
			if (!UserStayFlags.shouldRunController()) {
				thread += 2;
			}

			// Degrees times 10^6, truncated toward zero; for example, 37.4219999 gives 37421999.
			int latE6 = (int) (location.getLatitude() * 1E6);
			int lngE6 = (int) (location.getLongitude() * 1E6);

			// Draining empties the recorded GPS reasons; the first is merged into reason, and the
			// second becomes reason2, or -1 if there is none.
			ArrayList<Integer> reasonList = GpsStateRecorder.drain();
			int reason = firstReason(reasonList);
			int reason2 = secondReason(reasonList);
			int clientState = resolveClientState();

			// attach event
			String event = EventLogger.getPendingEvent();
			AcxLog.logInfo(tag, "attach event: " + event);

			LocationProvider.CoreState gpsState = AcxCoreService.getGpsState();

			// Always -1 here; it is passed through to the record as the current value.
			int lastAvgCurrent = -1;
			int lastBatteryLevel = coreService.batteryMonitor.getBatteryPercent();
			String wifi = "";
			String motion = "";
			// Provider rows carry an empty motion string and do not update stationary tracking.
			if (fromTimer) {
				motion = MotionSensor.getInstance(coreService)
									.getMotionHistory();
				AcxLog.logInfo(tag, "[motion] (add row) include motion : add motion");
				trackStationary(now);
			}
			
			LocationRow locationDataRow = buildLocationRow(typeValue, logTime, samplingTime, latE6, lngE6, accuracyE3, speedE3, gpsState);

			//Compare the WIFI scan time and last wifi timestamp, to make sure we send the new wifi scan only.
			//Send empty string if there is no new wifi scan.
			if (fromTimer) {
				// lastWifiTimestamp keeps a scan from being attached to more than one row; cell
				// info is added only when a CellManager already exists, so no CellManager is
				// created here.
				long timestampLatestScanResult = wifiScanner.getLastScanTime();
				if (timestampLatestScanResult > lastWifiTimestamp) {
					lastWifiTimestamp = timestampLatestScanResult;
					JSONObject previousCellularScanJson = null;
					if (CellManager.isInstanceCreated()) {
						previousCellularScanJson = CellManager.getInstance(coreService).getCellInfo();
					}
					wifi = wifiScanner.buildScanJson(previousCellularScanJson);
					AcxLog.logInfo(tag, "[wifi] (add row) PendingWifiScan timeronly: fromTimer, latest wifi");
				} else {
					AcxLog.logInfo(tag, "[wifi] (add row) PendingWifiScan timeronly: fromTimer, duplicate wifi");
				}
			} else {
				AcxLog.logInfo(tag, "[wifi] (add row) PendingWifiScan timeronly: !fromTimer, empty wifi");
			}
			//Still clear it.
			wifiScanner.drainPendingWifiContexts();

			AcxLog.logInfo(tag, String.format("[wifi] (add row) wifi=%s", wifi));

			// The row is built from the values computed above, so reasons, wifi and event belong
			// to this fix.
			reportRow(locationDataRow, reason, reason2, thread, lastAvgCurrent, lastBatteryLevel, wifi, motion, clientState, event);

			// Runs after the row is recorded, so the row shows the GPS state from before this fix
			// changed it.
			applyGpsState(provider, accuracyE3, speed, speedE3, typeValue, latE6, lngE6);

			lastLogTime = logTime;
		}
	}

	/**
	 * With GPS OFF the speed is set to -1. In WAKEUP a gps fix stores its speed only if it is
	 * above the driving threshold and under 100 m/s, not suppressed, backed by gps data from
	 * within longStayTimeoutMs, and more accurate than 36 m; for example, 12.3 m/s at 8 m is
	 * stored as 12.3.
	 */
	private void applyGpsState(String provider, int accuracyE3,
						float speed, int speedE3, int typeValue, int latE6, int lngE6) {
		if (AcxCoreService.getGpsState() == CoreState.OFF) {
			coreService.setLastSpeed(-1f);
		} else if (AcxCoreService.getGpsState() == CoreState.WAKEUP
							&& provider.equals("gps")) {
			long dataTime = coreService
								.getLastGpsDataTime();
			if (speed > coreService.getDrivingSpeedThreshold()
								&& speed < 100
								&& !coreService
													.isSpeedUpdateSuppressed()
								&& (dataTime > System.currentTimeMillis()
													- AcxSettings.longStayTimeoutMs)
								&& (accuracyE3 / 1000f) < 36) {
				coreService.setLastSpeed(speedE3 / 1000f);
			}
			// Wakeup ends on any gps fix in this state, whether or not the speed was stored.
			coreService.setWakeupActive(false);

		}
		// A network jump flags an update request only while GPS is OFF.
		if (typeValue == 10) {
			if (coreService.networkLocationTracker
								.isJump(latE6, lngE6, coreService
													.getLastGpsOffTime())) {
				AcxLog.logInfo(tag, "New nw loc at [" + latE6 + "," + lngE6 + "]");
				if (AcxCoreService.getGpsState() == CoreState.OFF) {
					UserStayFlags.networkLocationChanged.set(true);
					UserStayFlags.setUpdateRequested(true);
				}
			}
		}
	}

	/**
	 * If the raw data manager throws IllegalStateException, the row is dropped and only a warning
	 * is logged.
	 */
	private void reportRow(LocationRow locationDataRow, int reason, int reason2, int threadForWifiScanResult, int lastAvgCurrent, int lastBatteryLevel, String pendingWifiScanResult, String motionForWifiScanResult, int clientState,
	                       String event) {
		LocationRecord row = new LocationRecord.Builder(locationDataRow)
							.setReason(reason).setReason2(reason2)
							.setThread(threadForWifiScanResult).setCurrent(lastAvgCurrent)
							.setBatteryLevel(lastBatteryLevel)
							.setWifi(pendingWifiScanResult).setMotion(motionForWifiScanResult)
							.setClientState(clientState).setEvent(event).build();
		try {
			RawDataManager.getInstance().record(row);
		} catch (IllegalStateException e) {
			AcxLog.logWithThread(tag, "[rawdata] WARNING, manager closed: " + e.getMessage());
		}
	}

	private LocationRow buildLocationRow(int typeValue, int logTime, int samplingTime, int latE6, int lngE6, int accuracyE3, int speedE3, CoreState gpsState) {
		LocationRow locationDataRow = new LocationRow.LocationRowBuilder(
											typeValue)
											.setLogTime(logTime)
											.setSampleTime(samplingTime)
											.setLatE6(latE6)
											.setLngE6(lngE6)
											.setAccuracyE3(
																accuracyE3)
											.setSpeedE3(speedE3)
											.setGpsState(gpsState)
											.build();
		return locationDataRow;
	}

	/**
	 * A client state of -1 is promoted to 1 and reported as 1; at 1 the connectivity state is
	 * refreshed first, and whatever state that leaves is reported.
	 */
	private int resolveClientState() {
		int clientState = UserStayFlags.clientState;
		if(clientState == -1) {
			UserStayFlags.clientState = 1;
			clientState = 1;
		} else if(clientState == 1) {
			// updateState can change UserStayFlags.clientState, so the value is read again after
			// the call.
			ClientConnectionState.getInstance(coreService.context).updateState(true);
			clientState = UserStayFlags.clientState;
		}
		return clientState;
	}

	/**
	 * Returns -1 when fewer than two reasons were drained.
	 */
	private int secondReason(ArrayList<Integer> reasonList) {
		int reason2 = -1;
		if (reasonList.size() > 1) {
			reason2 = reasonList.get(1);
			AcxLog.logInfo(tag, "reason2=" + reason2);
		}
		return reason2;
	}

	/**
	 * Bit 31 is set when GPS is active and bit 30 when a wifi scan is active, then the first
	 * drained reason is ORed in; for example, GPS active with reason 5 gives 0x80000005, which is
	 * a negative int.
	 */
	private int firstReason(ArrayList<Integer> reasonList) {
		int reason = ((coreService.isGpsActive() ? 1 : 0) << 31)
							| ((wifiScanner.isScanActive() ? 1 : 0) << 30);
		if (reasonList.size() > 0) {
			int tmpReason = reasonList.get(0);
			// A reason of 520 is still merged, only its log line is skipped.
			if(520 != tmpReason) {
				AcxLog.logInfo(tag, "reason=" + tmpReason);
			}
			reason |= tmpReason;
		}
		return reason;
	}


	/**
	 * Counts fixes faster than 5 m/s and slower than 100 m/s whose accuracy is under 36 m or whose
	 * speed came from history. stayCount is never lowered here, so from the third such fix on GPS
	 * is forced to OFF2 unless it is already there.
	 */
	private void countDriving(float speed, int speedE3, int accuracyE3) {
		if (speed > 5 && speed < 100 && ((accuracyE3 / 1000f) < 36 || speedE3 <= 0)) {
			UserStayFlags.stayCount++;
		}
		if (UserStayFlags.stayCount > 2) {
			CoreState state = AcxCoreService.getGpsState();
			if (state != CoreState.OFF2) {
				AcxLog.logInfo(tag, "switch by driving count");
				AcxLog.logInfo(tag,
									"[autocheckin] [processLocation] GpsState => OFF (driving count is large).");
				coreService.setGpsState(CoreState.OFF2, false);
			}
		}
	}

	/**
	 * For example, 4200 gives 4.2 m/s; a value of 0 or below gives the history average, which is
	 * -1 when no average can be formed.
	 */
	private float speedFromE3(int speedE3) {
		float speed = (speedE3 / 1000.0f);
		if (speedE3 <= 0) {
			speed = averageSpeedFromHistory();
		}
		return speed;
	}

	private int speedE3OfLocation(Location location) {
		int speedE3 = (int) (1000 * location.getSpeed());
		if (location.getProvider().equals("network") && speedE3 == 0) {
			speedE3 = -1000;
		}
		return speedE3;
	}

	/**
	 * Counted only while caching is enabled, the controller is idle, and the previous timer run
	 * was under 60 s earlier. From the 17th such run, event B is logged on each run within 10
	 * minutes of the first. A running controller resets the count, but a longer gap only skips
	 * counting.
	 */
	private void trackStationary(long now) {
		if (AcxSettings.enableCache
							&& (now - lastScanTime) < 60000) {
			if (!UserStayFlags.shouldRunController()) {
				if (stationaryCount >= 16) {
					if (now - stationaryStartTime < 600000) {
						EventLogger.logEvent(now, EventType.B);
					}
				} else {
					if (stationaryCount == 0) {
						stationaryStartTime = now;
					}
				}
				stationaryCount++;
			} else {
				stationaryCount = 0;
			}
		}
		// Updated on every timer run, so the 60 s gap is always measured from the previous run.
		lastScanTime = now;
	}

	/**
	 * Acts only on gps provider fixes. It logs the request-to-data delay once per request and
	 * marks the data and fix times. With altitude checks on, a value from
	 * distanceFromNetworkLocation above 3000 refreshes the network location.
	 */
	private void handleGpsTiming(String provider, boolean fromTimer, long now, Location location) {
		if (provider.equals("gps") && !fromTimer) {
			if (coreService.awaitingGpsData) {
				coreService.awaitingGpsData = false;
				int delay = (int) (now - coreService.gpsRequestTime);
				AcxLog.logInfo(tag, "gps data delay: " + delay + " ms");
			}

			coreService.markGpsData(now);
			coreService.markGpsFix(now);
			coreService.onGpsLocation();
			if (AcxSettings.enableAltitude) {
				float altitude = (float) coreService.distanceFromNetworkLocation(location);
				if (altitude > 3000.0f) {
					coreService.refreshNetworkLocation();
					AcxLog.logInfo(tag, "refresh nw: trigger");
				}
			}
		}
	}

	/**
	 * Needs a full buffer of 8 fixes whose newest is at most 30 s old. The buffer is split into
	 * the older four and the newer four, and the distance between their mean positions is divided
	 * by the gap between their mean times. For example, 40 m over 8000 ms gives 5 m/s.
	 */
	private float averageSpeedFromHistory() {
		float result = -1.0f;
		float lat1 = 0.0f;
		float lng1 = 0.0f;
		float lat2 = 0.0f;
		float lng2 = 0.0f;
		long t1 = 0l;
		long t2 = 0l;
		long maxTime = 0l;
		if (recentLocations.size() != 8) {
			return result;
		}
		for (int i = 0; i < 4; i++) {
			lat1 += recentLocations.get(i).getLatitude();
			lng1 += recentLocations.get(i).getLongitude();
			t1 += recentLocations.get(i).getTime();
			lat2 += recentLocations.get(i + 4).getLatitude();
			lng2 += recentLocations.get(i + 4).getLongitude();
			t2 += recentLocations.get(i + 4).getTime();
			// maxTime ends as the newest fix time.
			if (recentLocations.get(i).getTime() > maxTime) {
				maxTime = recentLocations.get(i).getTime();
			}
			if (recentLocations.get(i + 4).getTime() > maxTime) {
				maxTime = recentLocations.get(i + 4).getTime();
			}
		}
		long now = System.currentTimeMillis();
		if (now - maxTime > 30000l) {
			return result;
		}
		lat1 /= 4.0f;
		lng1 /= 4.0f;
		t1 /= 4;
		lat2 /= 4.0f;
		lng2 /= 4.0f;
		t2 /= 4;
		// Equal mean times would divide by zero, so -1 is returned instead.
		if (t2 == t1) {
			return result;
		}
		float[] results = new float[5];
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		// Distance between the mean positions of the older four and newer four fixes divided by
		// their mean-time gap in seconds, giving metres per second like a fix's own speed.
		result = Math.abs(results[0] * 1000.0f / (t2 - t1));
		return result;

	}

	/**
	 * Only provider fixes with accuracy between 0 and 180 m feed the cluster. A point within 240 m
	 * of both the arrival centroid and its provider's centroid joins it, and enough waiting time
	 * marks an arrival. Before an arrival, three out-of-range points in a row restart the cluster;
	 * after one, distant points that agree with their provider's centroid count toward departure.
	 * Every call, timer runs included, then reaches the periodic refresh check.
	 */
	public void processNewFix(Location loc, int logTimeInSec,
							boolean fromTimer) {
		ContextEvent payload = new ContextEvent(ContextType.PLACE, null);
		long now = System.currentTimeMillis();
		Date nowDate = new Date();
		nowDate.setTime(now);
		boolean isGpsLocProvider = false;
		boolean isOtherLocProvider = false;
		String provider = loc.getProvider();
		if (provider.equals("gps")) {
			isGpsLocProvider = true;
		} else {
			isOtherLocProvider = true;
		}

		if (!fromTimer) {
			if (loc.getAccuracy() < 180.0F && loc.getAccuracy() > 0) {
				// reset bad location count
				badNwLocationCount = 0;
				float results[] = new float[5];

				// Keeps the 8 most recent good fixes, dropping the oldest; averageSpeedFromHistory
				// reads this buffer.
				recentLocations.add(loc);
				while (recentLocations.size() > 8) {
					recentLocations.remove(0);
				}

				lastLocation.setLatitude(loc.getLatitude());
				lastLocation.setLongitude(loc.getLongitude());

				// clusterCount never returns to 0 once it is set, so only the first good fix since
				// the statics were loaded takes this branch; later clusters restart through
				// resetCluster.
				if (clusterCount == 0 && arrivalLat == 0.0) {
					// new cluster
					arrivalLat = loc.getLatitude();
					arrivalLng = loc.getLongitude();

					if (isGpsLocProvider) {
						gpsLat = arrivalLat;
						gpsLng = arrivalLng;
						gpsCount = 1;
					} else {
						otherLat = arrivalLat;
						otherLng = arrivalLng;
						otherCount = 1;
					}
					clusterCount = 1;
					arrivalTimeInSec = logTimeInSec;
					departureCount = 0;

					// store the arrival location
					EventLogger.setArrivalLocation(new GeoPoint(arrivalLat, arrivalLng));

					AcxLog.logInfo(tag, "ALSharedData.setArrivalLocation: (" + arrivalLat + "," + arrivalLng + ") other("+otherLat+","+otherLng+") gps("+gpsLat+","+gpsLng+")");
				} else {
					// continue in a cluster, check for distance away
					// seed the first centroid of this provider type
					if (isGpsLocProvider && gpsCount == 0 && gpsLat == 0.0){
						gpsLat = loc.getLatitude();
						gpsLng = loc.getLongitude();
						gpsCount = 1;
					}else if(isOtherLocProvider && otherCount == 0 && otherLat == 0.0){
						otherLat = loc.getLatitude();
						otherLng = loc.getLongitude();
						otherCount = 1;
					}
					// All three distances reuse the results array; each is read from results[0]
					// straight after its call.
					Location.distanceBetween(arrivalLat, arrivalLng,
										loc.getLatitude(), loc.getLongitude(),
										results);
					float dist = results[0];

					AcxLog.logInfo(tag, "" + dist + "m from centroid (" + arrivalLat
										+ "," + arrivalLng + "), waiting time: "
										+ (logTimeInSec - arrivalTimeInSec));
					
					Location.distanceBetween(gpsLat,gpsLng,loc.getLatitude(),loc.getLongitude(),results);
					float distgps = results[0];
					
					Location.distanceBetween(otherLat,otherLng,loc.getLatitude(),loc.getLongitude(),results);
					float distother = results[0];
					
					Location.distanceBetween(gpsLat,gpsLng,otherLat,otherLng,results);
					float distgpsother = results[0];
					
					AcxLog.logInfo(tag, "isGpsProv:"+isGpsLocProvider+", "+distgps+"m from centroidgps ("+gpsLat+","+gpsLng+")");
					AcxLog.logInfo(tag, "isOtherProv:"+isOtherLocProvider+", "+distother+"m from centroidother ("+otherLat+","+otherLng+")");
					AcxLog.logInfo(tag, distgpsother+"m from centroidgps ("+gpsLat+","+gpsLng+"), centroidother ("+otherLat+","+otherLng+")");
					boolean isDistLTUserStayLimit = false;

					//The point must also be within the stay distance limit of the centroid of its own provider type
					if(((isGpsLocProvider && (distgps < 240.0F))
						|| (isOtherLocProvider && (distother < 240.0F)))){
						isDistLTUserStayLimit = true;
					}
					
					// Each centroid is a running mean; for example, a latitude of 10.0 over 3
					// points plus a new 10.4 gives (10.0*3+10.4)/4 = 10.1.
					if (dist < 240.0F && isDistLTUserStayLimit) {

						// new centroid
						arrivalLat = (arrivalLat
											* clusterCount + loc
															.getLatitude())
											/ (clusterCount + 1);
						arrivalLng = (arrivalLng
											* clusterCount + loc
															.getLongitude())
											/ (clusterCount + 1);
				
						if (isGpsLocProvider) {
							gpsLat = (gpsLat
											* gpsCount + loc
															.getLatitude())
											/ (gpsCount + 1);
							gpsLng = (gpsLng
											* gpsCount + loc
															.getLongitude())
											/ (gpsCount + 1);
							gpsCount ++;
						} else {
							otherLat = (otherLat
											* otherCount + loc
															.getLatitude())
											/ (otherCount + 1);
							otherLng = (otherLng
											* otherCount + loc
															.getLongitude())
											/ (otherCount + 1);
							otherCount ++;
						}
						clusterCount++;
						// Because this resets the count, the out-of-range points that restart a
						// cluster must come in a row.
						declusterCount = 0;

						// Lets see if it is a personal location.
						AcxPlace nearbyPersonalPlace = null;
						// The near-place flag is set here but cleared only by a cluster reset, so
						// it stays set for the rest of the cluster.
						nearbyPersonalPlace = placeDetector.findNearbyPlace(loc);
						AcxLog.logInfo(tag, "dist < ALConfig.SHC_USERSTAY_DISTANCE_LIMIT. Checking personal place");
						if(nearbyPersonalPlace != null) {
							AcxLog.logInfo(tag, "Near personal place");
							UserStayFlags.nearPersonalPlace.set(true);
						} else {
							AcxLog.logInfo(tag, "NOT Near personal place");
						}
						// For example, arrival at 1000 s and a fix at 1130 s gives 130, which
						// meets the 120 s threshold; near a personal place, any wait over 90 s is
						// enough.
						int duration = logTimeInSec - arrivalTimeInSec;
						
						int threshold = 120;
						if (UserStayFlags.wifiOnly) {
							threshold = 180;
						}
						boolean tmpIsNearPersonalPlace = false;
						if(UserStayFlags.nearPersonalPlace.get() && duration > 90){
							tmpIsNearPersonalPlace = true;
						}
						if (duration >= threshold 
							|| tmpIsNearPersonalPlace ) {

							// Arrival actions run once per stay; the early return skips the
							// departure check, the periodic refresh and the final last-location
							// update.
							if (!UserStayFlags.goodPointsCluster.get()) {
								AcxLog.logInfo(tag, "Detected arrival by good points at: "
										+ dateFormat.format(nowDate)  
										+ ", lat/lng="
										+ arrivalLat + "," + arrivalLng+", dist: "+dist
										+ ", latother/lngother="
										+ otherLat + "," + otherLng+", distother: "+distother
										+ ", lat/lnggps="
										+ gpsLat + "," + gpsLng+", distgps: "+distgps
										+ ", duration: "
										+ Long.toString(duration)
										+ " near personal is "+Boolean.toString(tmpIsNearPersonalPlace));
								if(tmpIsNearPersonalPlace && nearbyPersonalPlace != null) {
									EventLogger.logEventWithData(now,EventType.PA,Long.toString(nearbyPersonalPlace.getId()));
								}

								if(stayHelper != null) {
									stayHelper.clear();
								}
								if (wifiScanner != null) {
									wifiScanner.snapshotStayBssids();
								}
								UserStayFlags.goodPointsCluster.set(true);
								UserStayFlags.detectStartTime = now;
								UserStayFlags.lastLocationTime = now;
								UserStayFlags.detectingPoi.set(true);
								AcxLog.logInfo(tag, "[autocheckin] Detect Arrival => start HOT GPS");
								if (coreService != null) {
									coreService.startHotGps();
								}
								updateLastLocation(loc);
								storeArrival(arrivalLat, arrivalLng);
								AcxLog.logInfo(tag, "[rawdataretry] UPDATE_USERSTAY=false");
								UserStayFlags.updateUserStay.set(false);

								departureCount = 0;
								badClusterCount = 0;
								badClusterSent = false;
								setChanged();
								notifyObservers(payload);
								return;

							} else {
								AcxLog.logInfo(tag, "Already clustered.");
							}
						}
					} else {
						AcxLog.logInfo(tag, "!(dist < ALConfig.SHC_USERSTAY_DISTANCE_LIMIT && isDistLTUserStayLimit). DeclusterCount increment to: "+declusterCount);
						declusterCount++;
						// Restarting happens only before an arrival; after one, out-of-range
						// points are handled by the departure check below.
						if (declusterCount >= 3
											&& !UserStayFlags.goodPointsCluster
																.get()) {
							resetCluster(logTimeInSec, loc);
							UserStayFlags.nearPersonalPlace.set(false);	
							AcxLog.logInfo(tag, "declusterCount >= 3 && !ALFlags.GOOD_POINTS_CLUSTER.get(): resetCluster");
						}
					}

					// check for departure
					if (UserStayFlags.goodPointsCluster.get()) {
						AcxLog.logInfo(tag, "ALFlags.GOOD_POINTS_CLUSTER.get() true:arrival generated");
						// Departure distance is measured from the arrival location stored in
						// EventLogger, not from the live centroid.
						GeoPoint arrLoc = EventLogger.getArrivalLocation();

						Location.distanceBetween(arrLoc.getLatitude(),
											arrLoc.getLongitude(),
											loc.getLatitude(),
											loc.getLongitude(), results);
						float dist1 = results[0];
						
						Location.distanceBetween(gpsLat,gpsLng,loc.getLatitude(),loc.getLongitude(),results);
						float distgps1 = results[0];
						
						Location.distanceBetween(otherLat,otherLng,loc.getLatitude(),loc.getLongitude(),results);
						float distother1 = results[0];
						
						Location.distanceBetween(gpsLat,gpsLng,otherLat,otherLng,results);
						float distgpsother1 = results[0];

						AcxLog.logInfo(tag, dist1 + "m from arrloc ("
											+ arrLoc.getLatitude() + ","
											+ arrLoc.getLongitude() + ")");
						AcxLog.logInfo(tag, "isGpsProv:"+isGpsLocProvider+", "+distgps1+"m from centroidgps ("+gpsLat+","+gpsLng+")");
						AcxLog.logInfo(tag, "isOtherProv:"+isOtherLocProvider+", "+distother1+"m from centroidother ("+otherLat+","+otherLng+")");
						AcxLog.logInfo(tag, distgpsother1+"m from centroidgps ("+gpsLat+","+gpsLng+"), centroidother ("+otherLat+","+otherLng+")");
						

						if (dist1 > 240.0F) {
							boolean distGTUserStayLimit = false;
							//The distances to the arrival location and to the provider's centroid must agree
							//within the stay distance limit; otherwise the cluster itself is bad.
							if(((isOtherLocProvider && (Math.abs(dist1 - distother1) < 240.0F))
									|| (isGpsLocProvider && (Math.abs(dist1 - distgps1) < 240.0F)))){
								distGTUserStayLimit = true;
							}
							if (distGTUserStayLimit) {
								// Points back inside the cluster do not clear this count, so the
								// three distant points need not be in a row.
								departureCount++;
								AcxLog.logInfo(tag, "potential departure: increment departure count to: "+departureCount);
								// On the first such point while the controller is idle, the
								// service is made active and runControllerNow is held for 60 s.
								if (!UserStayFlags.shouldRunController()) {
									handler.removeCallbacks(clearFlagRunnable);
									UserStayFlags.runControllerNow.set(true);
									
									if (coreService != null) {
										coreService.becomeActive();
									}
									handler.postDelayed(clearFlagRunnable, 60000);

									AcxLog.logInfo(tag, "potential departure: become active");
								} 
							} else{
							
								badClusterCount++;
								// The seventh inconsistent point logs BCLC and resets the count;
								// badClusterSent then blocks further BCLC events until the next
								// arrival.
								if (badClusterCount > 6 && !badClusterSent) {
									EventLogger.logEvent(now, EventType.BCLC);
									AcxLog.logInfo(tag, "Detected Bad Cluster condition! Send BCLC event. badClusterCount: " + badClusterCount + ", departureCount: " + departureCount);
									badClusterSent = true;
									badClusterCount = 0;
								}								
							}
						}

						// departure after more than two distant points
						if (departureCount > 2) {
							
							if(badClusterSent) {
								AcxLog.logInfo(tag, "Detected end of Bad Cluster Condition. badClusterCount: " + badClusterCount + ", departureCount: " + departureCount);	
							}
							// Clearing these flags ends the stay, so the departure check and the
							// periodic refresh stop until a new arrival.
							UserStayFlags.updateUserStay.set(false);
							UserStayFlags.goodPointsCluster.set(false);
							UserStayFlags.detectingPoi.set(false);
							UserStayFlags.detectStartTime = 0;
							UserStayFlags.lastLocationTime = 0;
							AcxLog.logInfo(tag, "Detected departure at "
												+ dateFormat.format(nowDate)
												+ ", lat/lng: " + arrivalLat
												+ "," + arrivalLng
												+ ", Notifying observers ALData");
							setChanged();
							notifyObservers(payload);
							// The new cluster starts at the departing point, and storeArrival then
							// records that point's coordinates as the arrival location.
							resetCluster(logTimeInSec, loc);
							updateLastLocation(loc);
							storeArrival(arrivalLat, arrivalLng);

						}
					} else {
						AcxLog.logInfo(tag, "ALFlags.GOOD_POINTS_CLUSTER.get() false:arrival not generated.");
					}
				}
				// bad location accuracy
			} else if (loc.getAccuracy() > 0) {
				AcxLog.logInfo(tag, "loc.getAccuracy() > 0: bad accuracy: " + loc.getAccuracy());
				if (UserStayFlags.goodPointsCluster.get()) {
					AcxLog.logInfo(tag, "ALFlags.GOOD_POINTS_CLUSTER.get() true:arrival generated");
					if (stayHelper != null) {
						if (stayHelper.isNewLocation(loc)) {
							float results[] = new float[5];
							GeoPoint arrLoc = EventLogger.getArrivalLocation();
							Location
												.distanceBetween(
																	arrLoc.getLatitude(),
																	arrLoc.getLongitude(),
																	loc.getLatitude(),
																	loc.getLongitude(),
																	results);
							float dist = results[0];
							AcxLog.logInfo(tag, "bad nw location dist ="
												+ Float.toString(dist));
							if (dist > 240.0F) {
								AcxLog.logInfo(
													tag,
													"[deprecated autocheckin] bad nw location dist => start HOT GPS");
								if (!EventLogger.hasEvent("BNP")) {
									EventLogger.logEvent(now,
														EventType.BNP);
								}
							}
						} else if(wifiScanner != null) {
							boolean isNewWifiSig = wifiScanner.checkForGpsTrigger();

							if (isNewWifiSig) {
								wifiScanner.clearStayBssids();
								AcxLog.logInfo(
										tag,
										"[deprecated autocheckin] wifi signature => start Hot GPS");
								if (!EventLogger.hasEvent("WIG")) {
									EventLogger.logEvent(now, EventType.WIG);
								}
								coreService
												.requestHotGps(now);
							}
						}
					}

				} else {


					badNwLocationCount++;
					AcxLog.logInfo(tag,
										"ALFlags.GOOD_POINTS_CLUSTER.get() false:contBadNWLocationCount: "
															+ badNwLocationCount);
					
					// From the seventh poor fix on, each one calls triggerGps; BNPT is logged only
					// when it is not already pending.
					if (badNwLocationCount > 6) {
						if (!EventLogger.hasEvent("BNPT")) {
							EventLogger.logEvent(now,EventType.BNPT);
						}
						if (coreService != null) {
							coreService.triggerGps();
							AcxLog.logInfo(tag, "contBadNWLocationCount triggered gps");
						}
					}
				}
			} else {
				// An accuracy of 0 or below leaves the cluster state unchanged.
				AcxLog.logError(tag, "AcxError: accuracy <= 0");
			}
		} else {
			AcxLog.logInfo(tag, "fromTimer is true");
		}

		// lastLocationTime is set only at arrival, so once 135 s have passed, every fix during the
		// stay, timer runs included, re-sends the arrival until 900 s after detection.
		if (UserStayFlags.lastLocationTime > 0
								&& (now - UserStayFlags.lastLocationTime) > 135000L
								&& (now - UserStayFlags.detectStartTime) < 900000L) {
			if (UserStayFlags.goodPointsCluster.get()) {
				updateLastLocation(loc);
				storeArrival(arrivalLat, arrivalLng);
				UserStayFlags.updateUserStay.set(true);
				AcxLog.logInfo(
									tag,
									"ALFlags.GOOD_POINTS_CLUSTER.get() true: Arrival trigger: "
														+ arrivalLat
														+ ","
														+ arrivalLng
														+ ", Notifying observers ALData");
				setChanged();
				notifyObservers(payload);
			}else{
				AcxLog.logInfo(
					tag, "ALFlags.GOOD_POINTS_CLUSTER.get() false: Arrival trigger not found: "
											+ arrivalLat + "," + arrivalLng);
				
			}
		} else {
			AcxLog.logInfo(tag, "! of (SHC_LAST_UPDATE_TIME>0 && (now-SHC_LAST_UPDATE_TIME>SHC_POST_INTERVAL) && (now-ARRIVAL_TIME<ALConfig.SHC_MAX_WAIT_TIME))");
		}

		// update the last location
		updateLastLocation(loc);

	}

	private void storeArrival(double lat, double lng) {
		GeoPoint location = new GeoPoint(lat, lng);
		EventLogger.setArrivalLocation(location);
	}

	/**
	 * During a stay it reports the arrival centroid; with GPS OFF or OFF2 it reports this fix;
	 * otherwise it reports the last good fix.
	 */
	private void updateLastLocation(Location loc) {
		if (UserStayFlags.goodPointsCluster.get()) {
			GeoPoint location = new GeoPoint(arrivalLat, arrivalLng);
			EventLogger.setLastLocation(location);
		} else if (AcxCoreService.getGpsState() == CoreState.OFF2
							|| AcxCoreService.getGpsState() == CoreState.OFF) {
			GeoPoint location = new GeoPoint(loc.getLatitude(), loc
								.getLongitude());
			EventLogger.setLastLocation(location);
		} else {
			// This passes the shared lastLocation object itself, which later good fixes change in
			// place.
			EventLogger.setLastLocation(lastLocation);
		}
	}

	/**
	 * Only the centroid of this fix's provider is reseeded; the other provider's centroid and
	 * count, and departureCount, are kept.
	 */
	private void resetCluster(int timeInSec, Location loc) {
		arrivalTimeInSec = timeInSec;
		arrivalLat = loc.getLatitude();
		arrivalLng = loc.getLongitude();

		boolean isGpsLocProvider = false;
		if (loc.getProvider().equals("gps")) {
			isGpsLocProvider = true;
		}

		if (isGpsLocProvider) {
			gpsLat = arrivalLat;
			gpsLng = arrivalLng;
			gpsCount = 1;
		} else {
			otherLat = arrivalLat;
			otherLng = arrivalLng;
			otherCount = 1;
		}
		clusterCount = 1;
		declusterCount = 0;

		UserStayFlags.nearPersonalPlace.set(false);
	}

}
