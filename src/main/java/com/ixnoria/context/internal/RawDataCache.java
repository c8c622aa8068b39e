/*
 * Keeps location records in memory as LocationRow copies, in insertion order, and returns those
 * whose log time falls in a recent window. All three methods synchronize on the cache, so put, get
 * and trim can run on different threads. Put never removes rows, so the list grows until trim is
 * called.
 */
package com.ixnoria.context.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory raw data cache. 
 */
class RawDataCache {
	static final String TAG = RawDataCache.class.getSimpleName();
	private final List<LocationRow> rows = new ArrayList<LocationRow>();
	
	public static RawDataCache create() {
		return new RawDataCache();
	}
	private RawDataCache() {}

	public synchronized void put(LocationRecord row) {
    	Preconditions.checkNotNull(row, "row");
    	
    	// Copy the values of the record into a new LocationRow instance.
    	final LocationRow locationRow = 
    		new LocationRow.LocationRowBuilder(row.getLocType()) 
        		.setLogTime(row.getLogTime()) 
        		.setSampleTime(0L) // not taken from the record
        		.setLatE6(row.getLatE6()) 
        		.setLngE6(row.getLngE6()) 
        		.setAccuracyE3(row.getAccuracyE3()) 
        		.setSpeedE3(row.getSpeedE3())
        		.setGpsState(row.getGpsState())
        		.build();

    	// Appended at the end, so index 0 always holds the earliest inserted row, which trim
    	// relies on.
    	rows.add(locationRow);
    	AcxLog.logInfo(TAG, String.format("[rawdata,loc_cache] put(): total %d rows.", rows.size()));
	}

	public synchronized List<LocationRow> get(long durationInSeconds, boolean isGpsRequired) {
		final long endTimeInUtcSeconds = System.currentTimeMillis() / 1000L;
		// Window is [now - duration, now) in seconds: with now 1000 and duration 60, log times 940
		// to 999 match and 1000 does not.
		final long startTimeInUtcSeconds = endTimeInUtcSeconds - durationInSeconds;
		final List<LocationRow> data = new ArrayList<LocationRow>();

		for (int i = 0; i < rows.size(); i++) {
			final LocationRow locationDataField = rows.get(i);
			if (locationDataField.getLogTime() >= startTimeInUtcSeconds 
				&& locationDataField.getLogTime() < endTimeInUtcSeconds) {
                
        		// type 30 is a GPS location
        		if ( ! isGpsRequired || locationDataField.getType() == 30) {
        			data.add(locationDataField);
        		}
            }
		}
    	AcxLog.logInfo(TAG, String.format("[rawdata,loc_cache] get(): from %d rows, returned %d rows.", 
    		rows.size(), 
    		data.size()));
		return data;
	}

	public synchronized void trim() {
		final int oldSize = rows.size();
		if (oldSize > 100) {
			final int diff = oldSize - 100;
			// Keeps the 100 most recently inserted rows: 130 rows drop the first 30. Insertion
			// order, not log time, decides which rows go.
			for (int i = 0; i < diff; i++) {
				rows.remove(0);
			}
		}
		final int newSize = rows.size();
		AcxLog.logInfo(TAG, String.format("[rawdata,loc_cache] resized (%d->%d)", oldSize, newSize));
	}
	

}
