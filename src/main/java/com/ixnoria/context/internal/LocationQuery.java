/*
 * An immutable location query holding the caller type, cache and refresh flags, and start time,
 * end time and interval in milliseconds. It is only created through Builder.build, which checks
 * those values first.
 */
package com.ixnoria.context.internal;

import android.os.SystemClock;

/**
 * A GPS location acquisition/query request.
 * 
 * 
 */
public class LocationQuery {

	private final long startTime;
	private final long endTime;
	private final long interval;
	private final RawDataManager.CallerType callerType;
	private final boolean allowCache;
	private final boolean forceRefresh;

	private LocationQuery(Builder builder) {
		this.callerType = builder.callerType;
		this.allowCache = builder.allowCache;
		this.forceRefresh = builder.forceRefresh;
		this.startTime = builder.startTime;
		this.endTime = builder.endTime;
		this.interval = builder.interval;
	}

	public RawDataManager.CallerType getCallerType() {
		return callerType;
	}

	public boolean isAllowCache() {
		return allowCache;
	}

	public boolean isForceRefresh() {
		return forceRefresh;
	}

	public long getStartTime() {
		SystemClock.elapsedRealtime();
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public long getInterval() {
		return interval;
	}

	/**
	 * The times start at -1, so build rejects any of them that was never set. allowCache and
	 * forceRefresh can only be switched on, never back off.
	 */
	public static class Builder {
		private RawDataManager.CallerType callerType = null;
		private boolean allowCache = false;
		private boolean forceRefresh = false;
		private long startTime = -1;
		private long endTime = -1;
		private long interval = -1;

		public Builder setCallerType(RawDataManager.CallerType callerType) {
			this.callerType = callerType;
			return this;
		}

		public Builder setAllowCache() {
			allowCache = true;
			return this;
		}

		public Builder setForceRefresh() {
			forceRefresh = true;
			return this;
		}

		public Builder setStartTime(long startTimeInMillis) {
			startTime = startTimeInMillis;
			return this;
		}

		public Builder setEndTime(long endTimeInMillis) {
			endTime = endTimeInMillis;
			return this;
		}

		public Builder setInterval(long intervalInMillis) {
			interval = intervalInMillis;
			return this;
		}

		/**
		 * Requires a caller type and start time, end time and interval each zero or greater. Zero
		 * passes; any value left at -1 throws IllegalArgumentException. The order of start and end
		 * is not checked.
		 */
		public LocationQuery build() {
			Preconditions.checkNotNull(callerType, "callerType");
			Preconditions.checkNotNegative(startTime, "startTime");
			Preconditions.checkNotNegative(endTime, "endTime");
			Preconditions.checkNotNegative(interval, "interval");
			return new LocationQuery(this);
		}
	}
}
