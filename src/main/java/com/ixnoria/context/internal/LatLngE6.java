/*
 * Holds a latitude and longitude as integers in millionths of a degree.
 */
package com.ixnoria.context.internal;

public class LatLngE6 {
	int lat_e6, lng_e6;
	
	public LatLngE6(int latE6, int lngE6) {
		this.lat_e6 = latE6;
		this.lng_e6 = lngE6;
	}
	
	public int getLatE6() {
		return lat_e6;
	}

	public int getLngE6() {
		return lng_e6;
	}
}
