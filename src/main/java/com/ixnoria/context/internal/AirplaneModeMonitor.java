/*
 * Relays airplane-mode broadcasts to a single listener. create checks the context, startListening
 * stores the listener and registers the one receiver this instance owns, and that receiver reads
 * the new state from each broadcast and passes it on. stopListening unregisters that same
 * receiver; a non-null listener is what marks the monitor as registered.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class AirplaneModeMonitor {
    static final String tag = AirplaneModeMonitor.class.getSimpleName();

    public static AirplaneModeMonitor create(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }

        return new AirplaneModeMonitor(context);
    }

    private Context context;

    private AirplaneModeListener listener;

    private AirplaneModeReceiver receiver = new AirplaneModeReceiver();

    class AirplaneModeReceiver extends BroadcastReceiver{   
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)){
                // A broadcast without the "state" extra is reported as airplane mode off.
                boolean isAirplaneModeOn = intent.getBooleanExtra("state", false);
                listener.onAirplaneModeChanged(isAirplaneModeOn);
            }
            
        }
    }
    
    private AirplaneModeMonitor(Context context) {
        assert (context != null) : "context must not be null.";

        this.context = context;
    }

    /**
     * Start listening to airplane mode change.
     * 
     */
    public void startListening(AirplaneModeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        // The listener is set before registering, so the receiver has a target from the first
        // broadcast it gets.
        this.listener = listener;
        
        IntentFilter intentToReceiveFilter = new IntentFilter(
            Intent.ACTION_AIRPLANE_MODE_CHANGED);

        context.registerReceiver(receiver, intentToReceiveFilter);

    }

    public void stopListening() {
        // Skips unregistering when startListening was never called, or when stop was already
        // called.
        if (listener != null) {
            context.unregisterReceiver(receiver);
            listener = null;
        }
    }
    
    public interface AirplaneModeListener {
        void onAirplaneModeChanged(boolean isAirplaneModeOn);
    }
}
