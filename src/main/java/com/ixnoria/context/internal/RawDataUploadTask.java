/*
 * Checks every 2 minutes whether to ask RawDataManager for a periodic upload, and picks the rule
 * from the network state. In wifi-only mode, uploads happen only on Wi-Fi and follow a backoff:
 * nothing within 5 hours of the last success or 30 minutes of the last attempt. After a failure,
 * uploads go on until three consecutive failures have been counted in a 5-hour window, then stop
 * until that window closes. Otherwise a minimum gap since the last attempt applies: 30 minutes on
 * Wi-Fi and 45 minutes on mobile. The backoff state is static, so all instances share it.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

/**
 * Task to be scheduled for uploading Raw Data upon schedule timeout.
 */
public class RawDataUploadTask extends PeriodicTask {

    static final String TAG = RawDataUploadTask.class.getSimpleName();
    /**
     * Start of the current failure window; 0 means no window is open.
     */
    private static long lastUploadTime = 0;
    /**
     * Failures counted within the current window; once it reaches 3, wifi-only uploads stop until
     * the window closes.
     */
    private static int failedWifiUploads = 0;
    
    private final RawDataManager rawDataManager;

    /**
     * Default constructor. Sets the interval to the default upload interval.
     * @param coreService AcxCoreService context.
     */
    public RawDataUploadTask(AcxCoreService coreService) {

        super(coreService, 120000L); //2 mins
        this.rawDataManager = RawDataManager.getInstance();

    }

    /**
     * Checks whether the interval has elapsed before uploading or not and take the failure
     * and retry future upload if possible.
     */
    private void uploadOnWifiOnly() {
        {
            long now = System.currentTimeMillis();
            long deltaSinceLastSuccess = now - rawDataManager.getLastSuccessTime();
            long deltaSinceLastAttempt = now - rawDataManager.getLastAttemptTime();

            // 18000000 ms is 5 hours since the last successful upload.
            if (deltaSinceLastSuccess > 18000000L) {
                // 1800000 ms is 30 minutes since the last attempt, whatever its outcome.
                if (deltaSinceLastAttempt > 1800000L) {
                    if (rawDataManager.hasUploadFailed()) {
                        if (lastUploadTime == 0) {
                            // The window opens at the time of the failed attempt, not at the time
                            // of this check.
                            lastUploadTime = rawDataManager.getLastAttemptTime();
                        }
                        // Still inside the 5-hour window. For example, a window opened at time t
                        // still covers a check at t plus 2 hours.
                        if (lastUploadTime + 18000000L > now) {
                            // With the count at 0, 1 and 2 the upload proceeds and the count
                            // rises; the check that finds 3 returns, and so does every later check
                            // in the window.
                            if (failedWifiUploads >= 3) {
                                FileLogger.logInfo(TAG,
                                    "[rawdata wifionly] max failed uploads reached (on wifi). " +
                                    "Delaying upload by an additional success interval.");
                                return;
                            }
                            failedWifiUploads++;
                            FileLogger.logInfo(TAG,
                                "[rawdata wifionly] consecutive failed uploads (on wifi): " +
                                failedWifiUploads);
                        } else {
                            // time elapsed > upload interval since last upload, reset it.
                            lastUploadTime = 0;
                            // Once the window has passed, the backoff restarts and this check
                            // uploads.
                            failedWifiUploads = 0;
                        }
                    } else {
                        // The last upload did not fail, so any backoff is cleared before
                        // uploading.
                        lastUploadTime = 0;
                        failedWifiUploads = 0; // successful, thus reset upload
                    }

                    FileLogger.logInfo(TAG, "[rawdata wifionly] upload: time to send (on wifi).");
                    try {
                        rawDataManager.upload(RawDataManager.CallerType.PERIODIC_TIMER, true, true, null);
                    } catch (IllegalStateException e) {
                        FileLogger.logInfo(TAG, "[rawdata wifionly] rawdata manager not initalized.");
                    }
                } else {
                    FileLogger.logInfo(TAG, "[rawdata wifionly] time_upload: attempted recently, abort (on wifi).");
                }
            } else {
                FileLogger.logInfo(TAG, "[rawdata wifionly] timer_upload: successful recently, abort (on wifi).");
            }
        }
    }
    
    private void logNotOnWifi() {
        FileLogger.logInfo(TAG, "[rawdata wifionly] timer_upload: not on wifi, abort (on mobile).");
    }

    private void uploadOnMobile() {
        // 45 * 60 * 1000 = 2700000 ms.
        uploadIfDue(45 * 60 * 1000, "mobile");
    }

    private void uploadOnWifiInterval() {
        // 30 * 60 * 1000 = 1800000 ms.
        uploadIfDue(30 * 60 * 1000, "wifi");
    }

    private void uploadIfDue(long minTimeInMillis, String networkType) {
        long nowInUtcMillis = System.currentTimeMillis();
        long elapsedTimeInMillisSinceLastAttempt = nowInUtcMillis
                - rawDataManager.getLastAttemptTime();

        String debugMessage = String.format("(on %s).", networkType);
        // Strictly greater, so an attempt exactly 30 minutes ago on Wi-Fi does not yet allow
        // another.
        if (elapsedTimeInMillisSinceLastAttempt > minTimeInMillis) {

            FileLogger.logInfo(TAG, "[rawdata] timer_upload: time to send " + debugMessage);

            try {
                // An IllegalStateException here is logged as an uninitialised manager, and the
                // next 2-minute check tries again.
                rawDataManager.upload(RawDataManager.CallerType.PERIODIC_TIMER, true, true, null);
            } catch (IllegalStateException e) {
                FileLogger.logInfo(TAG, "[rawdata] rawdata manager not initalized.");
            }

        } else {
            FileLogger.logInfo(TAG, "[rawdata] recently attempted, abort " + debugMessage);
        }
    }

    /**
     * Uploads the file upon reaching set {@code interval}.
     */
    @Override
    public void run() {
        // The check runs every 2 minutes. In wifiOnly mode uploads happen only on Wi-Fi;
        // otherwise Wi-Fi uses the 30-minute rule and mobile data the 45-minute rule.
        if (shouldRun()) {
            // If the manager has not started, the time slot from shouldRun is still used up and
            // only a log line results.
            if (RawDataManager.isStarted()) {
                if (UserStayFlags.wifiOnly) {
                        if(UserStayFlags.wifiConnected.get()){
                            uploadOnWifiOnly();
                        }else{
                            logNotOnWifi();
                        }
                } else {
                    if (UserStayFlags.wifiConnected.get()) {
                        uploadOnWifiInterval();
                    } else {
                        uploadOnMobile();
                    }
                }
            } else {
                FileLogger.logInfo(TAG, "[rawdata] upload timer check time, but manager not initialized.");
            }
        }
    }

}
