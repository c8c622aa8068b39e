/*
 * Tracks the device battery charge as a whole-number percentage. The constructor reads it once by
 * registering the receiver for the sticky battery broadcast, and that registration keeps the
 * receiver updating the cached value on each later broadcast until release unregisters it.
 */
package com.ixnoria.context.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryMonitor {

    private static final String TAG = BatteryMonitor.class.getSimpleName();

    private Intent batteryIntent;
    private BatteryReceiver receiver;
    private Context context;

    /**
     * -1 means unknown; it stays -1 when the query got no intent or threw.
     */
    private int batteryPercent = -1;

    public BatteryMonitor(Context context) {
        this.context = context;
        this.receiver = new BatteryReceiver();
        batteryPercent = this.queryBatteryPercent();
    }

    class BatteryReceiver extends BroadcastReceiver {

        private BatteryReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Level is divided by scale before scaling to 100, e.g. level 45 on scale 50 gives
                // 0.9 and stores 90.
                float levelPercent = (float)rawLevel / scale;
                batteryPercent = Math.round(levelPercent * 100);
            }
        }
    }

    public int getBatteryPercent() {
        // A failed earlier read is retried here, which registers the receiver again.
        if (batteryPercent < 0) {
            batteryPercent = this.queryBatteryPercent();
        }
        return batteryPercent;
    }


    /** Unregisters the receiver that the queries registered. */
    public void release() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is swallowed so release may be called even when every query failed.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // never registered
        }
    }

    private int queryBatteryPercent() {
        try {
            // the battery broadcast is sticky, so registering returns the latest battery intent
            batteryIntent = context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Scaled like the receiver's percentage.
            return (batteryIntent != null) ? Math.round(100f * batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                    / batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)) : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
