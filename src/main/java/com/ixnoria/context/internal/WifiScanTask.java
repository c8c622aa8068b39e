package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

/**
 * Task to be scheduled for Wifi scanning at regular intervals.
 */
public class WifiScanTask extends PeriodicTask {

    private WifiContextManager wifiContextManager;
    
    private final int maxStaleCount = 30;
    private int consecutiveScans = 0;

    public WifiScanTask(AcxCoreService coreService) {
        super(coreService, AcxSettings.motionTimeoutMs);
      
        this.wifiContextManager = WifiContextManager.getInstance(coreService.context, coreService);
    }

    /**
     * Updates the Wifi context unless the GPS state is OFF2, and resets the
     * GPS state when the last scan is stale.
     */
    @Override
    public void run() {       
        // Updates the wifi context every motionTimeoutMs unless the GPS state is OFF2.
        if (shouldRun()) {
        	
            LocationProvider.CoreState gpsState = AcxCoreService.getGpsState();
            if (gpsState != LocationProvider.CoreState.OFF2) {
            	FileLogger.logInfo(taskName, "[wifi] (runnable) update WiFi context.");
                wifiContextManager.updateWifiContext(gpsState);
                ++consecutiveScans;
            } else {
                FileLogger.logInfo(taskName,"[wifi] (runnable) gpsState is OFF2, do nothing.");
                // reset consecutive scans count
                consecutiveScans = 0;
            }

            long nowMillis = System.currentTimeMillis();
            long staleMillis = nowMillis - wifiContextManager.getLastScanTime();
           
            // see if wifi scan is stale
            if (staleMillis >= AcxSettings.suggestionTtlMs && gpsState == LocationProvider.CoreState.STABLE_CWIFI) {
                // event logging
            	EventLogger.logEvent(nowMillis, EventLogger.EventType.SWSD, "Stale WiFi Scan Detected");
                coreService.setGpsState(LocationProvider.CoreState.OFF, false);
            }
            
        }
    }

    /**
     * Releases the full lock of the wifi context manager.
     */
    @Override
    public void onStop() {
    	 wifiContextManager.releaseFullLock();
    }

}
