package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

/**
 * Periodically refreshes the cell manager.
 */
public class CellRefreshTask extends PeriodicTask {

    /**
     * Replaced on every refresh in run, so onStop stops whichever instance was stored last.
     */
    private CellManager cellManager;

    /**
     * Constructor.
     *
     * @param coreService the coreService context
     */
    public CellRefreshTask(AcxCoreService coreService) {
        // Runs every idleTimeoutMs. The cell manager is obtained here so onStop can stop it even
        // if no run ever happened.
        super(coreService, AcxSettings.idleTimeoutMs);
        this.cellManager = CellManager.getInstance(this.coreService);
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
                // Fetched again before each refresh, so the field follows the current instance and
                // not the one from construction.
                cellManager = CellManager.getInstance(coreService);
                cellManager.refresh();
            }
        }
    }

    /**
     * Stops the cell manager.
     */
    @Override
    public void onStop() {
        cellManager.stop();
    }

}
