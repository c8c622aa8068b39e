/*
 * On each elapsed idle interval without detected motion, it resets the shared
 * UserStayFlags.retryCount to zero if an arrival is pending, and otherwise adds one.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

/**
 * Counts the runs without motion until an arrival is pending.
 *
 */
public class GpsCounterTask extends PeriodicTask {

    public GpsCounterTask(AcxCoreService coreService) {
        super(coreService, AcxSettings.idleTimeoutMs);
    }

    @Override
    public void run() {
        // shouldRun is evaluated first, so the interval clock advances even on runs where motion
        // is detected and the count is left alone.
        if (shouldRun() && (!UserStayFlags.motionDetected.get())) {

            if (UserStayFlags.arrivalPending.get()) {
                UserStayFlags.retryCount = 0;
            } else {
                UserStayFlags.retryCount++;
            }
        }
    }
}
