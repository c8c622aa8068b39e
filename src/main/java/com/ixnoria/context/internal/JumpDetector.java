/*
 * Decides whether a new position is a jump. It snaps the position to a grid of 250-microdegree
 * cells, counts visits per cell and measures the distance from the previous position passed to
 * isJump. Cells live in a map keyed by the snapped coordinates. prune drops cells that are stale
 * or far from a given point, which lets those cells count as new again later.
 */
package com.ixnoria.context.internal;

import android.location.Location;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JumpDetector {
	private int last_lat_e6 = 0;
	private int last_lng_e6 = 0;
	static class CellVisit {
		public long lastSeen;
		public LatLngE6 cell;
		public int count;
		public CellVisit(long lastTime, LatLngE6 point, int count) {
			lastSeen = lastTime;
			cell = point;
			this.count = count;
		}
	}
	private HashMap<String, CellVisit> cells;
	
	public JumpDetector() {
		cells = new HashMap<String, CellVisit>();
	}
	public boolean isJump(int lat_e6, int lng_e6, long lastOffTime) {
		// Size is read before this call's cell is added, so an empty map on entry means there is
		// no earlier reference point.
		int size = cells.keySet().size();
		// quantize to a grid
		float GRID_SIZE = 250.0F; // grid cell size in microdegrees
		// The cast truncates toward zero: 1249 becomes 4.996, then 4, then 1000, and -1249 becomes
		// -1000.
		int grid_lat_e6 = (int) ((int) (lat_e6 / GRID_SIZE) * GRID_SIZE);
		int grid_lng_e6 = (int) ((int) (lng_e6 / GRID_SIZE) * GRID_SIZE);
		String key = grid_lat_e6 + "," + grid_lng_e6;
			
		int val = 0;
		// An unseen key makes get return null, and the caught exception leaves val at 0, so a
		// first visit stores count 1.
		try {
			val = cells.get(key).count;
		} catch (Exception e) {
			; 
		}
		val++;
		
		long now = System.currentTimeMillis(); 
		JumpDetector.CellVisit cv = new JumpDetector.CellVisit(now, new LatLngE6(grid_lat_e6, grid_lng_e6), val);
		cells.put(key, cv);
		float results[] = new float[5];
		Location.distanceBetween((double)lat_e6 / 1.0E6, (double)lng_e6 / 1.0E6,
				(double)last_lat_e6 / 1.0E6 , (double)last_lng_e6 / 1.0E6,results );
		float distance = results[0];

		// The previous position is updated before any early return, so every call becomes the
		// reference for the next one.
		last_lat_e6 = lat_e6;
		last_lng_e6 = lng_e6;
		
		if (size == 0) // first trip or first trip after GPS off
			return false;

		if (now - lastOffTime < 300000L) // GPS was turned off less than 5 minutes ago
			return false;
		
		if (val > 1) {
			return false;
		}
		return distance >= 100 && distance < 100000;  // anything less than 100 meter is a jitter, anything more than 100km is noise
	}
	
	public void prune(int lat_e6, int lng_e6) {
		if (cells == null)
			return;
		if (cells.size() == 0)
			return;
		
		Iterator<Map.Entry<String, JumpDetector.CellVisit>> it = cells.entrySet().iterator();
		LatLngE6 ll = new LatLngE6(lat_e6, lng_e6);
		long now = System.currentTimeMillis();
		while (it.hasNext()) {
			Map.Entry<String, JumpDetector.CellVisit> pair = it.next();
			JumpDetector.CellVisit cv = pair.getValue();
			// Cells not seen for 4 hours are dropped whatever their distance.
			if (now - cv.lastSeen > 4 * 3600 * 1000) {
				it.remove();
			} else {
				LatLngE6 grid = cv.cell;
				float results[] = new float[5];
				Location.distanceBetween((double)ll.getLatE6() / 1.0E6, (double)ll.getLngE6() / 1.0E6,
						(double)grid.getLatE6() / 1.0E6, (double)grid.getLngE6() / 1.0E6,results );
				if (results[0] > 2000) { // remove cell more than 2km away
					it.remove();
				}
			} 
		}
	}
}
