/*
 * Tells a listener when external power is connected or disconnected. startListening registers one
 * receiver for the two power actions, and the receiver picks the callback from the action of each
 * broadcast. stopListening unregisters the receiver and clears the listener. The receiver checks
 * for a cleared listener before using it.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public final class PowerConnectionMonitor {
	static final String tag = PowerConnectionMonitor.class.getSimpleName();

	public static PowerConnectionMonitor create(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null.");
		}

		return new PowerConnectionMonitor(context);
	}

	private final Context context;

	private BatteryListener listener;

	private final PowerReceiver receiver = new PowerReceiver();

	private PowerConnectionMonitor(Context context) {
		assert (context != null) : "context must not be null.";

		this.context = context;
	}

	/**
	 * Start listening to battery state change.
	 *
	 */
	public void startListening(BatteryListener listener) {
		Preconditions.checkNotNull(listener, "listener");

		this.listener = listener;

		// The same receiver is registered under two separate filters, one per action; the single
		// unregisterReceiver call in stopListening removes it for both.
		this.context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
		this.context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
		Log.d(tag, "register listener.");
	}

	/**
	 * Stop listening to battery state change.
	 *
	 */
	public void stopListening() {
		// A null listener marks the receiver as unregistered, so repeated stops do nothing.
		if (listener != null) {
			context.unregisterReceiver(receiver);
			listener = null;
			Log.d(tag, "unregister listener.");
		}
	}

	public interface BatteryListener {
		/**
		 * called when power is connected.
		 */
		void onPowerConnected();

		/**
		 * called when power is disconnected.
		 */
		void onPowerDisconnected();
	}

	class PowerReceiver extends BroadcastReceiver{
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregister if listener is gone.
			if (listener == null) {
				FileLogger.logWithThread(tag, "[battery] onChange, but no listener, unregister receiver.");
				PowerConnectionMonitor.this.context.unregisterReceiver(receiver);
				return;
			}

			// Any other action is ignored; with the two filters used here, only these two actions
			// are expected.
			if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) || intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)){
				// The action decides which callback fires; the sticky status may lag behind it.
				boolean isCharging = intent.getAction().equals(Intent.ACTION_POWER_CONNECTED);
				if(isCharging){
					listener.onPowerConnected();
				}else{
					listener.onPowerDisconnected();
				} 
			}
		}
	}

}
