/*
 * Sends the SDK configuration sync request to the server and records the outcome in
 * PreferenceStore. sendSdkConfigSync gathers the app, user and device ids and the token, then
 * posts an empty SdkConfigs through SdkConfigSyncApi. On success it stores the time and, if the
 * server returned a configuration, that configuration's active id and text. The success time is
 * kept in a static field, which restoreLastSuccessTime loads from the store and
 * saveLastSuccessTime writes back.
 */
package com.ixnoria.context.internal;

import android.content.Context;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;

import org.json.JSONException;

public class SdkConfigSyncer {
	static final String tag = SdkConfigSyncer.class.getSimpleName();

	/**
	 * Stays 0 until it is restored or a sync succeeds; the getter and the saver are synchronized
	 * on the class.
	 */
	private static long lastSuccessTime = 0;

	public static void restoreLastSuccessTime(Context context) {
		lastSuccessTime = PreferenceStore.getInstance().getLong("last_success_time_sdk_config_update", 0L);
	}

	private static synchronized void saveLastSuccessTime(long time) {
		lastSuccessTime = time;
		PreferenceStore.getInstance().setLong("last_success_time_sdk_config_update", lastSuccessTime);
	}

	public static synchronized long getLastSuccessTime() {
		return lastSuccessTime;
	}

	public static void sendSdkConfigSync() {
		long appId = UserAccountManager.getInstance().getAccount().getAppId();
		long userId = CoreServiceManager.getInstance().getUserId();
		long deviceId = CoreServiceManager.getInstance().getDeviceId();
		String token = CoreServiceManager.getInstance().getToken();

		SdkConfigs serverSdkConfig;
		try {
			serverSdkConfig = new SdkConfigs();
		} catch (JSONException e) {
			FileLogger.logInfo(tag, "[sdk_config] sendSdkConfigSync: JSON error=" + e.getMessage());
			return;
		}

		AcxServiceManager.AcxServerCallback<SdkConfigs> serverCallback = new AcxServiceManager.AcxServerCallback<SdkConfigs>() {
			@Override
			public void onSuccess(SdkConfigs sdkConfig) {
				handleResult(sdkConfig);
			}
			
			public void handleResult(SdkConfigs sdkConfig) {
				// The time is saved on every success, including one where the response has no
				// configuration.
				saveLastSuccessTime(System.currentTimeMillis());

				if (sdkConfig != null) {
					FileLogger.logInfo(tag, "[sdk_config] sendSdkConfigSync: success and has update");
					saveServerSdkConfig(sdkConfig);
				} else {
					FileLogger.logInfo(tag, "[sdk_config] sendSdkConfigSync: success but no update");
				}
			}

			@Override
			public void onError(AcxError error) {
				FileLogger.logInfo(tag, "[sdk_config] sendSdkConfigSync: error=" + error.toString());
			}
		};

		FileLogger.logInfo(tag, "[sdk_config] sendSdkConfigSync: send POST.");
		SdkConfigSyncApi.syncSdkConfig(appId, userId, deviceId, token, serverSdkConfig, serverCallback);
	}

	private static void saveServerSdkConfig(SdkConfigs serverSdkConfig) {
		FileLogger.logInfo(tag, "[sdk_config] has a server SDK configuration: " + serverSdkConfig.toString());

		final SdkConfigs.SdkConfig activeSdkConfig = serverSdkConfig.getActiveConfig();
		// Without an active configuration, the stored id and config are left as they were.
		if (activeSdkConfig != null) {
			long activeSdkConfigId = activeSdkConfig.configId;
			String activeSdkConfigConfig = activeSdkConfig.config.toString();
			FileLogger.logInfo(tag, "[sdk_config] save new server SDK config id=" + activeSdkConfigId + " config=" + activeSdkConfigConfig);
			PreferenceStore.getInstance().setLong("active_config_id", activeSdkConfigId);
			PreferenceStore.getInstance().setString("active_config", activeSdkConfigConfig);
		}
	}
}
