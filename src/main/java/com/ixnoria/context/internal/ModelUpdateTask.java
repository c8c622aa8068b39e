/*
 * Calls GpsStateChecker.checkAndSwitch each time the stay timeout interval has elapsed. The
 * checker is created once in the constructor and reused by every run.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

/**
 * A wrapper for model updates.
 *
 */
public class ModelUpdateTask extends PeriodicTask {

    private GpsStateChecker modelUpdater;

    public ModelUpdateTask(AcxCoreService coreService) {
        super(coreService, AcxSettings.stayTimeoutMs);
        this.modelUpdater = new GpsStateChecker(coreService);
    }

    @Override
    public void run() {
        if (shouldRun()) {
            modelUpdater.checkAndSwitch();
        }
    }
}
