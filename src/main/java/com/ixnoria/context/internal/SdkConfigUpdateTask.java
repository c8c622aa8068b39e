/*
 * Sends an SDK config sync through SdkConfigSyncer on the IntervalCheckTask schedule, with the
 * last run time persisted under its own key. The run interval and the success interval both come
 * from UserStayFlags. The success check reads SdkConfigSyncer's last success time, so a recent
 * success skips the send but still restarts the run interval.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

/**
 * Periodically syncs the sdk config.
 */
public class SdkConfigUpdateTask extends IntervalCheckTask {

    final static String TAG = SdkConfigUpdateTask.class.getSimpleName();

    public SdkConfigUpdateTask(AcxCoreService coreService) {
        super(coreService, 3600000L, "last_run_time_sdk_config_update");
    }

    @Override
    protected boolean isDue(long now) {
        // Same form as the device update check. For example, a 60-minute flag with 10-minute
        // jitter is due after 55 minutes.
        return (now - lastRunTime) >= (UserStayFlags.sdkConfigRunInterval.get() -
                (jitterMillis / 2));
    }

    @Override
    protected boolean isSuccessDue(long now) {
        // Success is measured from the syncer's own record, not from this task's last run.
        long lastSuccessTime = SdkConfigSyncer.getLastSuccessTime();
        return (now - lastSuccessTime) >= (UserStayFlags.sdkConfigSuccessInterval.get()
                - (jitterMillis / 2));
    }

    @Override
    public void run() {
        if (shouldRun()) {
            SdkConfigSyncer.sendSdkConfigSync();
        }
    }

}
