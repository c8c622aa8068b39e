package com.ixnoria.context.api;

import android.location.Location;

import com.ixnoria.context.internal.CoreServiceManager;
import com.ixnoria.context.internal.Preconditions;

/**
 * Location and potential user stay API; every public method needs a signed-in user.
 */
public class AcxLocationManager
{

    /**
     * Shared with the other managers created by AcxServiceManager, so sign-in state is read live
     * on each call.
     */
    private final CoreServiceManager coreService;

    /**
     * Package-private so that only AcxServiceManager creates it, with the core service it owns.
     */
    AcxLocationManager(CoreServiceManager coreService)
    {
        this.coreService = coreService;
    }

    /**
     * Also treats a null core service as signed out, so callers get IllegalStateException instead
     * of NullPointerException.
     */
    private void checkSignedIn()
    {
        if ((coreService == null) || (!coreService.isSignedIn()))
        {
            throw new IllegalStateException("Not signed in, must be signed in.");
        }
    }

    /**
     * Returns the last known location.
     *
     * @return The last known Location.
     * @throws IllegalStateException If the user is not signed in.
     */
    public Location getLastKnownLocation()
    {
        // Checked before every delegation, because sign-out can happen after this manager was
        // handed out.
        checkSignedIn();
        return coreService.getLastLocation();
    }

    /**
     * Registers the callback to be notified whenever the location has updated.
     *
     * @param callback  Implementing AcxLocationCallback's onLocationUpdate in a custom class.
     * @throws IllegalStateException If the user is not signed in.
     * @throws IllegalArgumentException  If the callback object is null.
     */
    public void requestLocationUpdates(AcxLocationCallback callback) throws IllegalArgumentException, IllegalStateException
    {
        // Arguments are checked before state, so a null callback reports IllegalArgumentException
        // even when signed out.
        Preconditions.checkNotNull(callback, "callback");
        checkSignedIn();
        coreService.addLocationListener(callback);
    }

    /**
     * Removes location updates.
     * @throws IllegalStateException If the user is not signed in.
     */
    public void removeLocationUpdates() throws IllegalStateException
    {
        checkSignedIn();
        // Takes no callback, so it stops updates as a whole rather than removing a single
        // listener.
        coreService.stopLocationUpdates();
    }

    /**
     * Similar to {@link #requestLocationUpdates(AcxLocationCallback)} but it is notified
     * when a potential user stay arrival or departure is detected.
     *
     * @param callback  Implementing AcxPotentialUserStayCallback's onArrival and onDeparture in a custom class.
     * @throws IllegalStateException If the user is not signed in.
     * @throws IllegalArgumentException  If the callback object is null.
     */
    public void requestPotentialUserStayUpdates(AcxPotentialUserStayCallback callback) throws IllegalArgumentException, IllegalStateException
    {
        // The same order as requestLocationUpdates: the argument check first, then the sign-in
        // check.
        Preconditions.checkNotNull(callback, "callback");
        checkSignedIn();
        coreService.addPotentialStayListener(callback);
    }

    /**
     * Removes potential user stay updates.
     * @throws IllegalStateException If the user is not signed in.
     */
    public void removePotentialUserStayUpdates() throws IllegalStateException
    {
        checkSignedIn();
        coreService.stopPotentialStayDetection();
    }

    /**
     * A {@link Location} callback object that is notified when a new location is detected.
     */
    public interface AcxLocationCallback
    {
        /**
         * Notifies the registered callback whenever a new location is received.
         * @param location the new location
         */
        void onLocationUpdate(Location location);
    }

    /**
     * A callback object that is notified when a potential user stay arrival or departure is detected.
     */
    public interface AcxPotentialUserStayCallback
    {
        /**
         * Notifies the registered callback whenever the user appears to be at a new potential place.
         * This does not necessarily mean the user is definitively in a new place.
         *
         * @param latitude the potential place latitude
         * @param longitude the potential place longitude
         */
        void onArrival(double latitude, double longitude);

        /**
         * Notifies the registered callback whenever the user appears to have left a potential place.
         * This does not necessarily mean the user is definitively outside of the place.
         *
         * @param latitude the potential place latitude
         * @param longitude the potential place longitude
         */
        void onDeparture(double latitude, double longitude);
    }
}
