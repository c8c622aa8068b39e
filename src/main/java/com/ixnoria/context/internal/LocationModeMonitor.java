package com.ixnoria.context.internal;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;

/**
 * Monitor to listen to location mode changes. Changes are only reported on
 * API level 19+; lower levels get a monitor that does nothing.
 */
public abstract class LocationModeMonitor {

    static final String tag = LocationModeMonitor.class.getSimpleName();

    /**
     * Create a monitor to listen location mode.
     * 
     * @param context
     *            Application context.
     * @return Monitor object for the location mode.
     */
    public static LocationModeMonitor create(Context context) {
        // Below API 19 the returned monitor accepts a listener but never calls it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? new LegacyLocationModeMonitor(context)
                : new LocationModeMonitorApi19(context);
    }

    private LocationModeMonitor() {
    }

    /**
     * Start listening to location mode change.
     * 
     * @param listener
     *            Listener of the location mode.
     */
    public abstract void startListening(LocationModeListener listener);

    /**
     * Stop listening to location mode change.
     */
    public abstract void stopListening();

    @TargetApi(Build.VERSION_CODES.KITKAT)
    final static class LocationModeMonitorApi19 extends LocationModeMonitor {

        private LocationModeListener listener;

        private LocationModeReceiver receiver = new LocationModeReceiver();

        private Context context;

        class LocationModeReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Assumes a non-null listener; broadcasts after stopListening are not guarded.
                if (intent.getAction().equals(LocationManager.MODE_CHANGED_ACTION)) {
                    listener.onLocationModeChanged();
                }

            }
        }

        public LocationModeMonitorApi19(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }

            this.context = context;
        }

        @Override
        public void startListening(LocationModeListener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener cannot be null.");
            }

            this.listener = listener;

            IntentFilter intentToReceiveFilter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
            context.registerReceiver(receiver, intentToReceiveFilter);
        }

        @Override
        public void stopListening() {
            if (listener != null) {
                context.unregisterReceiver(receiver);
                listener = null;
            }
        }
    }

    /**
     * No-op implementation; it still rejects a null context and a null listener, so callers see
     * the same argument errors on all API levels.
     */
    final static class LegacyLocationModeMonitor extends LocationModeMonitor {
        public LegacyLocationModeMonitor(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
        }

        @Override
        public void startListening(LocationModeListener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener cannot be null.");
            }
        }

        @Override
        public void stopListening() {
        }
    }

    /**
     * Interface to listen to location mode change.
     */
    public interface LocationModeListener {

        /**
         * Called when the location mode changes.
         */
        void onLocationModeChanged();
    }
}
