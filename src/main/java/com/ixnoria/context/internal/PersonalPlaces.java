/*
 * Keeps the user's personal places in memory for proximity lookups. They are seeded from a JSON
 * copy in PreferenceStore when the singleton is first created and replaced when a server refresh
 * succeeds. Server data passes through the callback into persistPlaces and then replacePlaces,
 * which rebuilds the whole map rather than merging. PlaceCache guards the map and a one-entry memo
 * of the last lookup with its own lock, and findNearbyPlace answers with the first place found
 * closer than 180 metres.
 */
package com.ixnoria.context.internal;

import android.location.Location;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.api.model.internal.AcxPlaceInternal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalPlaces {
    private final String TAG = PersonalPlaces.class.getSimpleName();
    private static PersonalPlaces instance = null;
    private UserAccountManager accountManager = UserAccountManager.getInstance();
    protected PlaceCache placeCache = new PlaceCache();

    private PersonalPlaces() {
        JSONArray personalPlacesJson = loadPersistedPlaces();
        replacePlaces(personalPlacesJson);
    }

    /**
     * Created lazily on the first call; construction reads and parses the stored JSON, so that
     * first call carries the load.
     */
    public static PersonalPlaces getInstance() {
        if (instance == null) {
            instance = new PersonalPlaces();
        }
        return instance;
    }

    /**
     * Returns null instead of throwing when the account lookup fails, which refreshFromServer
     * reports as false.
     */
    private UserAccount fetchAccount() {
        UserAccount userAccount = null;
        try {
            userAccount = accountManager.getAccount();
        } catch (Exception e) {
            AcxLog.logWithThread(TAG, "[account] error: " + e.getMessage());
        }
        return userAccount;
    }

    public boolean refreshFromServer() {
        boolean status = true;
        if (instance == null) {
            status = false;
        } else {
            UserAccount userAccount = fetchAccount();

            // An uninitialized UserAccountManager throws in getInstance while this object is being
            // built, not here. Account errors are logged and reported as false.
            if (userAccount == null) {
                status = false;
            } else {
                long userId = userAccount.getUserId();
                String token = userAccount.getToken();
                AcxServiceManager.AcxServerCallback<JSONArray> serverCallback = new AcxServiceManager.AcxServerCallback<JSONArray>() {
                    @Override
                    public void onSuccess(JSONArray places) {
                        this.handleResponse(places);
                    }

                    public void handleResponse(JSONArray jsonResponse) {
                        // Persisting first means the stored copy, which the constructor reloads,
                        // matches what the cache is about to hold.
                        persistPlaces(jsonResponse);
                        replacePlaces(jsonResponse);

                    }

                    @Override
                    public void onError(AcxError error) {
                        AcxLog.logError(TAG, "[personal_places]AcxError error: " + error.getMessage());
                    }
                };
                // A true result means only that an account existed and the request was handed
                // over; onSuccess or onError does not change the returned status.
                PersonalPlacesApi.getPersonalPlaces(userId, token, serverCallback);
            }
        }
        return status;
    }

    private void replacePlaces(JSONArray poiArr) {
        // A fresh map replaces the old one wholesale, so places missing from the new array
        // disappear, and a null array empties the cache.
        Map<String, AcxPlace> ppMap = new HashMap<String, AcxPlace>();
        if (poiArr != null) {
            for (int i = 0; i < poiArr.length(); i++) {
                try {
                    JSONObject jObj = poiArr.getJSONObject(i);
                    AcxPlace place = AcxPlaceInternal.fromJson(jObj);
                    // Keys are the place id as a string, so two entries with the same id keep only
                    // the later one.
                    String tmpKeyString = Long.toString(place.getId());
                    ppMap.put(tmpKeyString, place);
                } catch (JSONException e) {
                    // A malformed entry is skipped; the valid entries around it are kept.
                    AcxLog.logError(TAG, "[personal_places]json error: " + e.getMessage());
                }
            }
        }

        if (placeCache != null) {
            placeCache.setPlaces(ppMap);
            AcxLog.logInfo(TAG, "[personal_places]Replaced Personal Places with " + placeCache.size());
        }
    }

    private void persistPlaces(JSONArray jsonResponse) {
        AcxLog.logInfo(TAG, "[personal_places]writePersonalPlacesToPersistentStorage: " + jsonResponse);
        if (jsonResponse != null) {
        	// A null response is not written, which leaves the earlier stored copy in place.
        	PreferenceStore.getInstance().setString("personal_places_json_string", jsonResponse.toString());
        }
    }

    private JSONArray loadPersistedPlaces() {
    	String personalPlacesString = PreferenceStore.getInstance().getString("personal_places_json_string", null);
    	JSONArray personalPlacesJson = null;

        // A missing or unparseable stored string yields null, which replacePlaces turns into an
        // empty cache.
        if (personalPlacesString != null) {
            try {
                personalPlacesJson = new JSONArray(personalPlacesString);
            } catch (JSONException exception) {
                AcxLog.logError(TAG, "[personal_places]Couldn't generate JSONfor personal places: " + exception);
            }
        }

        AcxLog.logInfo(TAG, "[personal_places]readPersonalPlacesFromPersistentStorage: " + personalPlacesJson);
        return personalPlacesJson;
    }

    AcxPlace findNearbyPlace(Location currentLocation) {
        return placeCache.findNearbyPlace(currentLocation);
    }

    /**
     * All access goes through synchronized methods on this cache, so setPlaces and lookups do not
     * interleave.
     */
    class PlaceCache {
        private Map<String, AcxPlace> places = null;
        double lastLatitude = 0;
        double lastLongitude = 0;
        AcxPlace lastMatch = null;

        public PlaceCache() {
            this.places = new HashMap<String, AcxPlace>();
            lastLongitude = 0;
            lastLatitude = 0;
        }

        public synchronized void setPlaces(Map<String, AcxPlace> newMap) {
            if (newMap != null) {
                // Resetting the last position to 0,0 makes the next lookup rescan instead of
                // reusing a match from the old map; a null map is ignored.
                this.places = newMap;
                lastLatitude = 0;
                lastLongitude = 0;
            }
        }

        public synchronized int size() {
            int size = 0;
            if (this.places != null) size = this.places.size();
            return size;
        }

        @Override
        public synchronized String toString() {
            return this.places.toString();
        }

        public synchronized AcxPlace findNearbyPlace(Location currentLocation) {
            AcxPlace tmpPlace;
            boolean isSkipDBCheck = false;
            double startLatitude;
            double startLongitude;
            AcxPlace nearByPlace = null;
            // An identical repeat of the last location skips the scan and returns the earlier
            // match.
            if (lastLatitude == currentLocation.getLatitude() && lastLongitude == currentLocation.getLongitude()) {
                AcxLog.logInfo(TAG, "close to previous");
                isSkipDBCheck = true;
            }
            // Zero is the reset value, so a remembered 0,0 forces a scan even when the new
            // location repeats it.
            if (lastLatitude == 0 && lastLongitude == 0) {
                AcxLog.logInfo(TAG, "close to zero");
                isSkipDBCheck = false;
            }
            if (this.places != null && isSkipDBCheck == false) {
                Iterator<Map.Entry<String, AcxPlace>> placesIterator = this.places.entrySet().iterator();
                // The first place closer than 180 metres wins; HashMap iteration order is
                // unspecified, so when places overlap, which one is returned is not fixed.
                while (placesIterator.hasNext()) {
                    tmpPlace = placesIterator.next().getValue();
                    startLatitude = tmpPlace.getLatE6() / 1E6;
                    startLongitude = tmpPlace.getLonE6() / 1E6;

                    if (currentLocation == null) continue;

                    float results[] = new float[5];
                    Location.distanceBetween(startLatitude, startLongitude, currentLocation.getLatitude(), currentLocation.getLongitude(), results);
                    if (results[0] < 180) {
                        nearByPlace = tmpPlace;
                        AcxLog.logInfo(TAG, "Found nearby personal place " + nearByPlace.getName() + " " + nearByPlace.getId());
                        break;
                    }
                }
                // The location and result are remembered, including a null result, so an identical
                // next call returns the same answer without scanning.
                lastLatitude = currentLocation.getLatitude();
                lastLongitude = currentLocation.getLongitude();
                lastMatch = nearByPlace;
                return nearByPlace;
            }
            // Reached only on a repeat or when places is null; in the latter case nearByPlace is
            // still null.
            return isSkipDBCheck ? lastMatch : nearByPlace;
        }

    }
}
