package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

/**
 * Periodically refreshes the cell manager.
 */
public class AlarmScheduleTask extends PeriodicTask {

    private CellManager alarmScheduler;
    private AcxCoreService coreService2;

    /**
     * Constructor.
     *
     * @param coreService2 the coreService context
     */
    public AlarmScheduleTask(AcxCoreService coreService2) {
        // Runs every idleTimeoutMs. The cell manager is obtained here so onStop can stop it even
        // if no run ever happened.
        super(coreService2, AcxSettings.idleTimeoutMs);
        this.coreService2 = coreService2;
        this.alarmScheduler = CellManager.getInstance(this.coreService2);
        FileLogger.logInfo(taskName, "alarm task: " + taskName + " init");
    }

    /**
     * Refreshes the cell manager if tracking is enabled.
     */
    @Override
    public void run() {
        // The interval is used up even when tracking is disabled, so turning tracking on can wait
        // up to a full interval.
        if (shouldRun()) {
            // need to check whether tracking is enabled
            if (AcxSettings.enableTracking) {
                FileLogger.logInfo(taskName, "alarm task: " + taskName + " started");                
                alarmScheduler = CellManager.getInstance(coreService2);
                alarmScheduler.refresh();
            }
        }
    }

    /**
     * Stops the cell manager.
     */
    @Override
    public void onStop() {
        alarmScheduler.stop();
    }

}
