package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

/**
 * PostLogTask periodically logs that uploading logs is skipped.
 */
public class PostLogTask extends PeriodicTask {

    final static String TAG = PostLogTask.class.getSimpleName();

    /**
     * Constructor.
     *
     * @param coreService Communicator to AcxCoreService.
     */
    public PostLogTask(AcxCoreService coreService) {
        super(coreService, AcxSettings.logRetentionMs);
    }

    @Override
    public void run() {
        // Runs at most once per logRetentionMs and only logs; nothing is uploaded.
        if (shouldRun()){
          FileLogger.logInfo(TAG, "[postlog] run(): WiFi not connected, skip uploading.");
          FileLogger.logError(TAG, "[postlog] run(): WiFi not connected, skip uploading.");
        }
        
    }

}
