/*
 * Detects repeated location fixes by remembering each one under a key made of latitude and
 * accuracy. isNewLocation rejects every fix until reset creates the map. clear empties the map but
 * keeps filtering on.
 */
package com.ixnoria.context.internal;

import android.location.Location;

import java.util.HashMap;

public class LocationFilter {

    private final static String tag = LocationFilter.class.getSimpleName();
    private HashMap<String, Location> seenLocations = null;

    void reset() {
        seenLocations = new HashMap<>();
    }

    /**
     * Returns true only the first time a key is seen, and stores that key. For example, latitude
     * 35.5 with accuracy 20.0 gives the key "35.5:20.0", and a later fix with those two values and
     * any longitude returns false.
     */
    boolean isNewLocation(final Location currentLoc) {
        boolean isGood = false;

        if (seenLocations == null) {
            isGood = false;
        } else {

            String keyLat = Double.toString(currentLoc.getLatitude());
            String keyAcc = Float.toString(currentLoc.getAccuracy());
            String key = keyLat + ":" + keyAcc;

            if(seenLocations.containsKey(key)) {
                isGood = false;
            } else {
                isGood = true;
                seenLocations.put(key, currentLoc);

            }

        }

        AcxLog.logInfo(tag, "isGood=" + Boolean.toString(isGood) + ":" + Double.toString(currentLoc.getLatitude())+
                "," + Double.toString(currentLoc.getLongitude()) +
                ":" +Float.toString(currentLoc.getAccuracy()));

        return isGood;
    }



    void clear() {
        if (seenLocations != null) {
            seenLocations.clear();
            AcxLog.logInfo(tag, "hash clear");
        }
    }
}
