package com.ixnoria.context.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public final class BatteryUtils {
    /**
     * Registering a null receiver for the sticky battery broadcast returns the last broadcast
     * intent without subscribing, so nothing has to be unregistered.
     */
    private static Intent getBatteryIntent(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        return context.registerReceiver(null, filter);
    }

    /**
     * Returns if device is plugged in.
     * 
     * @param context
     *            Application context.
     * @return True if device is plugged in, False otherwise.
     */
    public static boolean isCharging(Context context) {
        Preconditions.checkNotNull(context, "context");

        // A missing status extra yields -1, which matches neither charging nor full, so it reads
        // as not charging.
        int status = getBatteryIntent(context).getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        
		// A full battery counts as charging here.
		return (status==BatteryManager.BATTERY_STATUS_CHARGING ||
		         status==BatteryManager.BATTERY_STATUS_FULL);
    }
}
