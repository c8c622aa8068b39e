/*
 * Refreshes personal places from the server at most once per data retention interval. The last run
 * time is persisted under a preference key. init must be called before run, because it fetches the
 * PersonalPlaces instance that syncPersonalPlaces dereferences. init also attempts a sync straight
 * away.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

public class PersonalPlacesSyncTask extends PeriodicTask {
    PersonalPlaces personalPlaceDbs;
    /**
     * Written after each triggered refresh.
     */
    long lastSyncTime;

    public PersonalPlacesSyncTask(AcxCoreService coreService) {
        // initialize with the default Update Interval

        super(coreService, AcxSettings.dataRetentionMs, "last_run_time_data_sync");

    }

    public void init() {
        personalPlaceDbs = CoreServiceManager.getInstance().getPersonalPlaces();
        FileLogger.logInfo(taskName, "[personal_places_dbs]init()");
        syncPersonalPlaces();

    }

    private void syncPersonalPlaces() {
    	// tryRun returns true when no run time is stored yet, so the first-ever sync happens at
    	// once. After that, even across restarts, it waits for the interval minus half the jitter.
    	if (tryRun()) {
            personalPlaceDbs.refreshFromServer();
            lastSyncTime = System.currentTimeMillis();
            FileLogger.logInfo(taskName, "[personal_places_dbs]syncPersonalPlaceDBs() called.");
        }
    }

    @Override
    public void run() {
        FileLogger.logInfo(taskName, "[personal_places_dbs]run()");
        syncPersonalPlaces();
    }

    @Override
    public void onStop() {
    }

}
