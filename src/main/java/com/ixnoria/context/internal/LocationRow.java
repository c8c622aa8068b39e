/*
 * Immutable location sample whose values are set on a LocationRowBuilder and copied once into the
 * row by build(); the private constructor leaves the builder as the only way to make one. A
 * builder can be reused, and each build() returns a new row holding the builder's current values,
 * so setters called afterwards don't change rows already built.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.internal.LocationProvider.CoreState;

public final class LocationRow {	
	/**
	 * Type 0 with every builder default: times and coordinates 0 and GPS state ON.
	 */
	public static final LocationRow EMPTY = new LocationRowBuilder(0).build();

	private final int type;
	private final long logTime;
	private final long sampleTime;
	private final int latE6;
	private final int lngE6;
	private final int accuracyE3;
	private final int speedE3;
	/**
	 * Not null unless a caller passed null to setGpsState, since the builder starts it at ON.
	 */
	private final CoreState gpsState;

	private LocationRow(final LocationRowBuilder builder) {
		this.type = builder.type;
		this.logTime = builder.logTime;
		this.sampleTime = builder.sampleTime;
		this.latE6 = builder.latE6;
		this.lngE6 = builder.lngE6;
		this.accuracyE3 = builder.accuracyE3;
		this.speedE3 = builder.speedE3;
		this.gpsState = builder.gpsState;
	}

	public int getType() { return type; }
	public long getLogTime() { return logTime; }
	public long getSampleTime() { return sampleTime; }
	public int getLatE6() { return latE6; }
	public int getLngE6() { return lngE6; }
	public int getAccuracyE3() { return accuracyE3; }
	public int getSpeedE3() { return speedE3; }
	public CoreState getGpsState() { return gpsState; }

	// =================================================================================================

	/**
	 * LocationRow classes' builder pattern.
	 */
	public static class LocationRowBuilder {
		/**
		 * Final and set only by the constructor, so every row from one builder has the same type.
		 */
		private final int type;
		private long logTime = 0L;
		private long sampleTime = 0L;
		private int latE6 = 0;
		private int lngE6 = 0;
		private int accuracyE3 = 0;
		private int speedE3 = 0;
		private CoreState gpsState = CoreState.ON;

		public LocationRowBuilder(final int locationType) {
			this.type = locationType;
		}
		
		/**
		 * Stored as given; the value is expected in UTC seconds, the unit that RawDataCache.get
		 * compares log times in.
		 */
		public LocationRowBuilder setLogTime(final long logTimeInUtcSeconds) {
			this.logTime = logTimeInUtcSeconds;
			return this;
		}
		public LocationRowBuilder setSampleTime(final long sampleTimeInUtcSeconds) {
			this.sampleTime = sampleTimeInUtcSeconds;
			return this;
		}
		public LocationRowBuilder setLatE6(final int latE6) {
			this.latE6 = latE6;
			return this;
		}
		public LocationRowBuilder setLngE6(final int lonE6) { 
			this.lngE6 = lonE6; 
			return this;
		}
		public LocationRowBuilder setAccuracyE3(final int accuracyE3) {
			this.accuracyE3 = accuracyE3;
			return this;
		}
		public LocationRowBuilder setSpeedE3(final int speedE3) {
			this.speedE3 = speedE3;
			return this;
		}
		public LocationRowBuilder setGpsState(final CoreState gpsState) {
			this.gpsState = gpsState;
			return this;
		}

		// Builds a LocationRow instance
		public LocationRow build() {
			return new LocationRow(this);
		}
	}
}
