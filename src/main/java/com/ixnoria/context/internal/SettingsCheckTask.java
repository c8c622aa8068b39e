/*
 * Each stay retention interval, it checks two location conditions and asks IntentSender to send a
 * settings-check intent for each one that fails. The two checks are independent, so one run can
 * send both intents. It uses tryRun without a persist key, so the first run after construction
 * checks at once and later runs wait for the interval minus half the jitter.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

/**
 * Periodically checks the required location and wifi settings.
 */
public class SettingsCheckTask extends PeriodicTask {

    /**
     * These log lines appear under the LocationSettingsUtils class name, while the opening line
     * uses taskName.
     */
    final static String settingsTag   = LocationSettingsUtils.class.getSimpleName();

    /**
     * Constructor.
     * @param coreService The AcxCoreService instance.
     */
    public SettingsCheckTask(AcxCoreService coreService) {
        super(coreService, AcxSettings.stayRetentionMs);

    }


    @Override
    public void run() {
        if (  tryRun()) {
            FileLogger.logInfo(taskName,"[intent] time to check settings (location, wifi).");

            // A disabled network location provider triggers the system settings check intent.
            if (LocationSettingsUtils.isNetworkProviderEnabled(coreService.context) == false) {
                FileLogger.logWithThread(settingsTag,"[intent] required location settings NOT enabled.");
                    IntentSender.getInstance().sendSystemSettingsCheck();
            } else {
                FileLogger.logWithThread(settingsTag,"[intent] required location settings are enabled.");
            }


            // If isLocationReady fails, the recommended settings intent is sent; the log text
            // calls this the wifi settings.
            if (LocationSettingsUtils.isLocationReady(coreService.context) == false) {
                FileLogger.logWithThread(settingsTag,"[intent] required wifi settings NOT enabled.");
                    IntentSender.getInstance().sendRecommendedSettingsCheck();
            } else {
                 FileLogger.logWithThread(settingsTag,"[intent] required wifi settings are enabled.");
            }

        }
    }

}
