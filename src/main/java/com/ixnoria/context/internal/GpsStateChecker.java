/*
 * Decides, on each watchdog call, whether the GPS state held by AcxCoreService should change.
 * checkAndSwitch reads the current state and gathers evidence: speed samples and a high-speed time
 * ratio built from recent raw location rows, a weighted accuracy, the speed and age of the last
 * fix, and the UserStayFlags. It then walks a chain of checks for that state, where the first
 * matching condition calls service.setGpsState and returns. Counters on the instance (no-data,
 * low-speed, stay-still, walk) carry over between calls, so the checks depend on repeated calls to
 * the same object. GpsStateRecorder receives codes for conditions and transitions and is flushed
 * on most exits.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.ixnoria.context.core.AcxCoreService;
import com.ixnoria.context.internal.LocationProvider.CoreState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GpsStateChecker {

	/**
	 * Caches the service's context and location manager and opens the default shared preferences,
	 * where the OFF branch stores forcewake_time.
	 */
	public GpsStateChecker(AcxCoreService coreService) {
		context = coreService.context;
		service = coreService;
		locationManager = coreService.getLocationManager();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Returns the speed of the provider's last location when the service's last location time is
	 * younger than longStayTimeoutMs and the accuracy is under 50 m. Otherwise it returns -1,
	 * including when there is no location.
	 */
	private float getSpeedFromProvider(String provider) {
		float currentSpeed = -1.0f;
		long dataTime, now;
		Location lastLoc = service.getLastLocation(provider);
		if (lastLoc != null) {
			dataTime = service.getLastLocationTime();
			now = System.currentTimeMillis();
			float accuracy = lastLoc.getAccuracy();
			if (((now - dataTime) < AcxSettings.longStayTimeoutMs) && accuracy < 50) {
				currentSpeed = lastLoc.getSpeed();
				AcxLog.logInfo(LOG_TAG, "Current speed: " + currentSpeed + ", time@" + dataTime + "/" + now
						+ ", a=" + accuracy);
			} else {
				AcxLog.logInfo(LOG_TAG, "Current speed timestamp expired");
			}
		}
		return currentSpeed;
	}
	
	/**
	 * Static, so every instance shares it; each isCentroidMoved call that gets raw data overwrites
	 * it, with null when the window held no rows.
	 */
	private static LatLngE6 lastCentroid;
	private static final String LOG_TAG = GpsStateChecker.class.getSimpleName();

	protected Context context;
	protected SharedPreferences prefs;
	protected int noDataCount = 0; // checks in a row without usable speed data
	protected int lowSpeedCount = 0; // low speed ratio checks postponed in ON
	protected int stayStillCount = 0; // stay still or wifi increase checks in ON/ON2
	protected CoreState gpsState = CoreState.ON; // state at the end of the last check
	protected LocationManager locationManager;
	protected AcxCoreService service;
	/**
	 * Counts consecutive checks, in any state, in which none of arrivalPending, moveDetected or
	 * motionDetected was set; it drives the move to WALK.
	 */
	private int walkCheckCount = 0;

	public void checkAndSwitch() {
		AcxLog.logInfo(LOG_TAG, "[autocheckin] [checkAndSwitch] watchdog.");

		// This local shadows the field and is read before refreshGpsState, so every decision below
		// uses the state as it stood when this check began.
		CoreState gpsState = AcxCoreService.getGpsState();
		service.refreshGpsState();

		long now = System.currentTimeMillis();
		// reset the counters while GPS is off
		if (gpsState == CoreState.OFF) {
			// lowSpeedCount is reset only here, so the three postponed low-ratio checks in ON are
			// spent once per OFF period.
			noDataCount = 0;
			lowSpeedCount = 0;
			stayStillCount = 0;
		}
		if (gpsState == CoreState.HOT) {
			long gpsHotOffTimeInUtcMillis = service.getGpsHotOffTime();
			// HOT ends once the clock passes the service's hot-off time, and removeHotGps then
			// replaces all other checks. Before that time HOT has no branch in the chain below, so
			// only the walk counter update and the final flush run.
			if (now > gpsHotOffTimeInUtcMillis) {
				AcxLog.logInfo(LOG_TAG, String.format(
						"[autocheckin] [checkAndSwitch] hotGps watch dog, time to removeHotGps. (offTimeInUtc=%d)",
						gpsHotOffTimeInUtcMillis));
				AcxLog.logInfo(LOG_TAG, "force stop GPS hot time");
				service.removeHotGps();
				return;
			}
		}

		/**
		 * speed detection
		 */
		float speedLowerBound = 1f;
		// Ratio thresholds for the share of time at or above speedLowerBound (1 m/s, since speeds
		// are metres per logged second). A ratio of 0.3 or more turns WAKEUP on; 0.1 or less
		// counts toward turning GPS off.
		float highSpeedRatioOnLimit = 0.3f;
		float highSpeedRatioOffLimit = 0.1f;
		// Seconds of raw data analysed for the speed ratio.
		int gpsAnalyzePeriod = 10 * 60;
		boolean checkSpeed = true;
		float highSpeedRatio = 0;
		float avgAccuracy = 0;
		int stayTime = 0;
		int totalTime = 0;
		float currentSpeed = 0;
		float mr = 0; // high speed ratio rounded to three decimals
		boolean cannotGetGPSFix = false;
		boolean noFixAndBackToOn = false;
		// Without a fix for this long, GPS is treated as unable to get one: 6 minutes normally,
		// cut to 3 minutes when an arrival is pending or the last Wi-Fi scan found access points.
		long noDataTimeLimit = 6 * 60 * 1000;
		if (UserStayFlags.arrivalPending.get() || !UserStayFlags.currentWifiEmpty.get())
			noDataTimeLimit = 3 * 60 * 1000;
		
		// The speed ratio and accuracy are gathered only in these four states; in the other states
		// highSpeedRatio, mr and avgAccuracy stay at 0.
		if (gpsState == CoreState.ON || gpsState == CoreState.ON2
				|| gpsState == CoreState.WALK || gpsState == CoreState.WAKEUP) {

			// jump directly to driving mode
			if (UserStayFlags.stayCount >= 2){
				AcxLog.logInfo(LOG_TAG, "go driving directly");
				// A stayCount of 2 or more sends these four states to OFF2 before any data is
				// read.
				service.setGpsState(CoreState.OFF2, false);
				GpsStateRecorder.record(gpsState, 1, 16);
				GpsStateRecorder.flush();
				return;
			}
			
			List<LocationRow> recentData = null;
			try {
				// If the raw data manager is closed, the whole check is abandoned and counters and
				// state are left untouched.
				recentData = RawDataManager.getInstance().getRawData(gpsAnalyzePeriod, true);
			} catch (IllegalStateException e) {
				AcxLog.logWithThread(LOG_TAG, "[rawdata] WARNING, manager closed: " + e.getMessage());
				return;
			}
			HashMap<String, Integer> debugInfo = new HashMap<String, Integer>();
			highSpeedRatio = computeSpeedRatio(speedLowerBound, recentData, service,
					debugInfo);

			// Example: a ratio of 0.12345 becomes 123.45, rounds to 123, and is logged as 0.123.
			mr = (float) (Math.round(1000.0 * highSpeedRatio) / 1000d);
			// computeSpeedRatio fills both keys on each of its paths, so these lookups find
			// values.
			stayTime = debugInfo.get("highSpeedTime").intValue();
			totalTime = debugInfo.get("totalTime").intValue();

			// A negative ratio means no speed sample or no sample time was available. Each such
			// check adds one, and more than 10 before the counter is reset can turn GPS off in ON,
			// ON2 and WAKEUP.
			if (highSpeedRatio < 0 && gpsState != CoreState.OFF) {
				noDataCount++;
				AcxLog.logInfo(LOG_TAG, "no data... count=" + noDataCount + ", gpsState=" + gpsState);
			}

			int accuracyAnalyzePeroid = 4 * 60;
			// getRecentAverageAccel returns a time-weighted accuracy in metres, or 0. When that
			// result is a number, it is replaced by the last GPS fix's accuracy if that fix is at
			// most baseTimeoutMs old, or by -1 otherwise. The accuracy tests below ignore values
			// that are not positive.
			avgAccuracy = getRecentAverageAccel(accuracyAnalyzePeroid);
			if (!Float.isNaN(avgAccuracy)) {
				Location location = service.getLastLocation(LocationManager.GPS_PROVIDER);
				if (location != null && now - service.getLastGpsTime() <= AcxSettings.baseTimeoutMs)
					avgAccuracy = location.getAccuracy();
				else
					avgAccuracy = -1;
			}

			AcxLog.logInfo(LOG_TAG, "GPS average accuracy: " + avgAccuracy + "m in the past "
					+ accuracyAnalyzePeroid + " seconds");
		}

		// Any of these three flags resets the walk counter and pulls WALK straight back to ON.
		// Once seven or more checks in a row have seen none of them, ON, ON2 or WAKEUP moves to
		// WALK.
		if (UserStayFlags.arrivalPending.get() || UserStayFlags.moveDetected.get() || UserStayFlags.motionDetected.get()) {
			walkCheckCount = 0;
			if (gpsState == CoreState.WALK) {
				AcxLog.logInfo(LOG_TAG, "walking back to on");
				service.setGpsState(CoreState.ON, false);
				GpsStateRecorder.record(gpsState, 32, 1);
				GpsStateRecorder.flush();
				return;
			}
		} else {
			walkCheckCount++;
			if (walkCheckCount > 6 &&
					(gpsState == CoreState.ON || gpsState == CoreState.ON2 || gpsState == CoreState.WAKEUP)){
				AcxLog.logInfo(LOG_TAG, "go walking directly");
				service.setGpsState(CoreState.WALK, false);
				GpsStateRecorder.record(gpsState, 32, 32);
				GpsStateRecorder.flush();
				return;
			}
		}

		// check switches
		boolean checkCurrentSpeed = true;
		boolean checkNoData = true;

		boolean detectStayStill = true;
		boolean checkCentroid = true;
		
		// checkAccuracy is false, so the accuracy results computed in ON and WAKEUP only reach the
		// recorder and never choose a transition.
		boolean checkAccuracy = false;
		int lowAccuracyOffRadius = 45;
		int highAccuracyOnRadius = 15;

		// Current-speed threshold in m/s: a fresh speed of 2 or more keeps ON or ON2 as they are
		// and moves WAKEUP to ON2.
		int currentSpeedOffLimit = 2;

		AcxLog.logInfo(LOG_TAG, "Checking ... [CURRENT GPS STATE]" + gpsState);
		// STABLE_CWIFI lasts only while the stay detector still reports the stable access point as
		// connected. Otherwise GPS drops to OFF, where the same test can move it back.
		if (gpsState == CoreState.STABLE_CWIFI) {
			// check whether last connected stable cwifi bssid is still connected
			if (!WifiContextManager.getInstance().getStayDetector().isStableConnectedAp()) {
				AcxLog.logInfo(LOG_TAG, "Wifi not connected to stable bssid anymore, jump out of STABLE_CWIFI state");
				service.setGpsState(CoreState.OFF, false);
				return;
			}
			
		} else if (gpsState == CoreState.OFF2) {
			// back to ON unless the user still moves smoothly outside vehicle mode
			boolean gpsOffReason = false;
			// OFF2 holds only while departurePending is set and vehicleMode is not. Either change
			// sends GPS back to ON and restarts the on-timer used by the five-minute timeout.
			if (!UserStayFlags.departurePending.get() || UserStayFlags.vehicleMode.get()) {
				GpsStateRecorder.record(gpsState, 512, 0);
				gpsOffReason = true;
			}
			
			if (gpsOffReason) {
				AcxLog.logInfo(LOG_TAG, "Off2 ==> On, s=" + currentSpeed);
				service.setGpsState(CoreState.ON, false);
				AcxLog.logInfo(LOG_TAG, "Not move smoothly, GPS back to work.");
				GpsStateRecorder.record(gpsState, 0, 1);
				GpsStateRecorder.flush();
				service.setLastGpsOnTime(now);
				return;
			} else {
				AcxLog.logInfo(LOG_TAG, "AcxUserStay in off2, s=" + currentSpeed);
				GpsStateRecorder.record(gpsState, 0, 8);
			}
			
		} else if (gpsState == CoreState.ON || gpsState == CoreState.ON2) {
			//check smooth move
			boolean smoothMove = false;
			boolean backToOn2 = false;
			boolean gpsOnTimeOut = false;
			
			long lastGPSTime = service.getLastGpsTime();
			long lastGPSOnTime = service.getLastGpsOnTime();
			
			// Three ages are taken here. No fix for over a minute blocks the ON-to-ON2 step and
			// sends ON2 back to ON. Being on for over five minutes turns GPS off. No fix for
			// longer than noDataTimeLimit (3 or 6 minutes) also turns it off.
			if (now - lastGPSTime > 1 * 60 * 1000) {
				noFixAndBackToOn = true;
			}
			if (now - lastGPSOnTime > 5 * 60 * 1000) {
				gpsOnTimeOut = true;
			}
			
			if (now - lastGPSTime > noDataTimeLimit) {
				cannotGetGPSFix = true;
			}
			
			// This is -1 when there is no usable fix, so the positive-speed tests below fail for
			// it.
			currentSpeed = getSpeedFromProvider(LocationManager.GPS_PROVIDER);

			// check motion
			boolean ismotionnodata = UserStayFlags.motionDetected
					.get();
			
			// A fresh speed above 5 m/s while motionDetected is clear sets smoothMove, which is
			// the first test in the decision chain below.
			if (currentSpeed > 5 && ismotionnodata == false) {
				smoothMove = true;
				GpsStateRecorder.record(gpsState, 1, 0);
			}
			
			// check 2. slow movement, ON goes to ON2
			if (!noFixAndBackToOn && currentSpeed > 0 && currentSpeed < 5 && now - lastGPSOnTime >= AcxSettings.baseTimeoutMs) {
				// ON moves to ON2 only for a speed strictly between 0 and 5 m/s, a fix within the
				// last minute, and at least baseTimeoutMs since GPS was turned on.
				backToOn2 = true;
			}
			
			// check 3. high speed
			boolean highSpeedOn = false;
			if (currentSpeed >= currentSpeedOffLimit) {
				highSpeedOn = true;
				GpsStateRecorder.record(gpsState, 1, 0);
			}
			
			// check 4. no data
			boolean noDataOn = false;
			boolean lowSpeedOn = false;
			boolean lowSpeedPostpone = false; // low speed ratio, but turning off is postponed
			int offGPSCheckPostponeTimes = 3;
			// noDataCount is cleared when it triggers, so another eleven no-data checks are needed
			// before this fires again.
			if (noDataCount > 10) {
				noDataOn = true;
				GpsStateRecorder.record(gpsState, 2, 0);
				noDataCount = 0;
			}

			// check 5. accuracy
			boolean avgAccuracyVeryLow = false;
			if (!Float.isNaN(avgAccuracy) && avgAccuracy > 0) {
				if (avgAccuracy > lowAccuracyOffRadius) {
					avgAccuracyVeryLow = true;
					GpsStateRecorder.record(gpsState, 4, 0);
				}
			}
			
			// check 6. speed
			if (highSpeedRatio >= 0 && highSpeedRatio <= highSpeedRatioOffLimit) {
				// Example: if nothing earlier in the chain fires and the ratio is 0.05 on four
				// checks, the first three only bump lowSpeedCount and keep ON; the fourth sets
				// lowSpeedOn and turns GPS off. ON2 still advances the count, but the chain acts
				// on these flags only in ON.
				if (lowSpeedCount < offGPSCheckPostponeTimes) {
					lowSpeedPostpone = true;
					lowSpeedCount++;
					GpsStateRecorder.record(gpsState, 8, 0);
				} else {
					lowSpeedOn = true;
					GpsStateRecorder.record(gpsState, 8, 0);
				}
			}

			
			// check 7. wifi
			boolean stayStillOn = false;

			boolean isStayStill = UserStayFlags.arrivalPending.get();
			boolean wifiIncrease = UserStayFlags.wifiEntrance.get();
			if (isStayStill || wifiIncrease) {
				// stayStillOn needs arrivalPending or wifiEntrance to hold on seven consecutive
				// checks: six increments, then the seventh passes the test. A single check without
				// either flag restarts the count.
				if (stayStillCount >= 6) {
					stayStillOn = true;
					GpsStateRecorder.record(gpsState, 32, 0);
					GpsStateRecorder.record(gpsState, 16, 0);
				} else {
					stayStillCount++;
				}
			} else {
				stayStillCount = 0;
			}

			// The first true condition in this chain wins, so its order is the priority. A smooth
			// move beats a lost fix, which beats the five-minute on timeout, and so on down to the
			// ON2/ON swaps.
			if (smoothMove) {
				AcxLog.logInfo(LOG_TAG, "On ==> Off2, s=" + currentSpeed);
				service.setGpsState(CoreState.OFF2, false);
				AcxLog.logInfo(LOG_TAG, "Move smoothly, GPS take a break.");
				GpsStateRecorder.record(gpsState, 0, 16);
				GpsStateRecorder.flush();
				return;
			} 
			else if (cannotGetGPSFix) {
				GpsStateRecorder.record(gpsState, 1024, 2);
				GpsStateRecorder.flush();
				service.setGpsState(CoreState.OFF, false);
				AcxLog.logInfo(LOG_TAG, "GPS no callback. Terminate GPS.");
				return;
			} 
			else if (gpsOnTimeOut) {
				GpsStateRecorder.record(gpsState, 4096, 2);
				GpsStateRecorder.flush();
				service.setGpsState(CoreState.OFF, false);
				AcxLog.logInfo(LOG_TAG, "GPS timeout. Turn off GPS.");
				return;
			} 
			else if (checkCurrentSpeed && highSpeedOn) {
				GpsStateRecorder.record(gpsState, 0, 8);
				GpsStateRecorder.flush();
				return;
			} 
			else if (checkNoData && noDataOn) {
				service.setGpsState(CoreState.OFF, false);
				AcxLog.logInfo(LOG_TAG, "No GPS data. Shut down GPS.");
				AcxLog.logInfo(LOG_TAG, "[ON]=>[Off] No Data count: "
						+ noDataCount);
				GpsStateRecorder.record(gpsState, 0, 2);
				GpsStateRecorder.flush();
				return;
			} 
			else if (checkAccuracy && avgAccuracyVeryLow) {
				service.setGpsState(CoreState.OFF, false);
				AcxLog.logInfo(LOG_TAG, "Low GPS accuracy. Shut down GPS.");
				AcxLog.logInfo(LOG_TAG, "[ON]=>[Off] low accuracy: "
						+ avgAccuracy);
				GpsStateRecorder.record(gpsState, 0, 2);
				GpsStateRecorder.flush();
				return;
			} 
			else if (gpsState == CoreState.ON && checkSpeed && lowSpeedPostpone) {
				AcxLog.logInfo(LOG_TAG, "[ON]=>[Off]checkSpeed ratio="
						+ highSpeedRatio + "|offPostponeCount=" + lowSpeedCount);
				GpsStateRecorder.record(gpsState, 0, 8);
				GpsStateRecorder.flush();
				return;
			} 
			else if (gpsState == CoreState.ON && checkSpeed && lowSpeedOn) {
				service.setGpsState(CoreState.OFF, false);
				AcxLog.logInfo(LOG_TAG, "Speed ratio terminate GPS");
				AcxLog.logInfo(LOG_TAG, "[ON]=>[Off]checkSpeed ratio="
						+ highSpeedRatio + "|offPostponeCount=" + lowSpeedCount);
				GpsStateRecorder.record(gpsState, 0, 2);
				GpsStateRecorder.flush();
				return;
			} 
			else if (detectStayStill && stayStillOn) {
				service.setGpsState(CoreState.OFF, false);
				AcxLog.logInfo(LOG_TAG, "Wifi and sensor Shutdown GPS");
				AcxLog.logInfo(LOG_TAG, "[ON]Wifi and sensor shutdown GPS");
				GpsStateRecorder.record(gpsState, 0, 2);
				GpsStateRecorder.flush();
				return;
			}
			else if (gpsState == CoreState.ON2 && noFixAndBackToOn) {
				GpsStateRecorder.record(gpsState, 1024, 1);
				GpsStateRecorder.flush();
				service.setGpsState(CoreState.ON, false);
				AcxLog.logInfo(LOG_TAG, "GPS back to on from on2.");
				return;
			} 
			else if (gpsState == CoreState.ON && backToOn2){
				GpsStateRecorder.record(gpsState, 1024, 32);
				GpsStateRecorder.flush();
				service.setGpsState(CoreState.ON2, false);
				AcxLog.logInfo(LOG_TAG, "GPS goes to on2.");
				return;
			}
			else
			{
				GpsStateRecorder.record(gpsState, 0, 8);
			}
		} 
		else if (gpsState == CoreState.OFF) {
			// Times are in whole seconds. The gap since GPS went off is capped at the 600-second
			// centroid window, so 900 s off samples 600 s of raw data, while 120 s off samples 120
			// s.
			int currTime = (int) (System.currentTimeMillis() / (1000));
			int lastGPSOffTime = (int) (service.getLastGpsOffTime() / (1000));
			int gpsOffGap = currTime - lastGPSOffTime;

			int centroidSampleTime = 10 * 60;
			int centroidDistanceLimit = 500;

			if (gpsOffGap > centroidSampleTime)
				gpsOffGap = centroidSampleTime;

			SharedPreferences.Editor editor = prefs.edit();
			boolean wifiDecrased = UserStayFlags.wifiExit.get();
			boolean isStayStill = UserStayFlags.arrivalPending.get();
			boolean stableCwifi = WifiContextManager.getInstance().getStayDetector().isStableConnectedAp();

			// A stable connected access point takes priority over every wake-up test.
			if (stableCwifi) {
				AcxLog.logInfo(LOG_TAG, "Wifi connected to a stable bssid while in OFF");
				service.setGpsState(CoreState.STABLE_CWIFI, false);
				return;
			}
			
			// A Wi-Fi exit without arrivalPending wakes GPS and stores forcewake_time two minutes
			// ahead. Returning here leaves networkLocationChanged and cellIdChanged set.
			if (detectStayStill && wifiDecrased && !isStayStill) {
				service.setGpsState(CoreState.WAKEUP, false);
				editor.putLong("forcewake_time",
						System.currentTimeMillis() + 2 * 60 * 1000);
				editor.commit();
				AcxLog.logInfo(LOG_TAG, "Wifi decreased and detect motion, Wake up GPS");
				AcxLog.logInfo(LOG_TAG, "[OFF]=>[Wake]Wifi decreased and detect motion");
				GpsStateRecorder.record(gpsState, 16, 4);
				GpsStateRecorder.record(gpsState, 32, 4);
				GpsStateRecorder.flush();
				return;
			}
			
			boolean networkLocChanged = UserStayFlags.networkLocationChanged.get();
			boolean cellIdChanged = UserStayFlags.cellIdChanged.get();
			
			// do not forget to reset
			UserStayFlags.networkLocationChanged.set(false);
			// Both change flags are consumed before any test uses them, so each change is acted on
			// by at most one OFF check. The WAKEUP branch reads networkLocationChanged without
			// clearing it.
			UserStayFlags.cellIdChanged.set(false);

			// check 1. sensor and network location
			if (detectStayStill && networkLocChanged && !isStayStill) {
				// Network-location wake-ups set forcewake_time 2.5 minutes ahead, against 2
				// minutes for the Wi-Fi-only wake-up above.
				service.setGpsState(CoreState.WAKEUP, false);
				editor.putLong("forcewake_time",
						System.currentTimeMillis() + 2 * 60 * 1000 + 30 * 1000);
				editor.commit();
				AcxLog.logInfo(LOG_TAG, "New network location and detect motion, wake up GPS.");
				AcxLog.logInfo(LOG_TAG, "[OFF]=>[Wake]Network Loc Changed and detect motion");
				GpsStateRecorder.record(gpsState, 32, 4);
				GpsStateRecorder.record(gpsState, 128, 4);
				GpsStateRecorder.flush();
				return;
			} 
			
			//check 2.  wifi and network location
			else if (networkLocChanged && wifiDecrased) {
				// Reached only with arrivalPending set, because a network change without it
				// already returned above.
				service.setGpsState(CoreState.WAKEUP, false);
				editor.putLong("forcewake_time",
						System.currentTimeMillis() + 2 * 60 * 1000 + 30 * 1000);
				editor.commit();
				AcxLog.logInfo(LOG_TAG, "New network location and wifi decreased, wake up GPS.");
				AcxLog.logInfo(LOG_TAG, "[OFF]=>[Wake]Network Loc Changed and wifi decreased");
				GpsStateRecorder.record(gpsState, 16, 4);
				GpsStateRecorder.record(gpsState, 128, 4);
				GpsStateRecorder.flush();
				return;
			} 
			
			// check 3. centroids

			if (checkCentroid && UserStayFlags.clientState != 5) {

				// As with the network tests, the second centroid branch can fire only with
				// arrivalPending set, since a Wi-Fi exit without it returned earlier. Neither
				// centroid branch writes forcewake_time.
				boolean isCentroidMoved = isCentroidMoved(gpsOffGap, centroidDistanceLimit);
				
				if (detectStayStill && isCentroidMoved && !isStayStill) {
					service.setGpsState(CoreState.WAKEUP, false);
					AcxLog.logInfo(LOG_TAG, "Centroid moved and detect motion, wake up GPS");
					AcxLog.logInfo(LOG_TAG, "[OFF]=>[Wake]Centroid moved and detect motion");
					GpsStateRecorder.record(gpsState, 32, 4);
					GpsStateRecorder.record(gpsState, 64, 4);
					GpsStateRecorder.flush();
					return;
				} 
				else if (isCentroidMoved && wifiDecrased) {
					service.setGpsState(CoreState.WAKEUP, false);
					AcxLog.logInfo(LOG_TAG, "Centroid moved and Wifi decreased, wake up GPS");
					AcxLog.logInfo(LOG_TAG, "[OFF]=>[Wake]Centroid moved and wifi decreased.");
					GpsStateRecorder.record(gpsState, 16, 4);
					GpsStateRecorder.record(gpsState, 64, 4);
					GpsStateRecorder.flush();
					return;
				}
			} 
			
			// check 4. smooth move and network location
			boolean ismovesmoothly = UserStayFlags.departurePending.get();
			// Reached only with arrivalPending set and no Wi-Fi exit, since a network change
			// without arrivalPending returned in check 1.
			if (ismovesmoothly && networkLocChanged) {
				service.setGpsState(CoreState.WAKEUP, false);
				AcxLog.logInfo(LOG_TAG, "Smooth driving and new network location, wake up GPS");
				AcxLog.logInfo(LOG_TAG, "[OFF]=>[Wake] Detect smooth driving and new network location");
				GpsStateRecorder.record(gpsState, 512, 4);
				GpsStateRecorder.record(gpsState, 128, 4);
				GpsStateRecorder.flush();
				return;
			} 
			else if (cellIdChanged && !isStayStill){
				service.setGpsState(CoreState.WAKEUP, false);
				AcxLog.logInfo(LOG_TAG, "New cell id and detect motion, wake up GPS");
				AcxLog.logInfo(LOG_TAG, "[OFF]=>[Wake] new cell id and detect motion");
				GpsStateRecorder.record(gpsState, 512, 4);
				GpsStateRecorder.record(gpsState, 2048, 4);
				GpsStateRecorder.flush();
				return;
			}

			else
			{
				GpsStateRecorder.record(gpsState, 0, 8);
			}
		} 
		else if (gpsState == CoreState.WAKEUP) {
			// get gps speed
			boolean highSpeedOn = false;
			boolean smoothMove = false;
			
			Location lastLoc = service.getLastLocation(LocationManager.GPS_PROVIDER);
			currentSpeed = -1.0f;
			// WAKEUP reads the GPS fix directly. It uses a tighter 36 m accuracy limit than
			// getSpeedFromProvider's 50 m, and takes the age from the last GPS time rather than
			// the last location time.
			if (lastLoc != null) {
				if ((service.getLastGpsTime() > System.currentTimeMillis()
						- AcxSettings.longStayTimeoutMs) && lastLoc.getAccuracy() < 36.0f) {
					currentSpeed = lastLoc.getSpeed();
					if (currentSpeed > service.getMaxSpeed())
						service.setMaxSpeed(currentSpeed);
					// The test uses the service's running maximum, not this sample. Any earlier
					// fresh sample of 2 m/s or more therefore keeps highSpeedOn set on later
					// checks with a fresh fix, for as long as the service keeps that maximum.
					if (service.getMaxSpeed() >= currentSpeedOffLimit) {
						GpsStateRecorder.record(gpsState, 1, 0);
						highSpeedOn = true;
					}
				} else {
					AcxLog.logInfo(LOG_TAG, "Current speed timestamp expired");
				}
			}

			// forcecheckin is false here, so its guards below always pass and its branch in the
			// chain is not taken.
			boolean forcecheckin = false;

			// check 6. accuracy
			boolean avgAccuracyOnLow = false;
			boolean avgAccuracyOnHigh = false;
			if (!Float.isNaN(avgAccuracy) && avgAccuracy > 0) {
				if (avgAccuracy > lowAccuracyOffRadius) {
					if (forcecheckin == false) {
						GpsStateRecorder.record(gpsState, 4, 0);
						avgAccuracyOnLow = true;
					}
				} else if (avgAccuracy < highAccuracyOnRadius) {
					GpsStateRecorder.record(gpsState, 4, 0);
					avgAccuracyOnHigh = true;
				}
			}

			// check 7. speed ratio
			boolean speedOn = false;
			boolean speedOff = false;
			boolean noDateOff = false;
			// Example: a ratio of 0.35 sets speedOn and 0.05 sets speedOff. A ratio of 0.2 or -1
			// falls to the no-data test, which needs noDataCount above 10.
			if (highSpeedRatio >= highSpeedRatioOnLimit) {
				AcxLog.logInfo(LOG_TAG, "Wakeup Checking... ratio: "
						+ mr + ", " + stayTime + "/" + totalTime
						+ ". Turning on GPS...");
				AcxLog.logInfo(LOG_TAG, "[WAKE]=>[On] high speed ratio: "
						+ highSpeedRatio);
				GpsStateRecorder.record(gpsState, 8, 0);
				speedOn = true;
			} else if (highSpeedRatio <= highSpeedRatioOffLimit && highSpeedRatio >= 0) {
				if (forcecheckin == false) {
					AcxLog.logInfo(LOG_TAG, "Speed Checking... ratio: "
							+ mr + ", " + stayTime + "/" + totalTime
							+ ". Shut down GPS... [WAKE]=>[Off] high speed ratio: "
							+ highSpeedRatio);
					GpsStateRecorder.record(gpsState, 8, 0);
					speedOff = true;
				}
			}
			// check 8. no data
			else if (checkNoData && noDataCount > 10) {
				AcxLog.logInfo(LOG_TAG, "No GPS data. Shut down GPS. [ON]=>[Off] No Data count: "
						+ noDataCount);
				noDataCount = 0;
				GpsStateRecorder.record(gpsState, 2, 0);
				noDateOff = true;
			}

			//check smooth move
			
			boolean ismotionnodata = UserStayFlags.motionDetected
					.get();
			
			// Same smooth-move rule as in ON, but here it moves WAKEUP to OFF2 after the lost-fix
			// and Wi-Fi tests.
			if (currentSpeed > 5 && ismotionnodata == false) {
				GpsStateRecorder.record(gpsState, 1, 0);
				smoothMove = true;
			}
			
			//check cannot get GPS fix
			long lastGPSTime = service.getLastGpsTime();
			if (now - lastGPSTime > noDataTimeLimit) {
				cannotGetGPSFix = true;
			}

			// check 9. wifi
			boolean wifiIncrease = UserStayFlags.wifiEntrance.get();
			boolean networkLoc = UserStayFlags.networkLocationChanged.get();
			boolean stayStill = UserStayFlags.arrivalPending.get();
			// Priority in WAKEUP: a lost fix comes first, then a Wi-Fi entrance with arrival
			// pending and no network change. Next is a smooth move to OFF2, then a high maximum
			// speed to ON2, and only after those the ratio results.
			if (cannotGetGPSFix){
				GpsStateRecorder.record(gpsState, 1024, 2);
				service.setGpsState(CoreState.OFF, false);
				AcxLog.logInfo(LOG_TAG, "GPS no callback. Shutdown GPS.");
				GpsStateRecorder.flush();
				return;
			}
			else if (wifiIncrease && !networkLoc && stayStill) {
				service.setGpsState(CoreState.OFF, false);
				AcxLog.logInfo(LOG_TAG, "Wifi, network location and motion Shutdown GPS");
				AcxLog.logInfo(LOG_TAG, "[Wakeup]Wifi, network location and motion shut down GPS.");
				GpsStateRecorder.record(gpsState, 16, 0);
				GpsStateRecorder.record(gpsState, 128, 0);
				GpsStateRecorder.record(gpsState, 32, 0);
				GpsStateRecorder.record(gpsState, 0, 2);
				GpsStateRecorder.flush();
				return;
			} else if (smoothMove) {
				AcxLog.logInfo(LOG_TAG, "Wakeup ==> Off2, s=" + currentSpeed);
				service.setGpsState(CoreState.OFF2, false);
				AcxLog.logInfo(LOG_TAG, "Fast enough. Enter driving mode.");
				GpsStateRecorder.record(gpsState, 0, 16);
				GpsStateRecorder.flush();
				return;
			} 
			
			else if (checkCurrentSpeed && highSpeedOn) {
				service.setGpsState(CoreState.ON2, false);
				AcxLog.logInfo(LOG_TAG, "High current speed. Turning GPS on...");
				AcxLog.logInfo(LOG_TAG, "[WAKE]=>[On]current speed: "
						+ service.getMaxSpeed() + "m/s");
				GpsStateRecorder.record(gpsState, 0, 32);
				GpsStateRecorder.flush();
				return;
			}
			 else if (forcecheckin) {
				GpsStateRecorder.record(gpsState, 0, 8);
				GpsStateRecorder.flush();
				return;
			} 
			else if (checkAccuracy && avgAccuracyOnLow) {
				service.setGpsState(CoreState.OFF, false);
				AcxLog.logInfo(LOG_TAG, "Low GPS accuracy. Shut down GPS.");
				AcxLog.logInfo(LOG_TAG, "[WAKEUP]checkAccuracy Low GPS accuracy. Accuracy="
						+ avgAccuracy + "m. Shut down GPS.");
				GpsStateRecorder.record(gpsState, 0, 2);
				GpsStateRecorder.flush();
				return;
			} else if (checkAccuracy && avgAccuracyOnHigh) {
				service.setGpsState(CoreState.ON2, false);
				AcxLog.logInfo(LOG_TAG, "High GPS accuracy. Turning GPS on...");
				AcxLog.logInfo(LOG_TAG, "[WAKEUP]checkAccuracy High GPS accuracy. Accuracy="
						+ avgAccuracy + "m. Turning GPS on...");
				GpsStateRecorder.record(gpsState, 0, 32);
				GpsStateRecorder.flush();
				return;
			} else if (checkSpeed && speedOn) {
				service.setGpsState(CoreState.ON2, false);
				AcxLog.logInfo(LOG_TAG, "Speed ratio turn GPS on.");
				GpsStateRecorder.record(gpsState, 0, 32);
				GpsStateRecorder.flush();
				return;
			} else if (checkSpeed && speedOff) {
				service.setGpsState(CoreState.OFF, false);
				AcxLog.logInfo(LOG_TAG, "Speed ratio shut down GPS.");
				GpsStateRecorder.record(gpsState, 0, 2);
				GpsStateRecorder.flush();
				return;
			} else if (checkSpeed && noDateOff) {
				service.setGpsState(CoreState.OFF, false);
				AcxLog.logInfo(LOG_TAG, "No GPS data. Shut down GPS.");
				GpsStateRecorder.record(gpsState, 0, 2);
				GpsStateRecorder.flush();
				return;
			} else {
				GpsStateRecorder.record(gpsState, 0, 8);
			}
		}
		
		// Only checks that did not return reach this point. Every transition above returns first,
		// so the field keeps the state of the last check that ended here.
		GpsStateRecorder.flush();
		this.gpsState = gpsState;
	}
	
	/**
	 * Compares the newest raw row from the last gpsOffGap seconds with the mean position of all
	 * rows in that window. A distance above centroidDistanceLimit (500 m) and below 100 km counts
	 * as moved. Example: a latest point 600 m from the centroid returns true, while 80 m or 150 km
	 * returns false. A closed manager, no rows, or a zero coordinate returns false.
	 */
	private boolean isCentroidMoved(int gpsOffGap, int centroidDistanceLimit) {
		boolean isCentroidMoved = false;
		List<LocationRow> recentDataCentroid = null;
		try {
			recentDataCentroid = RawDataManager.getInstance().getRawData(gpsOffGap, false);
		} catch (IllegalStateException e) {
			AcxLog.logWithThread(LOG_TAG, "[rawdata] WARNING, manager closed: " + e.getMessage());
			return isCentroidMoved;
		}
		LatLngE6 centroid = computeCentroid(recentDataCentroid);
		lastCentroid = centroid;
		float dist[] = new float[5];
		LocationRow lastRow = getLatestSample(recentDataCentroid);
		if (centroid == null)
			AcxLog.logInfo(LOG_TAG,
					"Centriod is null when checking centroid in GPS OFF");
		else if (lastRow == null)
			AcxLog.logInfo(LOG_TAG,
					"Last point is null when checking centroid in GPS OFF");
		else if (lastRow.getLatE6() != 0 && lastRow.getLngE6() != 0
				&& centroid.getLatE6() != 0 && centroid.getLngE6() != 0) {

			// distanceBetween writes the metres into dist[0]; the coordinates are stored as
			// millionths of a degree.
			Location.distanceBetween(lastRow.getLatE6() / 1E6,
					lastRow.getLngE6() / 1E6,
					centroid.getLatE6() / 1E6, centroid.getLngE6() / 1E6,
					dist);
			int dm = (int) dist[0];
			if (dist[0] > centroidDistanceLimit && dist[0] < 100000) {
				AcxLog.logInfo(LOG_TAG, "centroid moved " + dm + "m");
				isCentroidMoved = true;
			}
		}
		return isCentroidMoved;
	}

	/**
	 * Returns -1, with both debug times set to 0, when no triple of rows yields a speed sample,
	 * such as with fewer than three rows. Otherwise it returns the ratio from
	 * computeHighSpeedRatio, which can also be -1.
	 */
	private float computeSpeedRatio(float speedLowerBound,
			List<LocationRow> recentData, AcxCoreService gsService,
			HashMap<String, Integer> debugInfo) {
		List<SpeedSample> speedList = chooseSpeedList(recentData, gsService);

		float result;
		if (speedList.size() == 0) {
			AcxLog.logInfo("ALAnalyzer", "speed list is empty. buffer row list: "
					+ recentData.toString());
			debugInfo.put("highSpeedTime", new Integer(0));
			debugInfo.put("totalTime", new Integer(0));
			result = -1;
		} else {
			result = computeHighSpeedRatio(speedList, speedLowerBound, debugInfo);
		}
		return result;

	}

	/**
	 * Averages latitude and longitude in millionths of a degree, summing in long so that many rows
	 * cannot overflow, and returns null for an empty list. latSum / size is integer division, so
	 * the mean is truncated before the float multiply and Math.round leaves it unchanged: sums of
	 * 7 over 2 rows give 3.
	 */
	private LatLngE6 computeCentroid(List<LocationRow> samples) {
		long latSum = 0;
		long lngSum = 0;
		int size = 0;
		for (LocationRow row : samples) {
			latSum += row.getLatE6();
			lngSum += row.getLngE6();
			size++;
		}
		return (size == 0) ? null : new LatLngE6(Math.round(latSum / size
				* 1.0f), Math.round(lngSum / size * 1.0f));
	}

	/**
	 * Computes the time-weighted share of samples at or above speedHigherBound, which the caller
	 * passes as its 1 m/s lower bound. Example: 10 s each at 0.5, 1.2 and 2 m/s gives 20/30 =
	 * 0.667. Samples above 45 m/s are left out of both sums; negative ones are logged but still
	 * add to the total.
	 */
	private float computeHighSpeedRatio(List<SpeedSample> speedList,
			float speedHigherBound, HashMap<String, Integer> debugInfo) {
		int totalTime = 0;
		int highSpeedTime = 0;
		for (SpeedSample sample : speedList) {
			if (sample.speed > 45.0f) { // exclude large speed
				continue;
			}
			if (sample.speed < 0) {
				AcxLog.logInfo("computeHighSpeedRatio", "AcxError: negative speed: " + sample.speed);
			}
			if (sample.speed >= speedHigherBound) {
				highSpeedTime += sample.duration;
			}
			totalTime += sample.duration;
		}

		debugInfo.put("highSpeedTime", new Integer(highSpeedTime));
		debugInfo.put("totalTime", new Integer(totalTime));

		float ratio;
		// Returns -1 when no time was counted, which the callers read as no data.
		if (totalTime > 0) {
			ratio = 1f * highSpeedTime / totalTime;
		} else {
			AcxLog.logInfo("ALAnalyzer", "total time is 0. Speed list: "
					+ speedList.toString());
			ratio = -1f;
		}
		return ratio;
	}

	private List<SpeedSample> chooseSpeedList(List<LocationRow> recentData,
			AcxCoreService gsService) {
		return (recentData.size() > 9) ? buildSpeedList(recentData, gsService)
				: buildSpeedList(recentData, gsService);
	}

	/**
	 * Returns the time-weighted accuracy in metres over the last durationInSeconds. It returns 0
	 * when the raw data manager is closed or no row qualifies.
	 */
	private float getRecentAverageAccel(int durationInSeconds) {
		float avg = 0f;
		try {
			List<LocationRow> recentData = RawDataManager.getInstance()
					.getRawData(durationInSeconds, true);
			avg = computeWeightedAverage(recentData);
		} catch (IllegalStateException e) {
			AcxLog.logWithThread(LOG_TAG, "[rawdata] WARNING, manager closed: " + e.getMessage());
		}
		return avg;
	}

	/**
	 * Walks the rows from the end of the list backwards, counting only rows logged in WAKEUP or a
	 * state with a higher value and with a positive accuracy. Each counted row is weighted by the
	 * seconds between it and the next newer counted row, the first measured from now. Example:
	 * with now at 1000, rows at 990 with 2000 and at 960 with 3000 give 10·20 + 30·30 = 1100 over
	 * 40 s, so 27.5 m.
	 */
	private float computeWeightedAverage(List<LocationRow> recentData) {
		float avg = 0f;
		if (recentData == null || recentData.size() == 0)
			return avg;
		int now = (int) (System.currentTimeMillis() / 1000);
		long lastTime = now;
		long time;
		int totalW = 0;
		for (int i = recentData.size() - 1; i >= 0; i--) {
			LocationRow row = recentData.get(i);
			if (row.getGpsState().getValue() >= CoreState.WAKEUP.getValue()) {
				time = row.getLogTime();
				int accE2 = row.getAccuracyE3();
				if (accE2 > 0) {
					long w = lastTime - time;
					lastTime = time;
					totalW += w;
					avg += w * (accE2 * 1e-2f);
				}
			}
		}
		if (totalW > 0) {
			avg /= totalW;
		}
		return avg;
	}

	/**
	 * Turns each window of three consecutive rows into one speed sample in metres per logged
	 * second. If the path through the middle row is at least twice the straight distance from
	 * first to last, speed is the end-to-end distance over the end-to-end time. Otherwise it
	 * averages the two segment speeds, halving one alone when the other segment has zero time.
	 */
	private List<SpeedSample> buildSpeedList(List<LocationRow> recentData,
			AcxCoreService gsService) {
		ArrayList<SpeedSample> speedList = new ArrayList<SpeedSample>();
		float d01, d12, d02;
		long time;
		float speed;
		float[] dist = new float[5];
		for (int i = 0; i < recentData.size() - 2; i++) {
			LocationRow br0 = recentData.get(i);
			LocationRow br1 = recentData.get(i + 1);
			LocationRow br2 = recentData.get(i + 2);

			Location.distanceBetween(br0.getLatE6() / 1E6,
					br0.getLngE6() / 1E6, br2.getLatE6() / 1E6,
					br2.getLngE6() / 1E6, dist);
			d02 = dist[0];
			Location.distanceBetween(br0.getLatE6() / 1E6,
					br0.getLngE6() / 1E6, br1.getLatE6() / 1E6,
					br1.getLngE6() / 1E6, dist);
			d01 = dist[0];
			Location.distanceBetween(br1.getLatE6() / 1E6,
					br1.getLngE6() / 1E6, br2.getLatE6() / 1E6,
					br2.getLngE6() / 1E6, dist);
			d12 = dist[0];

			// Example: d01 = d12 = 100 m with d02 = 20 m passes (200 ≥ 40) and uses 20 m over the
			// full span. d01 = 100 m in 10 s and d12 = 60 m in 20 s with d02 = 150 m fails and
			// gives 5 + 1.5 = 6.5 m/s.
			if (d01 + d12 >= 2f * d02) {
				long dt = br2.getLogTime() - br0.getLogTime();

				if (dt == 0) {
					continue;
				}
				speed = d02 / dt;
				time = Math.round((br0.getLogTime() + br2.getLogTime()) / 2);
			} else {
				long dt01 = br1.getLogTime() - br0.getLogTime();
				long dt12 = br2.getLogTime() - br1.getLogTime();
				if (dt01 == 0 && dt12 == 0) {
					continue;
				}
				if (dt01 == 0) {
					speed = d12 / dt12 / 2f;
				} else if (dt12 == 0) {
					speed = d01 / dt01 / 2f;
				} else {
					speed = d01 / dt01 / 2f + d12 / dt12 / 2f;
				}
				time = br1.getLogTime();
			}
			// Distances are non-negative, so a negative speed comes only from a negative time
			// difference. In that case the list built so far is returned and later triples are
			// dropped.
			if (speed < 0) {
				AcxLog.logInfo("ALAnaylzer", "AcxError: speed less than 0! speed="
						+ speed);
				return speedList;
			}
			// Each sample counts half its three-row span. With rows every 10 s, each 20 s window
			// contributes 10 s, so the durations add up to roughly the covered time without double
			// counting.
			int timeDiff = Math.round((br2.getLogTime() - br0.getLogTime()) / 2);
			speedList.add(new SpeedSample(speed, time, timeDiff));
		}
		return speedList;
	}

	/**
	 * Returns the row with the greatest log time, the first one on ties, or LocationRow.EMPTY for
	 * an empty list.
	 */
	private LocationRow getLatestSample(List<LocationRow> recentData) {
		int latestIndex = -1;
		long maxTime = -1;
		for (int i = 0; i < recentData.size(); i++) {
			LocationRow r = recentData.get(i);
			long time = r.getLogTime();
			if (time > maxTime) {
				maxTime = time;
				latestIndex = i;
			}
		}
		return (latestIndex >= 0) ? recentData.get(latestIndex)
				: LocationRow.EMPTY;
	}

}
