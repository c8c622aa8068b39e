/*
 * An immutable location record that joins one LocationRow with extra context: reason codes,
 * thread, electric current, battery level, Wi-Fi, motion, client state and an event text. It is
 * built through Builder. The location getters read from the wrapped row on each call, and toJson
 * and toString write the same values in a fixed order.
 */
package com.ixnoria.context.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location Wrapper
 * 
 * This location object wraps a Location, and add the additional context.
 * 
 */
public final class LocationRecord {

	private final LocationRow locationData;
	private final int reason;
	private final int reason2;
	private final int thread;
	private final int current;
	private final int batteryLevel;
	private final String wifi;
	private final String motion;
	private final int clientState;
	private final String event;
	private final long timestamp;

	/**
	 * The timestamp is copied from the builder. The builder has no setter for it, so it stays 0.
	 */
	private LocationRecord(Builder builder) {
		this.timestamp = builder.timestamp;
		this.locationData = builder.locationData;
		this.reason = builder.reason;
		this.reason2 = builder.reason2;
		this.thread = builder.thread;
		this.current = builder.current;
		this.batteryLevel = builder.batteryLevel;
		this.wifi = builder.wifi;
		this.motion = builder.motion;
		this.clientState = builder.clientState;
		this.event = builder.event;
	}

	/**
	 * The location getters delegate to locationData. The builder accepts null, and a null row
	 * makes these calls throw NullPointerException.
	 */
	public int getLocType() {
		return locationData.getType();
	}

	public long getLogTime() {
		return locationData.getLogTime();
	}

	public long getSampleTime() {
		return locationData.getSampleTime();
	}

	public int getLatE6() {
		return locationData.getLatE6();
	}

	public int getLngE6() {
		return locationData.getLngE6();
	}

	public int getAccuracyE3() {
		return locationData.getAccuracyE3();
	}

	public int getSpeedE3() {
		return locationData.getSpeedE3();
	}

	public LocationProvider.CoreState getGpsState() {
		return locationData.getGpsState();
	}

	public int getReason() {
		return reason;
	}

	public int getReason2() {
		return reason2;
	}

	public int getThread() {
		return thread;
	}

	public int getCurrent() {
		return current;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public String getWifi() {
		return wifi;
	}

	public String getMotion() {
		return motion;
	}

	public int getClientState() {
		return clientState;
	}

	public String getEvent() {
		return event;
	}

	/**
	 * Return the json object. The timestamp is not saved in this object.
	 */
	public JSONObject toJson() throws JSONException {
		// The GPS state is stored by getValue(), while toString prints its name(). The org.json
		// put removes the key when given a null value, so a null wifi, motion or event leaves that
		// key out of the result.
		JSONObject result = new JSONObject();
		result.put("locType", locationData.getType());
		result.put("logTime", locationData.getLogTime());
		result.put("sampleTime", locationData.getSampleTime());
		result.put("latE6", locationData.getLatE6());
		result.put("lngE6", locationData.getLngE6());
		result.put("accuracyE3", locationData.getAccuracyE3());
		result.put("speedE3", locationData.getSpeedE3());
		result.put("gpsState", locationData.getGpsState().getValue());

		result.put("reasonCode", reason);
		result.put("reason2", reason2);
		result.put("thread", thread);
		result.put("electricCurrent", current);
		result.put("batteryLevel", batteryLevel);
		result.put("wifi", wifi);
		result.put("motion", motion);
		result.put("clientState", clientState);
		result.put("event", event);
		return result;
	}

	@Override
	public String toString() {
		// Prints the longitude under the label "lonE6", and null strings appear as "null".
		StringBuilder builder = new StringBuilder(
		        LocationRecord.class.getSimpleName());

		builder.append("[");
		builder.append("type=");
		builder.append(getLocType());
		builder.append(", logTime=");
		builder.append(getLogTime());
		builder.append(", sampleTime=");
		builder.append(getSampleTime());
		builder.append(", latE6=");
		builder.append(getLatE6());
		builder.append(", lonE6=");
		builder.append(getLngE6());
		builder.append(", accE3=");
		builder.append(getAccuracyE3());
		builder.append(", speedE3=");
		builder.append(getSpeedE3());
		builder.append(", gpsState=");
		builder.append(getGpsState().name());

		builder.append(", reason=");
		builder.append(getReason());
		builder.append(", reason2=");
		builder.append(getReason2());
		builder.append(", thread=");
		builder.append(getThread());
		builder.append(", current=");
		builder.append(getCurrent());
		builder.append(", battery=");
		builder.append(getBatteryLevel());
		builder.append(", wifi=");
		builder.append(getWifi());
		builder.append(", motion=");
		builder.append(getMotion());
		builder.append(", clientState=");
		builder.append(getClientState());
		builder.append(", event=");
		builder.append(getEvent());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * The location row is fixed when the builder is created. Fields that are not set stay at Java
	 * defaults: 0 for ints and null for strings.
	 */
	public static class Builder {
		private long timestamp;
		private final LocationRow locationData;

		private int reason;
		private int reason2;
		private int thread;
		private int current;
		private int batteryLevel;
		private String wifi;
		private String motion;
		private int clientState;
		private String event;

		public Builder(LocationRow locationData) {
			this.locationData = locationData;
		}

		public Builder setReason(int reason) {
			this.reason = reason;
			return this;
		}

		public Builder setReason2(int reason2) {
			this.reason2 = reason2;
			return this;
		}

		public Builder setThread(int thread) {
			this.thread = thread;
			return this;
		}

		public Builder setCurrent(int current) {
			this.current = current;
			return this;
		}

		public Builder setBatteryLevel(int batteryLevel) {
			this.batteryLevel = batteryLevel;
			return this;
		}

		public Builder setWifi(String wifi) {
			this.wifi = wifi;
			return this;
		}

		public Builder setMotion(String motion) {
			this.motion = motion;
			return this;
		}

		public Builder setClientState(int clientState) {
			this.clientState = clientState;
			return this;
		}

		public Builder setEvent(String event) {
			this.event = event;
			return this;
		}

		public LocationRecord build() {
			return new LocationRecord(this);
		}
	}
}
