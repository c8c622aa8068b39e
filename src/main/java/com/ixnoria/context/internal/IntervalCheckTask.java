package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

/**
 * Subclasses define when a run is due and whether enough time has passed since the last success.
 */
public abstract class IntervalCheckTask extends PeriodicTask{

    public IntervalCheckTask(AcxCoreService coreService, long intervalMillis,
            String persistLastRunTimeKey) {

        super(coreService, intervalMillis, persistLastRunTimeKey);
    }

    abstract protected boolean isDue(long now);
    abstract protected boolean isSuccessDue(long now);


    /**
     * When the task is due, the run time is stamped even if the success check then blocks the run,
     * so the next attempt waits a full interval.
     */
    @Override
    protected boolean shouldRun() {
        boolean timeToRun = false;

        long now = System.currentTimeMillis();

        if (lastRunTime == 0) {
            lastRunTime = loadLastRunTime();
            if (lastRunTime == 0) {
                // we can't run this task if there is no last known state.
                setLastRunTime(now);
                return timeToRun;
            }
        }

        // Check whether it's about time to run
        if (isDue(now)) {

            setLastRunTime(now);

            // Check for successful requests
            if (isSuccessDue(now)) {
                timeToRun = true;
            }
        }
        return timeToRun;
    }
}
