package com.ixnoria.context.internal;

/**
 * Listens to stay updates.
 */
public interface StayListener {
	/** 
	 * Callback to notify stay updates
	 * @param stay StayRecord for current location
	 */
	void onStayUpdated(StayRecord stay);
	
	/**
	 * Callback to notify location updates
	 *
	 * @param latitude - latitude value
	 * @param longitude - longitude value
	 */
	void onPositionChanged(double latitude, double longitude);

	/**
	 * Called with coordinates in degrees, like onPositionChanged.
	 */
	void onFixChanged(double latitude, double longitude);
}
