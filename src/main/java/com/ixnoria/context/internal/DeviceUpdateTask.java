/*
 * Triggers a device sync upload through DeviceSync when two conditions hold: the configured run
 * interval has passed since the last check, and the last successful device sync is old enough. The
 * gating comes from IntervalCheckTask.shouldRun, which consults isDue first and isSuccessDue
 * second. Both thresholds are read from UserStayFlags at check time, so new flag values apply on
 * the next check.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

/**
 * handles device check in the background.
 */
public class DeviceUpdateTask extends IntervalCheckTask {

    /**
     * Constructor.
     *
     * @param coreService The AcxCoreService instance.
     */
	public DeviceUpdateTask(AcxCoreService coreService) {
        // The key makes PeriodicTask persist lastRunTime in PreferenceStore, so the interval
        // carries over a restart; with nothing stored, the first check only records the current
        // time and skips.
        super(coreService, 3600000L, "last_run_time_device_update");
    }

    @Override
    protected boolean isDue(long now) {
        // For example, with a 60-minute flag interval and 10-minute jitter, this becomes due after
        // 55 minutes.
        return (now - lastRunTime) >= (UserStayFlags.deviceUpdateRunInterval.get() - (jitterMillis / 2));
    }

    @Override
    protected boolean isSuccessDue(long now) {
        // Measured from DeviceSync's own success time, so a recent success skips the upload even
        // when the run interval is due.
        long lastSRTime = DeviceSync.getLastSuccessTime();
        return (now - lastSRTime) >= (UserStayFlags.deviceUpdateSuccessInterval.get() - (jitterMillis / 2));
    }

    @Override
    public void run() {
        if (shouldRun()) {

            long userId = CoreServiceManager.getInstance().getUserId();
            long deviceId = CoreServiceManager.getInstance().getDeviceId();
            String token = CoreServiceManager.getInstance().getToken();
            FileLogger.logInfo(taskName, "[devices] timer fired for upload.");
            DeviceSync.updateDevice(userId, deviceId, token, DeviceSync.DeviceLifecycle.DEVICE_SYNC);
        }
    }

}
