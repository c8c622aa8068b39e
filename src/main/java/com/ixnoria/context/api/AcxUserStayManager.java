package com.ixnoria.context.api;

import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.api.model.AcxUserStay;
import com.ixnoria.context.internal.CoreServiceManager;
import com.ixnoria.context.internal.Preconditions;
import com.ixnoria.context.internal.UserStayClient;

import java.util.List;

/**
 * User stay API; the methods need a signed-in user, and server results arrive only through
 * callbacks.
 */
public class AcxUserStayManager
{

    private final CoreServiceManager coreService;

    /**
     * Package-private so that only AcxServiceManager creates it, with the core service it owns.
     */
    AcxUserStayManager(CoreServiceManager coreService)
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
     * Similar to {@link com.ixnoria.context.api.AcxLocationManager#requestLocationUpdates(AcxLocationManager.AcxLocationCallback)}, but it is notified
     * whenever a user stay is updated.
     *
     * @param callback  Implementing AcxUserStayCallback's onUserStayUpdate in a custom class.
     * @throws IllegalStateException If the user is not signed in.
     * @throws IllegalArgumentException If the callback object is null.
     */
    public void requestUserStayUpdates(AcxUserStayCallback callback) throws IllegalArgumentException, IllegalStateException
    {
        Preconditions.checkNotNull(callback, "callback");
        checkSignedIn();
        // The listener is added to the core service that is shared with the other managers.
        coreService.addUserStayListener(callback);
    }

    /**
     * Removes user stay updates.
     * @throws IllegalStateException If the user is not signed in.
     */
    public void removeUserStayUpdates() throws IllegalStateException
    {
        checkSignedIn();
        // Takes no callback, so it stops user stay detection rather than removing a single
        // listener.
        coreService.stopUserStayDetection();
    }


    /**
     * Fetches the user stays between the given times.
     *
     * @param minTimeInUtcMillis desired start time as long timestamp, from Epoch time
     * @param maxTimeInUtcMillis desired end time as long timestamp, from Epoch time
     * @param callback will be invoked once the API call has success/error response. T is a list of user stays.
     *
     *
     * @throws IllegalArgumentException if callback is null or either min or max time is invalid,
     * @throws IllegalStateException the user has not signed into AcxServiceManger
     *
     */
    public void fetchUserStayList(long minTimeInUtcMillis, long maxTimeInUtcMillis, final AcxServiceManager.AcxServerCallback<List<AcxUserStay>> callback) throws IllegalArgumentException, IllegalStateException
    {
        // Both times must be greater than zero, for example 1000 is accepted and 0 is rejected;
        // the order of min and max is not checked here.
        Preconditions.checkPositive(minTimeInUtcMillis, "minTimeInUtcMillis");
        Preconditions.checkPositive(maxTimeInUtcMillis, "maxTimeInUtcMillis");
        Preconditions.checkNotNull(callback, "callback");
        checkSignedIn();

        // Credentials are read at call time, so each request uses the user signed in at that
        // moment.
        long userId = coreService.getUserId();
        String token = coreService.getToken();

        UserStayClient.getUserStays(userId, token, minTimeInUtcMillis, maxTimeInUtcMillis, callback);
    }

    /**
     * Deletes a single user stay based on stay id.
     *
     * @param userStayId id of the stay.
     * @param callback will be invoked once the API call has success/error response. T is Null.
     *
     * @throws IllegalArgumentException if callback is null or stay ID is invalid,
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     *
     */
    public void deleteUserStay(long userStayId, final AcxServiceManager.AcxServerCallback<Void> callback) throws IllegalArgumentException, IllegalStateException
    {
        // Stay ids must be greater than zero; the check runs before the callback check and the
        // sign-in check.
        Preconditions.checkPositive(userStayId, "userStayId");
        Preconditions.checkNotNull(callback, "callback");
        checkSignedIn();

        long userId = coreService.getUserId();
        String token = coreService.getToken();

        UserStayClient.deleteUserStay(userId, token, userStayId, callback);
    }

    /**
     * Same as {@link #fetchUserStayFullCandidatePlaceList(long, AcxServiceManager.AcxServerCallback)}.
     *
     * @param userStayId id of the stay you'd like to fetch the place candidates.
     * @param callback will be invoked once the API call has success/error response. T is a list of place candidates
     *
     * @throws IllegalArgumentException if callback is null
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     *
     */
    public void fetchUserStayPlaceCandidateList(long userStayId, final AcxServiceManager.AcxServerCallback<List<AcxPlace>> callback)
    {
        // Delegates without checks of its own, so it validates and throws exactly as the full
        // method does.
        fetchUserStayFullCandidatePlaceList( userStayId, callback);
    }


    /**
     * Fetches the candidate places for a user stay.
     *
     * @param userStayId id of the stay you'd like to fetch the place candidates.
     * @param callback will be invoked once the API call has success/error response. T is a list of place candidates
     *
     * @throws IllegalArgumentException if callback is null
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     *
     */
    public void fetchUserStayFullCandidatePlaceList( long userStayId, final AcxServiceManager.AcxServerCallback<List<AcxPlace>> callback) throws IllegalArgumentException, IllegalStateException
    {
        // Positive stay id, non-null callback and sign-in are checked in that order before any
        // request.
        Preconditions.checkPositive(userStayId, "userStayId");
        Preconditions.checkNotNull(callback, "callback");
        checkSignedIn();

        long userId = coreService.getUserId();
        String token = coreService.getToken();

        UserStayClient.getCandidatePlaces(userId, token, userStayId, callback);

    }


    /**
     * Corrects the place of a user stay with an existing place.
     *
     * @param userStayId id of the stay
     * @param placeId id of the correct place
     * @param callback will be invoked once the API call has success/error response.
     *
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     * @throws IllegalArgumentException when callback is null
     */
    public void correctUserStay(long userStayId, long placeId, final AcxServiceManager.AcxServerCallback<AcxUserStay> callback) throws IllegalArgumentException, IllegalStateException
    {
        // Both ids must be positive; latitude and longitude are not involved in this overload.
        Preconditions.checkPositive(userStayId, "userStayId");
        Preconditions.checkPositive(placeId, "placeId");
        Preconditions.checkNotNull(callback, "callback");
        checkSignedIn();

        long userId = coreService.getUserId();
        String token = coreService.getToken();

        UserStayClient.correctUserStayPlace(userId, token, userStayId, placeId, callback);

    }



    /**
     * Corrects the place of a user stay with a custom place given by name, address and coordinates.
     *
     * @param userStayId id of the stay
     * @param placeName name of the place
     * @param placeAddress address of the place
     * @param placeLatitude latitude of the place
     * @param placeLongitude longitude of the place
     * @param callback will be invoked once the API call has success/error response.
     *
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     * @throws IllegalArgumentException when callback is null
     */
    public void correctUserStay(long userStayId, String placeName, String placeAddress, double placeLatitude, double placeLongitude, final AcxServiceManager.AcxServerCallback<AcxUserStay> callback)  throws IllegalArgumentException, IllegalStateException
    {
        // Name and address must be non-empty; the coordinates are passed through without a range
        // check.
        Preconditions.checkPositive(userStayId, "userStayId");
        Preconditions.checkNotEmpty(placeName, "placeName");
        Preconditions.checkNotEmpty(placeAddress, "placeAddress");
        Preconditions.checkNotNull(callback, "callback");
        checkSignedIn();

        long userId = coreService.getUserId();
        String token = coreService.getToken();


        // Creates a personal place from the given fields and attaches it to the stay in one
        // request.
        UserStayClient.createPersonalPlace(userId, token, userStayId, placeName, placeAddress, placeLatitude, placeLongitude, callback);

    }

    /**
     * Notified whenever a user stay is updated.
     */
    public interface AcxUserStayCallback
    {
        /**
         * Notifies the registered callback whenever a user stay is updated.
         *
         * @param stay the stay detected
         */
        void onUserStayUpdate(AcxUserStay stay);
    }


}
