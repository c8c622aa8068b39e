package com.ixnoria.context.api;

import com.ixnoria.context.api.AcxServiceManager.AcxServerCallback;
import com.ixnoria.context.api.model.AcxImportantPlaceSuggestion;
import com.ixnoria.context.api.model.AcxImportantPlaces;
import com.ixnoria.context.api.model.AcxPlaceStatistics;
import com.ixnoria.context.internal.CoreServiceManager;
import com.ixnoria.context.internal.ImportantPlaceSuggestionApi;
import com.ixnoria.context.internal.ImportantPlacesApi;
import com.ixnoria.context.internal.Preconditions;
import com.ixnoria.context.internal.UserStayClient;

import java.util.List;

/**
 * Place API backed by server calls; results arrive only through the given callback.
 */
public class AcxPlaceManager {

    private final CoreServiceManager coreService;

    /**
     * Package-private; AcxServiceManager creates it with a non-null core service.
     */
    AcxPlaceManager(CoreServiceManager coreService) {
        this.coreService = coreService;
    }

    /**
     * Unlike the other managers, there is no null check here; it relies on the constructor
     * receiving a core service.
     */
    private void checkSignedIn() {
        if (!coreService.isSignedIn()) {
            throw new IllegalStateException(
                    "Not signed in, must be signed in.");
        }
    }

    /***
     * Fetches a list of the user's top stayed places with their statistics.
     *
     * Please check {@link AcxPlaceStatistics} for more details.
     *
     * @param callback will be invoked once the API call has success/error response.
     *                 T is a list of top place statistics
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     * @throws IllegalArgumentException when callback is null
     */
    public void fetchTopStayedPlaceStatisticsList(final AcxServerCallback<List<AcxPlaceStatistics>> callback) throws IllegalStateException, IllegalArgumentException {
        // The callback is checked first, so a missing callback is reported before the sign-in
        // state.
        Preconditions.checkNotNull(callback, "callback");
        checkSignedIn();

        // Credentials are read at call time, so each request uses whichever user is signed in at
        // that moment.
        long userId = coreService.getUserId();
        String token = coreService.getToken();
        // This is the only call in this class that also sends the ixnoriaUid.
        String ixnoriaUid = coreService.getIxnoriaUid();

        UserStayClient.getTopPlaces(userId, token, ixnoriaUid, callback);
    }


    /***
     * Fetches a list of pending important place suggestions, so that an app can ask the user to accept
     * or reject them with {@link #acceptImportantPlaceSuggestion} or {@link #rejectImportantPlaceSuggestion}.
     *
     * @param callback will be invoked once the API call has success/error response.
     *                 T is a list of pending important place suggestions.
     *
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     * @throws IllegalArgumentException when callback is null
     */
    public void fetchPendingImportantPlaceSuggestionList(final AcxServerCallback<List<AcxImportantPlaceSuggestion>> callback) throws IllegalArgumentException, IllegalStateException {
        Preconditions.checkNotNull(callback, "callback");
        checkSignedIn();

        long userId = coreService.getUserId();
        String token = coreService.getToken();

        // Asynchronous; the pending suggestions are delivered to the callback, not returned.
        ImportantPlaceSuggestionApi.getPendingSuggestions(userId, token, callback);


    }

    /**
     * Call this when user has accepted the suggestion.
     *
     * @param suggestion the suggestion object
     * @param placeName the place name selected by user
     * @param callback will be invoked once the API call has success/error response. T is the important place suggestion
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     * @throws IllegalArgumentException when suggestion or callback is null
     */
    public void acceptImportantPlaceSuggestion(final AcxImportantPlaceSuggestion suggestion, String placeName, final AcxServerCallback<AcxImportantPlaceSuggestion> callback) throws IllegalArgumentException, IllegalStateException {

        // Both objects are checked because the request dereferences the suggestion and its place
        // id.
        Preconditions.checkNotNull(suggestion, "suggestion");
        Preconditions.checkNotNull(callback, "callback");
        checkSignedIn();

        long userId = coreService.getUserId();
        String token = coreService.getToken();

        // placeName is passed as given with no emptiness check; the server request carries the
        // suggestion type and place id.
        ImportantPlaceSuggestionApi.acceptSuggestion(userId, token, suggestion.getType(), suggestion.getPlace().getId(), placeName, callback);
    }

    /**
     * Call this when user has rejected the suggestion.
     *
     * @param suggestion the suggestion object
     * @param callback will be invoked once the API call has success/error response. T is the important place suggestion
     *
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     * @throws IllegalArgumentException when suggestion or callback is null
     */
    public void rejectImportantPlaceSuggestion(final AcxImportantPlaceSuggestion suggestion, final AcxServerCallback<AcxImportantPlaceSuggestion> callback) throws IllegalArgumentException, IllegalStateException {
        Preconditions.checkNotNull(suggestion, "suggestion");
        Preconditions.checkNotNull(callback, "callback");
        checkSignedIn();

        long userId = coreService.getUserId();
        String token = coreService.getToken();

        // Unlike accept, sends no place name; only the type and place id identify the suggestion.
        ImportantPlaceSuggestionApi.rejectSuggestion(userId, token, suggestion.getType(), suggestion.getPlace().getId(), callback);
    }


    /**
     * Fetches the user's important places from the backend.
     *
     * @param callback will be invoked once the API call has success/error response.
     *                 T is the user's important places
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     * @throws IllegalArgumentException when callback is null
     *
     */
    public void fetchImportantPlaces(final AcxServerCallback<AcxImportantPlaces> callback) throws IllegalArgumentException, IllegalStateException {
        // The same argument, sign-in and credential sequence as the other fetches in this class.
        Preconditions.checkNotNull(callback, "callback");
        checkSignedIn();

        long userId = coreService.getUserId();
        String token = coreService.getToken();

        ImportantPlacesApi.getImportantPlaces(userId, token, callback);

    }
    
}
