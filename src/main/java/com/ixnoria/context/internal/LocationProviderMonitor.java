package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public final class LocationProviderMonitor {
    static final String tag = LocationProviderMonitor.class.getSimpleName();

    public static LocationProviderMonitor create(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        return new LocationProviderMonitor(context);
    }

    private Context context;

    private LocationManager locationManager;

    private LocationProvidersListener listener;

    private ProvidersChangedReceiver receiver = new ProvidersChangedReceiver();
    
    class ProvidersChangedReceiver extends BroadcastReceiver{
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)){
                // Assumes a non-null listener; broadcasts after stopListening are not guarded.
                listener.onProvidersChanged();
            }
        }
    }

    private LocationProviderMonitor(Context context) {
        assert (context != null) : "context must not be null.";

        this.context = context;
        // May be null if the service is unavailable; the query methods below then return an empty
        // list or false.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Start listening to location providers change.
     * 
     * @param listener
     *            Listener to be notified on location providers change.
     */
    public void startListening(LocationProvidersListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        this.listener = listener;

        IntentFilter intentToReceiveFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        context.registerReceiver(receiver, intentToReceiveFilter);

    }

    /**
     * Stop listening to location providers change.
     */
    public void stopListening() {
        if (listener != null) {
            context.unregisterReceiver(receiver);
            listener = null;
        }
    }

    /**
     * Get all the location providers.
     * 
     * @return All the location providers.
     */
    public List<String> getAllProviders() {
        return locationManager != null ? locationManager.getAllProviders() : new ArrayList<String>();
    }

    /**
     * Determine if the given location provider is in enabled state or not.
     * 
     * @param providerName
     *            Location provider name.
     * @return Whether the given location provider is enabled or not.
     */
    public boolean isProviderEnabled(String providerName) {
        return locationManager != null ? locationManager.isProviderEnabled(providerName) : false;
    }

    public interface LocationProvidersListener {
        void onProvidersChanged();
    }
}
