/*
 * Flushes the RawDataManager singleton every 10 minutes (600000 ms) once the interval check
 * passes. An IllegalStateException from getting or flushing the manager is logged as a closed
 * manager and ignored, so the next interval simply tries again.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

/**
 * Periodically flushes the raw data manager.
 */
public class RawDataFlushTask extends PeriodicTask {

    public RawDataFlushTask(AcxCoreService coreService) {
        super(coreService, 600000L);
    }

    @Override
    public void run() {
        if (shouldRun()) {
            try {
                RawDataManager manager = RawDataManager.getInstance();
                manager.flush();
                // Logged only after flush returns normally.
                FileLogger.logInfo(taskName, "alarm task: " + taskName + " started");
            } catch (IllegalStateException e) {
                FileLogger.logInfo(taskName, "[rawdata] WARNING, manager closed : " + e.getMessage());
            }   
        }
    }
}
