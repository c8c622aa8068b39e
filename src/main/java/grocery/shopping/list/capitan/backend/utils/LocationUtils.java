package grocery.shopping.list.capitan.backend.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position, from whichever provider has the newest fix.
 */
public class LocationUtils {

    private LocationUtils() {
    }

    /**
     * Null when there is no fix or the app may not read the location.
     */
    public static Location getLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        // Only enabled providers are asked. The newest fix by getTime wins, and ties keep the one
        // found first.
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // One denied provider makes the whole result null, even if another already gave a
                // fix.
                return null;
            }
        }
        return best;
    }
}
