/*
 * Sends this device's details to the server through DeviceApi and remembers when the last update
 * succeeded. init must run first: it stores the context that DeviceInfo.create needs and loads the
 * last success time from PreferenceStore, and without it updateDevice returns early. A successful
 * response stores the new time in memory and in preferences, and passes any different device id
 * the server returns to UserAccountManager.
 */
package com.ixnoria.context.internal;

import android.content.Context;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;

import java.util.Locale;

/**
 * Synchronizes current device set on server.
 */
public class DeviceSync {
	static final String logTag = DeviceSync.class.getSimpleName();
	
	/**
	 * Set only by init; while it is null, updateDevice does nothing.
	 */
	private static Context appContext;
	
	private static long lastSuccessTime = 0;
	
	/**
	 * Memory and preferences are written together under the class lock, so getLastSuccessTime
	 * matches the value init would reload.
	 */
	private synchronized static void saveLastSuccessTime(long time) {
		lastSuccessTime = time;
		PreferenceStore.getInstance().setLong("last_success_time_device_update", time);
	}
	
	public synchronized static long getLastSuccessTime() {
		return lastSuccessTime;
	}

	public synchronized static void init(Context context) {
		appContext = context;
		// Falls back to 0 when nothing was stored yet.
		lastSuccessTime = PreferenceStore.getInstance().getLong("last_success_time_device_update", 0);
	}

	/**
	 * Lifecycle events which send device info.
	 */
	public enum DeviceLifecycle {
		SIGN_IN,

		SIGN_OUT,

		CREATE_USER,

		START_MONITORING,

		STOP_MONITORING,

		DEVICE_SYNC,

		;

		/**
		 * To key.
		 *
		 * @return lower-case name of this event
		 */
		public String toKey() {
			// Locale.US keeps keys stable across device languages; for example START_MONITORING
			// gives start_monitoring.
			return this.name().toLowerCase(Locale.US);
		}
	}

	/**
	 * Updates the current user's device on the backend.
	 */
	public static void updateDevice(final long userId, final long deviceId,
		final String token, final DeviceLifecycle lifecycle) {
		AcxLog.logInfo(logTag, "[devices] update: " + lifecycle);

		// DeviceInfo.create() requires Context
		if(appContext == null) {
			AcxLog.logInfo(logTag, "[devices] update abort, not initialized.");
			return;
		}
		final DeviceInfo device = DeviceInfo.create(appContext, lifecycle);

		final AcxServiceManager.AcxServerCallback<DeviceInfo> callback = new AcxServiceManager.AcxServerCallback<DeviceInfo>() {
			/** {@inheritDoc} */
			@Override
			public void onSuccess(final DeviceInfo result) {
				saveLastSuccessTime(System.currentTimeMillis());
				AcxLog.logWithThread(logTag, "[devices] update success: " + result.toString());
				// The server's id takes over; a device sent with id 0 and answered with 42 is
				// recorded as 42.
				if (deviceId != result.getId()) {
					AcxLog.logWithThread(logTag, "[devices] device ID is changed from " + deviceId + " to " + result.getId());
					
					UserAccountManager.getInstance().updateDeviceId(appContext, result.getId());
				}
			}

			/** {@inheritDoc} */
			@Override
			public void onError(AcxError error) {
				AcxLog.logWithThread(logTag, "[devices] update error: " + error.getMessage());
			}
		};

		AcxLog.logWithThread(logTag, "[devices] sending: " + device.toString());
		try{
			DeviceApi.updateDevice(userId, deviceId, token, device, callback);
		}catch(IllegalArgumentException e){
			// An IllegalArgumentException thrown by DeviceApi.updateDevice is logged here, and
			// lastSuccessTime is not changed on this path.
			AcxLog.logError(logTag, "[devices] update failed: " + e.getMessage());
		}
	}

}
