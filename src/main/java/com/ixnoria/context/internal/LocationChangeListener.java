package com.ixnoria.context.internal;

import android.location.Location;

/**
 * This interface defines a function to receive notifications as location changes.
 *
 */
public interface LocationChangeListener {
	/**
	 * Gets triggered on location change events.
	 *
	 * @param previous the Location before a change
	 * @param current the Location after a change
	 */
	void onLocationChanged(Location previous, Location current);
}
