/*
 * Decides from successive Wi-Fi scans whether the user has settled at a place or left it, and
 * publishes the result through the shared UserStayFlags. processWifiContext compares each new
 * WifiContext with up to ten buffered ones by cosine similarity, maximum level and recurrence of
 * the strongest BSSID. It then moves bounded enter and exit counters and sets WIFI_ENTRANCE and
 * WIFI_EXIT. Finally it records the context as the last one, in an 80-slot recent buffer and in a
 * 30-slot pending queue. Callers read the last context, drain the queue, snapshot recent BSSIDs as
 * the stay set and test later scans against that set.
 */
package com.ixnoria.context.internal;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class WifiStayDetector {

	static final String TAG = WifiStayDetector.class.getSimpleName();
    /**
     * Guards only the pending queue's offer and drain; the other fields are read and written
     * without it.
     */
    private final Object lock = new Object();
    /**
     * Set only by addToRecentBuffer and cleared by clearLastScanResult; every getLast* accessor
     * falls back to null or 0 while it is null.
     */
    private WifiContext lastWifiContext = null; 
    /**
     * Timestamp of the scan that first showed the current connected BSSID; 0 means no connection
     * stretch is being timed.
     */
    private long stableApStartTime = 0L; 
    private boolean isStableAp = false;

    /**
     * enterCount climbs from 0 to 3 on similar scans and drops to 0 on a dissimilar one. exitCount
     * starts at 3 and moves by one either way within 0..3, so from the start it takes three
     * dissimilar scans in a row to reach 0.
     */
    private int enterCount = 0;
    private int exitCount = 3;
    /**
     * Sliding window of the last ten outcomes, 1 for similar and 0 for dissimilar, with the oldest
     * at index 0.
     */
    private int[] similarityHistory = new int[10];

	/* hold recent wifi contexts in circular buffer */
	private final CircularBuffer<WifiContext> recentWifiContextBuffer 
		= new CircularBuffer<WifiContext>(80);
	
	/* pending wifi contexts in queue */
	private final BlockingQueue<WifiContext> pendingWifiContextQueue 
		= new LinkedBlockingQueue<WifiContext>(30);
    
    /* BSSID set snapshot taken from the recent buffer */
	private final Set<String> stayBssidSet = new HashSet<String>();
    
    public WifiStayDetector() {
        assert (recentWifiContextBuffer != null): "Circular buffer must not be null.";
        assert (stayBssidSet != null): "WiFi stay BSSID set must not be null.";
    }
    
    /**
     * Returns a fresh copy of the last context's list, or null when there is none.
     */
    public List<ScanResult> getLastScanResults() {
        return (null != this.lastWifiContext) ? this.lastWifiContext.getScanResults() : null;
    }

    public long getLastScanTime() {
        return (null != this.lastWifiContext) ? this.lastWifiContext.getTimestampMillis() : 0L;
    }

    public int getLastScanApCount() {
        List<ScanResult> lastScanResultList = 
                (null != this.lastWifiContext) ? lastWifiContext.getScanResults() : null;
                
        return (null != lastScanResultList) ? lastScanResultList.size() : 0;
    }

    public WifiInfo getLastConnectedWifiInfo() {
    	return (null != this.lastWifiContext) ? this.lastWifiContext.getConnectedWifiInfo() : null;
    }

    /**
     * drainTo moves every queued context into the new list under the lock, so an offer from
     * addToRecentBuffer cannot interleave. An empty queue yields an empty list, never null.
     */
    public ArrayList<WifiContext> drainPendingWifiContexts() {
    	
    	ArrayList<WifiContext> wifiContextList = new ArrayList<WifiContext>(); 
		
		synchronized (this.lock) {
			AcxLog.logInfo(TAG, "getPendingWifiScanJsonStrings(): " + this.pendingWifiContextQueue.size());
			
			this.pendingWifiContextQueue.drainTo(wifiContextList);
		}
		
		return wifiContextList;
    }

    public void logWifiScanStart(final WifiContext currentWifiContext) {
        AcxLog.logInfo(TAG, "[wifi shc]: start processing wifi data");
    }
    
    /**
     * Throws on a null GPS state even when the context is empty. A null or empty context is not
     * buffered: with location enabled it only sets WIFI_EXIT when some buffered scan is non-empty,
     * and the counters, history and last context stay as they were.
     */
    public void processWifiContext(final WifiContext currentWifiContext, final LocationProvider.CoreState currentGpsState) {

        if (null == currentGpsState) {
        	throw new IllegalArgumentException("currentGpsState cannot be null.");
        }
        
        /* if current wifi context is empty, check the buffer and return */
        if (null == currentWifiContext || currentWifiContext.getScanResults().isEmpty()) {
            if(AcxSettings.enableLocation){
                if(containsNonEmptyScanResult(recentWifiContextBuffer)){
                	AcxLog.logInfo(TAG, "[wifi] current scan is empty, but buffer contains non-empty scan => Set WIFI_EXIT to true.");
                	UserStayFlags.wifiExit.set(true);
                } else {
                	AcxLog.logInfo(TAG, "[wifi] current scan is empty, and buffer doesn't contain non-empty scan => do nothing.");
                }
            }
        	return ;
        } 
        
        /* Step 1: extract local info from current scan (scan time and AP info) */        
        final long currentScanTime = currentWifiContext.getTimestampMillis();
        final List<ScanResult> currentScanResultList = currentWifiContext.getScanResults();
        if (currentScanResultList.isEmpty()) {
        	AcxLog.logError(TAG, "currentScanResult must not be empty.");
        }
        
        final int currentScanMaxLevel = WifiScanUtils.maxLevel(currentScanResultList); /* signal strength (db) */
        // Index 0 is taken as the strongest AP, so this depends on the caller passing the list
        // ordered by level.
        final String bssidOfCurrentMaxLevel = currentScanResultList.get(0).BSSID;  /* get BSSID of maximum signal level */
        // MIN_VALUE marks that no buffered scan was compared; updateAlarmOnFlag then sees a level
        // at or below -80 and changes nothing.
        int bufferScanMaxLevel = Integer.MIN_VALUE;
        int bufferScanMaxLevelIncrease = Integer.MIN_VALUE;
        int countRecentScansContainingCurrentMaxBssid = 0;
        float similarityFromBuffer = Float.MAX_VALUE;
        int buffScanCounter = 0;
        float totalSimilarity = 0.0f;
        
        /* Step 2: compare current scan result with recent scan buffer */
        int actualBufferSize = Math.min(this.recentWifiContextBuffer.capacity(), 10);
        // Reads entries by indexing back from getHead(). Entries that come back null are skipped
        // and do not count toward the average.
        for (int p = this.recentWifiContextBuffer.getHead(), i = 0, n = actualBufferSize; i < n; ++i ) {
        	WifiContext bufferedInfo = this.recentWifiContextBuffer.get(p-i);
        	
        	if (null == bufferedInfo) {
        		AcxLog.logInfo(TAG, "[wifi] bufferedInfo=null, skip.");
        		continue;
        	}

            List<ScanResult> bufferedScanResultList = bufferedInfo.getScanResults();
            long bufferedScanTime = bufferedInfo.getTimestampMillis();
            
            /* compare current with buffered */
            if (bufferedScanTime != currentScanTime) {
            	
            	/* Compare the max signal of the buffered with that of current. */
                int bufferedMaxLevel = WifiScanUtils.maxLevel(bufferedScanResultList);
                
                // Caps each buffered maximum at -60, so a very strong buffered scan counts no
                // higher than -60 in bufferScanMaxLevel. For example, -45 becomes -60 and -72
                // stays -72.
                bufferedMaxLevel = (bufferedMaxLevel > -60) ? -60 : bufferedMaxLevel;
                bufferScanMaxLevel = Math.max(bufferScanMaxLevel, bufferedMaxLevel); /* largest signal strength */
                bufferScanMaxLevelIncrease = Math.max(bufferScanMaxLevelIncrease, bufferedMaxLevel-currentScanMaxLevel); /* maximum increase in signal strength */
            	/* Check if the max-signal AP is also included in the buffered scan. */
                for (ScanResult each : bufferedScanResultList) {
                    // Matches when the current strongest BSSID ends with the buffered one; the
                    // break counts each buffered scan at most once.
                    if (bssidOfCurrentMaxLevel.endsWith(each.BSSID)) {
                        ++countRecentScansContainingCurrentMaxBssid;
                        break;
                    }
                }
            	
            	/* Compute similarity between current and buffered scan results. */
                float similarityComputed = WifiScanUtils.cosineSimilarity(bufferedScanResultList, currentScanResultList);
                totalSimilarity += similarityComputed;
    			
                ++buffScanCounter;
                
                similarityFromBuffer = Math.min(similarityFromBuffer, similarityComputed);
            } else {
            	AcxLog.logError(TAG, "[wifi] current and buffered timestamp is same, skip.");
            }
        } /* for each scan in buffer */
        // With nothing compared, the average defaults to 1.0, which passes the 0.6 threshold
        // below. For example, similarities 0.8, 0.5 and 0.7 average 0.667 and count as similar,
        // while 0.5 and 0.6 average 0.55 and do not.
        float averageSimilarity = (buffScanCounter > 0) ? totalSimilarity / buffScanCounter : 1.0f;
        
	    /* set SetAlarmOnFlag based on the max RSSI in the buffer */
        updateAlarmOnFlag(actualBufferSize, bufferScanMaxLevel, currentGpsState);

        /* Step 3: Judge stay case based on current scan and buffer. */
        boolean isWifiScanSimilar = (averageSimilarity > 0.6f);
        
        boolean isWifiStrong = isWifiStrong(currentScanMaxLevel);
        // The strongest BSSID counts as stable when it appears in at least 3 of the compared
        // buffered scans.
        boolean isMaxBssidStable = isMaxBssidStable(countRecentScansContainingCurrentMaxBssid);
        
        /* Step 5: calculate enter and exit count based on the judgment in step 3 */
        updateEnterCount(isWifiScanSimilar);
        updateExitCount(isWifiScanSimilar);
        AcxLog.logInfo(TAG, String.format("[wifi] (after updateEnterCount/updateExitCount) countEnter=%d, countExit=%d", enterCount, exitCount));

        // The count is only logged; the history array itself carries over to the next call.
        int numberOfSimilarScans = countSimilarScans(isWifiScanSimilar);
        AcxLog.logInfo(TAG, String.format("[wifi] (update) avgSimScore: %f, #similarScans: %d", 
                averageSimilarity, numberOfSimilarScans));
        
        /* Step 6: check for whether we want to find place */
        checkExit(exitCount, currentGpsState, isWifiStrong, isMaxBssidStable);
        // Runs after checkExit and reads enterCount afresh. Each check can overwrite the other's
        // counter: an exit zeroes enterCount, and an entrance resets exitCount to 3.
        checkEnter(enterCount, currentGpsState);
        AcxLog.logInfo(TAG, String.format("[wifi] (after checkEnter/checkExit) countEnter=%d, countExit=%d", enterCount, exitCount));

        /* log start of wifi processing if enabled */
        if (AcxSettings.enableWifiReliable) {
            logWifiScanStart(currentWifiContext);
        }
        
        /* Step 7: update buffer by adding current scan */
        this.addToRecentBuffer(currentWifiContext);
    }

    /**
     * Clears the set-alarm-on flag when the buffer is non-empty, its max level is above -80
     * and GPS is off.
     */
    private void updateAlarmOnFlag(final int bufferSize, final int bufferedMaxLevel, final LocationProvider.CoreState currentGpsState) {
        // bufferSize is the comparison window length passed by the caller, not the number of
        // non-null entries found.
        boolean nonEmptyBuffer = (bufferSize > 0);
        boolean lowRSSI = (bufferedMaxLevel <= -80);
        // For example, a buffered maximum of -60 with GPS OFF clears the alarm state. A maximum of
        // -85, or any GPS state other than OFF, leaves it untouched.
        if ( true == nonEmptyBuffer & ( false == lowRSSI ) && ( currentGpsState == LocationProvider.CoreState.OFF ) ) {
            UserStayFlags.recordAlarmState(false);
            AcxLog.logInfo(TAG, "[wifi] updateSetAlarmOnFlag to false.");
        } else {
        	AcxLog.logInfo(TAG, "[wifi] no changes to updateSetAlarmOnFlag.");
        }
    }

    /**
     * Walks every index from 0 to capacity-1 and stops at the first context with a non-empty list;
     * a null buffer counts as having none.
     */
    private boolean containsNonEmptyScanResult(final CircularBuffer<WifiContext> circularBuffer) {
        boolean containsNonEmpty = false;
        
        if (null != circularBuffer) {
            for (int i = 0, n = circularBuffer.capacity(); i < n; ++i) {
            	WifiContext wifiContext = circularBuffer.get(i);
                if (null != wifiContext && (false == wifiContext.getScanResults().isEmpty())) {
                    containsNonEmpty = true;
                    AcxLog.logInfo(TAG, "[wifi] [containsNonEmptyScanResultList] contains non-empty scan.");
                    break;
                }
            } /* for each scan in buffer */
            
            if (false == containsNonEmpty) {
            	AcxLog.logInfo(TAG, "[wifi] [containsNonEmptyScanResultList] contains no non-empty scan.");
            }
        } else {
        	AcxLog.logInfo(TAG, "[wifi] [containsNonEmptyScanResultList] buffer is null, return false.");
        }
        
        return containsNonEmpty;
    }
    
    /**
     * True only for a non-null info whose BSSID is non-null and not all zeros; it logs but sets no
     * flag.
     */
    private boolean checkConnectedWifi(final WifiInfo wifiApInfo) {
    	
        boolean isConnected = false;
        
        if (null != wifiApInfo) {            
            String bssid = wifiApInfo.getBSSID();
            if (null != bssid && false == bssid.equalsIgnoreCase("00:00:00:00:00:00")) {
                isConnected = true;
                AcxLog.logInfo(TAG, String.format("[wifi] [checkConnectedWifi] connected to %s. => WIFI_CONNECTED=true", bssid));
            } else {
                
                if (null == bssid) {
                    bssid="null";
                }
                AcxLog.logInfo(TAG, String.format("[wifi] [checkConnectedWifi] disconnected. bssid:%s. WIFI_CONNECTED=false.", bssid));
            }
        } else {
        	AcxLog.logInfo(TAG, "[wifi] [checkConnectedWifi] Do nothing (connectedWifiInfo=null).");
        }
    	
    	return isConnected;
    }

    /**
     * Runs the stable-AP timing before overwriting lastWifiContext, because the timing compares
     * against the previous context's connected BSSID. isStableAp is cleared first, so it ends true
     * only when this call finds the same BSSID at least 600000 ms after the timer started.
     */
    private void addToRecentBuffer(final WifiContext wifiContext) {
    	
        this.isStableAp = false;
        AcxLog.logInfo(TAG, "[wifi_scan_opt] addToRecentWifiContextBuffer");
        if (null != wifiContext) {     
			/* track how long the same AP stays connected */
			NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(
					wifiContext.getConnectedWifiInfo().getSupplicantState());
			WifiInfo lastScanWifiConnectionInfo =
					(null != this.lastWifiContext) ? 
					this.lastWifiContext.getConnectedWifiInfo() : null;
			// The detailed state is used only in this log line.
			AcxLog.logInfo(TAG, "[wifi_scan_opt] addToRecentWifiContextBuffer state is " + state.toString());
							
			// A null previous info, or a current scan without a real BSSID, stops the timer by
			// zeroing stableApStartTime.
			if (null != lastScanWifiConnectionInfo && 
					checkConnectedWifi(wifiContext.getConnectedWifiInfo())) {
				if (0 != this.stableApStartTime) {
					// checkConnectedWifi succeeding on the previous info guarantees its BSSID is
					// non-null before equals runs; a different BSSID restarts the timer at this
					// scan.
					if (checkConnectedWifi(lastScanWifiConnectionInfo) && 
						lastScanWifiConnectionInfo.getBSSID().equals(
									wifiContext.getConnectedWifiInfo().getBSSID()))
					{
						// For example, a timer started at 1,000,000 ms and a scan at 1,600,000 ms
						// give 600,000 ms, exactly ten minutes, so the AP counts as stable.
						if (wifiContext.getTimestampMillis() - this.stableApStartTime >= 600000L) {
							this.isStableAp = true;
							AcxLog.logInfo(TAG, "[wifi_scan_opt] addToRecentWifiContextBuffer: isConnectedToStableAP " + wifiContext.getConnectedWifiInfo().getBSSID());
						}
					} else {
						this.stableApStartTime = wifiContext.getTimestampMillis();
						AcxLog.logInfo(TAG, "[wifi_scan_opt] addToRecentWifiContextBuffer: set initial time #1");
					}
				} else {
					this.stableApStartTime = wifiContext.getTimestampMillis();
					AcxLog.logInfo(TAG, "[wifi_scan_opt] addToRecentWifiContextBuffer: set initial time #2");
				}
				AcxLog.logInfo(TAG, "[wifi_scan_opt] addToRecentWifiContextBuffer: Connected " + wifiContext.getConnectedWifiInfo().getBSSID());
			} else {
				this.stableApStartTime = 0L;
			}
		}

        boolean offerResult;
        synchronized (this.lock) {
	    	// offer does not block: with 30 contexts already pending it returns false and this one
	    	// is left out of the queue, though it is still buffered below.
	    	offerResult = this.pendingWifiContextQueue.offer(wifiContext);
    	}
        AcxLog.logInfo(TAG, "[wifi_scan_opt] addToPendingWifiContextReadQueue: " 
        		+ (offerResult ? "Success " : "Failed ") 
        		+ this.pendingWifiContextQueue.size()); 
        
        // Updating the buffer and lastWifiContext last means the next processWifiContext call
        // compares against this context.
        this.recentWifiContextBuffer.add(wifiContext);
        this.lastWifiContext = wifiContext;
    }
    
    /* true if connected to the same AP for at least 10 minutes */
    public boolean isStableConnectedAp() {
    	
    	return this.isStableAp;
    }

    /**
     * Shifts the window left, dropping the oldest value, and adds the new value at index 9, so the
     * result is the number of similar scans among the last ten (0 to 10). For example, a window
     * holding five 1s, whose dropped value was 1, with a new 0 yields 4.
     */
    private int countSimilarScans(final boolean isWifiScanSimilar) {
        int numberOfSimilarScans = 0;

        /* shift all data to left */
        for (int i=0; i < 9; ++i) {
            similarityHistory[i] = similarityHistory[i+1];
            numberOfSimilarScans += similarityHistory[i];
        }

        /* append latest value */
        similarityHistory[9] = (isWifiScanSimilar ? 1 : 0);
        numberOfSimilarScans += similarityHistory[9];

        return numberOfSimilarScans;
    }

    /**
     * The strongest current AP must be above -70: -65 is strong, -70 is not.
     */
    private boolean isWifiStrong(final int currentScanMaxLevel) {
        return (currentScanMaxLevel > -70);
    }
    
    private boolean isMaxBssidStable(final int countRecentScansContainingCurrentMaxBssid) {
        return (countRecentScansContainingCurrentMaxBssid >= 3);
    }

    /**
     * update Enter-Count based on if wifi scan is similar with previous scan or not.
     *
     * @param isWifiScanSimilar is WIFI scan similar
     */
	private void updateEnterCount(final boolean isWifiScanSimilar) {
	    if (isWifiScanSimilar) {
	        incrementEnterCount();
	    } else {
	        resetEnterCount();
	    }
	}

    /**
     * update Exit-Count based on if wifi scan is similar with previous scan or not.
     *
     * @param isWifiScanSimilar is WIFI scan similar
     */
	private void updateExitCount(final boolean isWifiScanSimilar) {
	    if (isWifiScanSimilar) {
	        incrementExitCount();
	    } else {
	        decrementExitCount();
	    }
	}

    private void incrementEnterCount() {
        enterCount = Math.min( enterCount + 1, 3 );
    }
    
    private void incrementExitCount() {
        exitCount = Math.min( exitCount + 1, 3 );
    }

    private void resetEnterCount() {
        enterCount = 0;
    }

    private void decrementExitCount() {
        exitCount = Math.max(exitCount - 1, 0);
    }


    /**
     * WIFI_ENTRANCE is true if enter-count reach threshold and gps-status is WAKEUP, ON or ON2.
     */
	private void checkEnter(final int countEnter, final LocationProvider.CoreState currentGpsState) {
		// Entrance needs three similar scans in a row and GPS in WAKEUP, ON or ON2. It refills
		// exitCount to 3, so a later exit again needs three dissimilar scans. The flag is
		// rewritten on every call, so it holds true only after a call that met the condition.
		if (countEnter == 3 &&
		        (currentGpsState == LocationProvider.CoreState.WAKEUP || currentGpsState == LocationProvider.CoreState.ON || currentGpsState == LocationProvider.CoreState.ON2)) {
		    UserStayFlags.wifiEntrance.set(true);
		    
		    exitCount = 3;
		} else {
		    UserStayFlags.wifiEntrance.set(false);
		}
		AcxLog.logInfo(TAG, String.format("[wifi] (checkEnter) count=%d gps=%s => WIFI_ENTRANCE=%b",
		        countEnter, currentGpsState.name(), UserStayFlags.wifiEntrance.get()));
	}

    /**
     * WIFI_EXIT is true if exit-count is ZERO && gps-status is {off} && WIFI is NOT Strong && 
     * AP is NOT stable.
     */
    private void checkExit(final int countExit, final LocationProvider.CoreState currentGpsState,
    		final boolean isWifiStrong, final boolean isMaxBssidStable) {
        // A true result zeroes enterCount, so a new entrance needs three fresh similar scans; any
        // failing condition writes false, and the flag is rewritten on every call.
        if (countExit == 0 && currentGpsState == LocationProvider.CoreState.OFF && false == isWifiStrong && false == isMaxBssidStable) {
            UserStayFlags.wifiExit.set(true);
            
            enterCount = 0;
        } else {
            UserStayFlags.wifiExit.set(false);
        }
        AcxLog.logInfo(TAG, String.format("[wifi] (checkExit) count=%d gps=%s strong=%b stable=%b => WIFI_EXIT=%b",
                countExit, currentGpsState.name(), isWifiStrong, isMaxBssidStable, UserStayFlags.wifiExit.get()));
    }

    /**
     * Reads the counter as left by the last processWifiContext, including any reset made by
     * checkExit.
     */
    public boolean isEnterConfirmed() {
    	
        return 3 == this.enterCount;
    }
    
    /**
     * Drops only the last context, so the getLast* accessors return null or 0 afterwards; the
     * recent buffer, pending queue, counters and history keep their contents.
     */
    public void clearLastScanResult() {
    	
    	this.isStableAp = false;
    	AcxLog.logInfo(TAG, "[wifi] clearLastScanResult");
    	
    	this.lastWifiContext = null;
    }

	/**
	 * Replaces the stay set rather than merging into it, using the BSSIDs that
	 * WifiScanUtils.recentBssids takes from the recent buffer for the given look-back.
	 */
	public void snapshotStayBssids(final long timeLimitInMillis) {
		
		this.stayBssidSet.clear();
		this.stayBssidSet.addAll(WifiScanUtils.recentBssids(this.recentWifiContextBuffer, timeLimitInMillis));
		logBssidSet("[wifi] snapshot bssids: ", this.stayBssidSet);
	}
	
	private void logBssidSet(final String message, final Set<String> bssidSet) {
        StringBuilder sb = new StringBuilder();
        sb.append(message);
        for (String bssid: bssidSet) {
        	sb.append(bssid);
        	sb.append(",");
        }
        AcxLog.logInfo(TAG, sb.toString());
	}

	/**
	 * True only when both sets are non-empty and disjoint. A stay set {a, b} against a scan {c}
	 * gives true, against {b, c} gives false, and an empty stay set gives false whatever was
	 * scanned.
	 */
	public boolean hasNoCommonBssid(final List<ScanResult> currentScanResultList) {
		Set<String> currentBssidSet = WifiScanUtils.extractBssids(currentScanResultList);
    	AcxLog.logInfo(TAG, String.format("[wifi] check #common BSSID (#WifiStayBssidSet=%d, #currentBssidSet=%d)", 
    					stayBssidSet.size(), 
    					currentBssidSet.size()));

		if (!stayBssidSet.isEmpty() && !currentBssidSet.isEmpty()) {
			Set<String> setIntersection = new HashSet<String>(stayBssidSet);
			setIntersection.retainAll(currentBssidSet);
			
	    	AcxLog.logInfo(TAG, String.format("[wifi] #intersection=%d", 
	    					setIntersection.size()));
			
			if (setIntersection.isEmpty()) {
		    	AcxLog.logInfo(TAG, String.format("[wifi] has no common BSSID")); 
				return true;
			}
		}
		
    	AcxLog.logInfo(TAG, String.format("[wifi] has common BSSID")); 
		return false;
	}

	public void clearStayBssids() {
    	AcxLog.logInfo(TAG, "[wifi] clearWifiStayBssidSet.");
		this.stayBssidSet.clear();
	}
}
