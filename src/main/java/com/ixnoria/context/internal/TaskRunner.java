/*
 * Groups the service's periodic jobs into one PeriodicTask, so a single run() executes every job
 * one after another, in a fixed list order, on the calling thread. The list is built once at
 * construction, and NetworkHeartbeatTask is included only while background sync is disabled in
 * AcxSettings. onStop passes the stop to every job and then releases the shared MotionSensor.
 * lastCompletedRunTime records when the last full pass ended.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Manager for multiple periodic task
 *
 */
public class TaskRunner extends PeriodicTask {

    private MotionSensor motionSensor;

    private ArrayList<PeriodicTask> tasks;

    private PersonalPlacesSyncTask personalPlacesSyncTask;

    /**
     * Starts at construction time and is updated only after a pass finishes, so if a task throws,
     * run() exits and the value keeps the previous time. The AtomicReference lets other threads
     * read it.
     */
    private AtomicReference<Long> lastCompletedRunTime;


    public TaskRunner(AcxCoreService coreService) {
        super(coreService, Integer.MAX_VALUE);
        initTasks();
    }

    private void initTasks() {
        motionSensor = MotionSensor.getInstance(coreService);
        this.tasks = new ArrayList<>();

        personalPlacesSyncTask = new PersonalPlacesSyncTask(coreService);
        personalPlacesSyncTask.init();

        this.tasks.add(new CellRefreshTask(coreService));

        this.tasks.add(new PeriodicFlushTask(coreService));
        this.tasks.add(new WifiScanTask(coreService));
        this.tasks.add(new GpsCounterTask(coreService));
        if(!AcxSettings.enableBackgroundSync)
        this.tasks.add(new NetworkHeartbeatTask(coreService));
        this.tasks.add(new ModelUpdateTask(coreService));
        this.tasks.add(new RawDataUploadTask(coreService));
        this.tasks.add(new DeviceUpdateTask(coreService));
        this.tasks.add(new SdkConfigUpdateTask(coreService));
        this.tasks.add(new PermissionCheckTask(coreService));
        this.tasks.add(new RawDataFlushTask(coreService));
        // The same PersonalPlacesSyncTask object is kept in personalPlacesSyncTask and also runs in
        // the task order.
        this.tasks.add(personalPlacesSyncTask);
        this.tasks.add(new PostLogTask(coreService));
        this.tasks.add(new SettingsCheckTask(coreService));

        lastCompletedRunTime = new AtomicReference<>();

        lastCompletedRunTime.set(System.currentTimeMillis());

        AcxLog.logInfo(taskName, "@@@ ALALarmHandler init");
    }

    @Override
    public void run() {
        AcxLog.logWithThread(taskName, "[al_network] Run Tasks");

        for (int i = 0; i < tasks.size(); ++i) {
            final long startTime = System.currentTimeMillis();
            tasks.get(i).run();
            final long diff = System.currentTimeMillis() - startTime;

            // Compares ordinals, not CoreState values. OFF has ordinal 2, so timing is logged only
            // in OFF2, WALK, WAKEUP, ON2, ON and HOT. In ON, a task taking 1500 ms logs "long
            // running", one taking 12000 ms logs "super long running", and one taking 900 ms logs
            // nothing.
            int state = coreService.getCoreState().ordinal();
            if (state > LocationProvider.CoreState.OFF.ordinal()) {
                if (diff > 10000L) {
                    AcxLog.logInfo(tasks.get(i).getClass().getSimpleName(), " ## super long running task: " + diff + "ms at state: " + state);
                } else if (diff > 1000L) {
                    AcxLog.logInfo(tasks.get(i).getClass().getSimpleName(), " ## long running task: " + diff + "ms at state: " + state);
                }
            }
        }

        lastCompletedRunTime.set(System.currentTimeMillis());
    }

    @Override
    public void onStop() {

        for (int i = 0; i < tasks.size(); ++i) {
            tasks.get(i).onStop();
        }
        // The motion sensor is destroyed only after every task has been stopped.
        motionSensor.destroy();
    }

    /**
     * Returns the time of the last completed run in milliseconds.
     */
    public Long getLastCompletedRunTime() {
        return lastCompletedRunTime.get();
    }

}
