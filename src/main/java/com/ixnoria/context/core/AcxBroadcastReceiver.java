/*
 * Sorts incoming broadcasts by action. A boot-completed broadcast may restart the core service. An
 * intent with no action is treated as an alarm, and its alarm_type extra selects the work;
 * "rawdata_upload" is the only type handled.
 */
package com.ixnoria.context.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.ixnoria.context.internal.AcxLog;
import com.ixnoria.context.internal.CoreServiceManager;
import com.ixnoria.context.internal.RawDataManager;

/**
 * Broadcast receiver to handle boot-completion and alarm as well.
 *
 */
public class AcxBroadcastReceiver extends BroadcastReceiver {

	static String logTag = AcxBroadcastReceiver.class.getSimpleName();

    /**
     * Static, so a single value is shared by every receiver instance and replaced through
     * setService.
     */
    private static AcxCoreService coreService = null;

    /**
     * set AcxCoreService
     *
     * @param service the core service
     */
    public static void setService(AcxCoreService service) {
        coreService = service;
    }


	@Override
	public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        AcxLog.logInfo(logTag, "action: " + action);

        // Actions other than boot-completed are logged and ignored; only intents without an action
        // reach the alarm branch.
        if (action != null) {
            //system boot
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                handleAutoBoot(context);
            }
        } else { //plain alarm
            String alarmType = intent.getStringExtra("com.ixnoria.sdk.extra.alarm_type");
            if (alarmType != null) {
                if (alarmType.equals("rawdata_upload")) {
                    AcxLog.logWithThread(logTag, "[rawdata][arrival] raw data repeating upload alarm fired.");

                    // alarm may be triggered in a environment without core service.
                    try {
                        // getInstance can throw IllegalStateException when the manager is not set
                        // up, for example in a process without the core service. The exception is
                        // caught, so the receiver only logs it.
                        RawDataManager raw_data_mgr = RawDataManager.getInstance();
                        raw_data_mgr.runRepeatingUpload();
                    } catch (IllegalStateException e) {
                        AcxLog.logInfo(logTag, "[rawdata][arrival] alarm fired but raw data manager is not ready.");
                    }
                }
            }
        }
	}



    /**
     * A missing PREF_AUTO_REBOOT_ON preference counts as true, so startup on boot happens unless
     * the preference is set to false.
     */
    private void handleAutoBoot(Context context) {
        //read from preference settings
        boolean autoBootEnabled = 
            PreferenceManager.getDefaultSharedPreferences(context)
                             .getBoolean("PREF_AUTO_REBOOT_ON", true);
        AcxLog.logInfo(logTag, "######autoBootEnabled=" + autoBootEnabled);

        if (autoBootEnabled) {
            //auto reboot
            CoreServiceManager.initializeOnBoot(context);
        }
    }
}
