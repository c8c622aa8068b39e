/*
 * Takes location fixes from the Android providers, drops null or stale ones, passes each remaining
 * fix to the core service and then queues it to the service's worker thread, tagged with the
 * current checkin type. Provider enable and disable events both make the service refresh its
 * providers.
 */
package com.ixnoria.context.internal;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Message;

import com.ixnoria.context.core.AcxCoreService;

import java.util.Observable;

/**
 * Class listening to various LocationProviders and notifying the AcxCoreService whenever a
 * relevant location event occurs. 
 */
public class LocationUpdater extends Observable implements LocationListener {

    private static final String TAG = LocationUpdater.class.getSimpleName();

    /**
     * Must be set through setType before the first fix gets past the staleness check, because both
     * the log line and sendLocationMessage dereference it.
     */
    private AcxCoreService.CheckinType type;



    public LocationUpdater(AcxCoreService service) {
        this.service = service;
        this.setChanged();
        ContextEvent locationMovement = new ContextEvent(ContextType.MOVEMENT, 0);
        this.notifyObservers(locationMovement);
    }

    public void setType(AcxCoreService.CheckinType type) {
        this.type = type;
    }
    
    private AcxCoreService service;

    @Override
    public void onLocationChanged(Location loc) {
        if (loc == null) {
            return ;
        }
        if (service == null) {
            return;
        }
        if (service.isStaleLocation(loc)) {
            return;
        }

        AcxLog.logInfo(TAG, "location " + loc.getProvider());

        // The service gets the fix directly first; the worker message is sent afterwards, so the
        // worker always runs after updateLocation has returned.
        service.updateLocation(loc);


        AcxLog.logInfo(TAG, "[autocheckin] [onLocationChanged] type:" + type.name());

        sendLocationMessage(loc);

    }

    private void sendLocationMessage(Location loc) {
        // The worker sees message code 1, the Location as obj and the checkin type's ordinal in
        // arg1, so reordering CheckinType constants changes what arg1 means.
        Message msgToWorkerThread = new Message();
        msgToWorkerThread.what = 1;
        msgToWorkerThread.obj = loc;
        msgToWorkerThread.arg1 = type.ordinal();
        service.sendWorkerMessage(msgToWorkerThread);
    }


    // --- LocationListener Methods
    @Override
    public void onProviderDisabled(String provider) {
        service.refreshProviders();
    }

    @Override
    public void onProviderEnabled(String provider) {
        service.refreshProviders();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
