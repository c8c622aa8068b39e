/*
 * Asks the core service to flush each time the walk-stay timeout interval elapses, as judged by
 * PeriodicTask.shouldRun.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

public class PeriodicFlushTask extends PeriodicTask {

    public PeriodicFlushTask(AcxCoreService coreService) {
        super(coreService, AcxSettings.walkStayTimeoutMs);
    }

    @Override
    public void run() {        
        if (shouldRun()) {
            coreService.flush();
        }
    }
}
