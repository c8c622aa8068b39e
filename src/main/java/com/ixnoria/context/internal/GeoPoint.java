package com.ixnoria.context.internal;

/**
 * The Class GeoPoint.
 */
public class GeoPoint {
	/** The latitude. */
	private double latitude;

	/** The longitude. */
	private double longitude;

	/**
	 * Instantiates a new geo point.
	 *
	 * @param lat the lat
	 * @param lon the lon
	 */
	public GeoPoint(double lat, double lon) {
		// Coordinates are stored as given, with no range check or normalisation.
		this.latitude = lat;
		this.longitude = lon;
	}

	/**
	 * Gets the latitude.
	 *
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * Sets the latitude.
	 *
	 * @param latitude the new latitude
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * Gets the longitude.
	 *
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * Sets the longitude.
	 *
	 * @param longitude the new longitude
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public boolean isSamePoint(GeoPoint loc) {
		// Exact double comparison: points a rounding step apart are not the same, and a null
		// argument throws NullPointerException.
		return longitude == loc.longitude && latitude == loc.latitude;
	}
}
