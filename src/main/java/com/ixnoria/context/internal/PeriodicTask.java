package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

/**
 * Abstract class that represents a task that should run periodically
 * or periodically with particular conditions.
 */
public abstract class PeriodicTask implements Runnable {

    /**
     * A task runs itself only after its shouldRun or tryRun check passes, which also records the
     * new run time.
     */
    protected AcxCoreService coreService;

    private final boolean armed = false;
    private int runCount;
    private long intervalMillis; // interval at which to run the task
    private String persistKey;
    private PreferenceStore prefs;
    protected static long jitterMillis = AcxSettings.baseTimeoutMs;

    protected final String taskName = getClass().getSimpleName();
    protected long lastRunTime = 0; // time this task was last run

    /**
     * Constructor.
     *
     * @param coreService  the core service
     * @param intervalMillis the interval millis
     */
    
    public PeriodicTask(AcxCoreService coreService,
        long intervalMillis) {
        this.coreService = coreService;
        this.intervalMillis = intervalMillis;
        this.persistKey = null;
        this.runCount = 0;
    }

    public PeriodicTask(AcxCoreService coreService,
            long intervalMillis,
            String persistLastRunTimeKey) {
        this.coreService = coreService;
        this.intervalMillis = intervalMillis;
        this.persistKey = persistLastRunTimeKey;
        this.prefs = PreferenceStore.getInstance();
        this.runCount = 0;
    }

    /**
     * Counts the run and checks {@link #lastRunTime} and {@link #intervalMillis}
     * to see whether the task can be run. If it can, then reset the {@link #lastRunTime}
     * to the current time.
     *
     * Note that it does not make any assumption on what {@link #run()} is.
     * Thus, it is invoked first and the task is actually run if it returns true.
     *
     * @return true if the task should be run
     */
    protected boolean shouldRun() {
    	
        incrementRunCount();        
        return isIntervalElapsed();
    	
    }

    private boolean isIntervalElapsed(){
    	 boolean timeToRun = false;

         long now = System.currentTimeMillis();

         // The very first check never runs the task; it only stamps the current time, so the first
         // real run comes about one interval later.
         if (lastRunTime == 0) {
             lastRunTime = loadLastRunTime();
             if (lastRunTime == 0) {
                 // we can't run this task if there is no last known state.
                 setLastRunTime(now);
                 return timeToRun;
             }
         }

         // check whether it's about time to run
         if (now - lastRunTime < intervalMillis - jitterMillis / 2) {
             return timeToRun; // it's not time yet
         }

         timeToRun = true;
         setLastRunTime(now);
         return timeToRun;
    }
    
    /**
     * Same interval check as {@link #shouldRun()}, but without counting the run,
     * and returns true when no last run time is known yet.
     *
     * @return true if the task should be run
     */
    protected boolean tryRun() {
    	
        boolean timeToRun = true;

        long now = System.currentTimeMillis();

        // If unknown, check the persistent layer and if we find one use that.
        if (lastRunTime == 0) {
            lastRunTime = loadLastRunTime();
            if (lastRunTime == 0) {
                setLastRunTime(now);
                return timeToRun;
            }
        }

        // check whether it's about time to run
        if (now - lastRunTime < intervalMillis - jitterMillis / 2) {
            timeToRun = false;
        } else {
            setLastRunTime(now);
        }

        return timeToRun;
    }

    /**
     * Sets the last run time,
     * Also persist this value if the persistKey is not null.
     *
     * @param newLastRunTime the new last run time
     */
    protected void setLastRunTime(long newLastRunTime) {
        lastRunTime = newLastRunTime;

        if (persistKey != null) {
            prefs.setLong(persistKey, lastRunTime);
        }
    }

    /**
     * Loads the lastRunTime value if a persistence layer exists.
     * Otherwise returns the value in memory.
     *
     * @return  last run time.
     */
    protected long loadLastRunTime() {
        long lastRunTimeMillis = lastRunTime;

        if (persistKey != null) {
            lastRunTimeMillis = prefs.getLong(persistKey, 0L);
        }

        return lastRunTimeMillis;
    }

    /**
     * Hook for implementing classes to release what they hold.
     *
     * Default behavior does nothing.
     */
    public void onStop() {
        // do nothing.
    }

    private void incrementRunCount() {
        runCount++;
    }

}
